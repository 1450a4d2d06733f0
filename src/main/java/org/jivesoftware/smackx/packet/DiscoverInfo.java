package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * A service discovery info request or reply (query / http://jabber.org/protocol/disco#info).
 */
public class DiscoverInfo extends IQ {

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"http://jabber.org/protocol/disco#info\"/>";
    }
}
