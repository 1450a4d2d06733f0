package org.jivesoftware.smackx;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Service discovery over a connection: asks other entities for their info and items. Replies
 * parse into DiscoverInfo / DiscoverItems only where providers for them are registered; the
 * service registers none (it sends no discovery).
 */
public class ServiceDiscoveryManager {

    private final XMPPConnection connection;

    public ServiceDiscoveryManager(XMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * This client answers no discovery requests, so the provider is not kept.
     */
    public void setNodeInformationProvider(String node, NodeInformationProvider provider) {
    }

    public DiscoverInfo discoverInfo(String entityID) throws XMPPException {
        return (DiscoverInfo) query(new DiscoverInfo(), entityID, DiscoverInfo.class);
    }

    public DiscoverItems discoverItems(String entityID) throws XMPPException {
        return (DiscoverItems) query(new DiscoverItems(), entityID, DiscoverItems.class);
    }

    /**
     * Sends the request and waits for its reply.
     */
    private IQ query(IQ request, String entityID, Class<?> replyType) throws XMPPException {
        request.setTo(entityID);
        PacketCollector collector =
                connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        try {
            connection.sendPacket(request);
            IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            if (reply == null) {
                throw new XMPPException("No response from the server.");
            }
            if (!replyType.isInstance(reply)) {
                throw new XMPPException("Unexpected reply: " + reply.toXML());
            }
            return reply;
        } finally {
            collector.cancel();
        }
    }
}
