package org.jivesoftware.smack.provider;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses rosters: the ROSTER_QUERY body (extension id 1), and the jabber:iq:roster query element
 * of raw XML payloads.
 */
public class RosterPacketProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        RosterPacket roster = new RosterPacket();
        roster.setEtag(parser.getAttributeValue(null, "etag"));
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && "item".equals(parser.getName())) {
                RosterPacket.Item item = new RosterPacket.Item(
                        parser.getAttributeValue(null, "jid"),
                        parser.getAttributeValue(null, "name"));
                String subscription = parser.getAttributeValue(null, "subscription");
                if (subscription != null) {
                    item.setItemType(RosterPacket.ItemType.valueOf(subscription.toUpperCase()));
                }
                String ask = parser.getAttributeValue(null, "ask");
                if ("subscribe".equals(ask)) {
                    item.setItemStatus(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
                } else if ("unsubscribe".equals(ask)) {
                    item.setItemStatus(RosterPacket.ItemStatus.UNSUBCRIPTION_PENDING);
                }
                roster.addRosterItem(item);
            }
        }
        return roster;
    }

    @Override
    public IQ parseIQ(ProtoBuf proto) throws Exception {
        RosterPacket roster = new RosterPacket();
        if (proto.has(1)) {
            roster.setEtag(proto.getString(1));
        }
        if (proto.has(2)) {
            roster.setNotModified(proto.getBool(2));
        }
        for (int i = 0; i < proto.getCount(3); i++) {
            ProtoBuf itemProto = proto.getProtoBuf(3, i);
            RosterPacket.Item item = new RosterPacket.Item(itemProto.getString(1),
                    itemProto.has(2) ? itemProto.getString(2) : null);
            item.setItemType(RosterPacket.ItemType.values()[itemProto.getInt(3)]);
            if (itemProto.has(4)) {
                item.setItemStatus(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
            }
            item.setQuickContact(itemProto.has(6) && itemProto.getBool(6));
            if (itemProto.has(7)) {
                item.gExtensionSetStatus(
                        RosterPacket.Item.G_STATUS.values()[itemProto.getInt(7) + 1]);
            }
            item.gExtensionSetRejected(itemProto.has(8) && itemProto.getBool(8));
            roster.addRosterItem(item);
        }
        return roster;
    }

    @Override
    public int getTag() {
        return ExtensionProtoBufTag.ROSTER;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.ROSTER_QUERY;
    }
}
