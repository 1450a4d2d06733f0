package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The x / http://jabber.org/protocol/muc extension of the presence that joins a room, with the
 * room password if any. It travels as raw XML.
 */
public class MUCInitialPresence extends DefaultPacketExtension {

    private String password;

    public MUCInitialPresence() {
        super("x", "http://jabber.org/protocol/muc");
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<x xmlns=\"").append(getNamespace()).append("\">");
        if (password != null) {
            buf.append("<password>").append(StringUtils.escapeForXML(password));
            buf.append("</password>");
        }
        buf.append("</x>");
        return buf.toString();
    }
}
