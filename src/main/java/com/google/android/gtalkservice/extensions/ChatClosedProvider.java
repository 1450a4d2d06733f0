/*
 * Turns incoming "chat closed" IQs into ChatClosed objects, from either an XML pull parser or a
 * protobuf. getTag and getProtoBufType give the extension tag and message type under which this
 * provider is looked up for protobuf input.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatClosedProvider implements IQProvider {

    /**
     * @see org.jivesoftware.smack.provider.IQProvider#parseIQ(org.xmlpull.v1.XmlPullParser)
     */
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        int eventType;
        // Skips events until the first text node, which holds the user JID; if the document ends
        // first, null is returned instead of an IQ.
        do {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return null;
            }
        } while (eventType != XmlPullParser.TEXT);
        
        String user = parser.getText();
        return new ChatClosed(user);
    }

    
    @Override
    public IQ parseIQ(ProtoBuf protobuf) throws Exception {
        // Reads field 1, the field ChatClosed.getExtensionProtoBuf writes.
        String user = protobuf.getString(1);
        return new ChatClosed(user);
    }
    
    @Override
    public int getTag() {
        return ExtensionProtoBufTag.CHAT_CLOSED;
    }
    
    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.CHAT_CLOSED;
    }

}
