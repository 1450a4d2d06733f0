/*
 * Holds the muc#user extension of a group chat message and writes it back out as XML text.
 * MUCUserProvider fills an instance through the setters while it reads, and toXML writes the parts
 * in a fixed order (invite, decline, password), each only when set, with every string value
 * escaped by StringUtils.escapeForXML. Decline reuses Invite's fields and appendXML, so the two
 * differ only in the element name passed in.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The x / http://jabber.org/protocol/muc#user extension of a group chat message: an invitation,
 * a declined invitation, and the room password. It travels as raw XML.
 */
public class MUCUser extends DefaultPacketExtension {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

    private Invite invite;
    private Decline decline;
    private String password;

    public MUCUser() {
        super(ELEMENT, NAMESPACE);
    }

    public Invite getInvite() {
        return invite;
    }

    public void setInvite(Invite invite) {
        this.invite = invite;
    }

    public void setDecline(Decline decline) {
        this.decline = decline;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<x xmlns=\"").append(NAMESPACE).append("\">");
        // A null part is left out entirely, so an instance with nothing set writes just the empty
        // x element with its namespace.
        if (invite != null) {
            invite.appendXML(buf, "invite");
        }
        if (decline != null) {
            decline.appendXML(buf, "decline");
        }
        if (password != null) {
            // Escaping keeps a password such as a<b from breaking the element: it is written as
            // a&lt;b, which an XML parser reads back as a<b.
            buf.append("<password>").append(StringUtils.escapeForXML(password));
            buf.append("</password>");
        }
        buf.append("</x>");
        return buf.toString();
    }

    /**
     * Returns the XML form, so logging an instance shows exactly what would be sent.
     */
    public String toString() {
        return toXML();
    }

    /**
     * An invitation: sent to the room with the invitee in "to"; received from the room with the
     * inviter in "from".
     */
    public static class Invite {
        private String from;
        private String to;
        private String reason;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        /**
         * Writes the element with from and to attributes and a reason child, leaving out each one
         * that is null; the caller passes the element name so that a Decline is written by the
         * same code. For from="a@b" and no to or reason it writes <invite from="a@b"></invite>.
         */
        void appendXML(StringBuilder buf, String element) {
            buf.append('<').append(element);
            if (from != null) {
                buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append('"');
            }
            if (to != null) {
                buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append('"');
            }
            buf.append('>');
            if (reason != null) {
                buf.append("<reason>").append(StringUtils.escapeForXML(reason));
                buf.append("</reason>");
            }
            buf.append("</").append(element).append('>');
        }
    }

    /**
     * A declined invitation, sent to the room with the inviter in "to".
     */
    public static class Decline extends Invite {
    }
}
