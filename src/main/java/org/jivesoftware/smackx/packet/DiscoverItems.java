package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * A service discovery items request or reply (query / http://jabber.org/protocol/disco#items).
 */
public class DiscoverItems extends IQ {

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"http://jabber.org/protocol/disco#items\"/>";
    }
}
