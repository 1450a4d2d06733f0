/*
 * Reads the muc#user extension into a MUCUser by walking the pull parser until the end tag at the
 * depth it started on. Start tags open an invite or decline and reset the pending text, text
 * events store it, and end tags hand the last text to the reason or password or attach the
 * finished invite or decline. The protobuf entry points throw; getTag reports raw XML, so the
 * extension is only read in its XML form.
 */
package org.jivesoftware.smackx.provider;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.MUCUser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the x / http://jabber.org/protocol/muc#user extension: invite, decline and password.
 * It has only an XML form (raw XML, extension id 0).
 */
public class MUCUserProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MUCUser mucUser = new MUCUser();
        // Holds the invite or decline being read, so a reason goes to whichever of the two
        // encloses it; a reason seen before either is dropped by the null check below.
        MUCUser.Invite current = null;
        String text = null;
        int depth = parser.getDepth();
        // depth is taken on the x start tag, so only its own end tag stops the loop and the parser
        // is left on it; end tags of nested elements are deeper and fall through to the branch
        // below.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("invite".equals(name) || "decline".equals(name)) {
                    // Decline extends Invite, so one variable serves both; the cast at the decline
                    // end tag relies on current having been made from a decline start tag.
                    current = "invite".equals(name) ? new MUCUser.Invite() : new MUCUser.Decline();
                    current.setFrom(parser.getAttributeValue(null, "from"));
                    current.setTo(parser.getAttributeValue(null, "to"));
                }
                // An empty element reads back as the empty string that was written.
                text = "";
            } else if (eventType == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("reason".equals(name) && current != null) {
                    current.setReason(text);
                } else if ("password".equals(name)) {
                    mucUser.setPassword(text);
                } else if ("invite".equals(name)) {
                    mucUser.setInvite(current);
                } else if ("decline".equals(name)) {
                    mucUser.setDecline((MUCUser.Decline) current);
                }
            }
        }
        return mucUser;
    }

    @Override
    public PacketExtension parseExtension(ProtoBuf proto) throws Exception {
        throw new UnsupportedOperationException("MUC user extensions travel as raw XML.");
    }

    @Override
    public int getTag() {
        return ExtensionProtoBufTag.RAW_XML;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        throw new UnsupportedOperationException("MUC user extensions travel as raw XML.");
    }
}
