/*
 * Represents a SET IQ saying that the conversation with one user was closed, and serializes it in
 * two forms. The XML form is a "closed" element in the google:mobile:chat namespace whose text is
 * the user JID. The protobuf form is an Extension whose ID is the CHAT_CLOSED tag and whose DATA
 * carries the user in field 1. ChatClosedProvider reads both forms back.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

/**
 * Packet extension for G Talks "chat closed" event.
 */
public class ChatClosed extends IQ {
    
    public static final String NAMESPACE = "google:mobile:chat";
    public static final String NODE_NAME = "closed";
    
    private final String mUser;
    
    public ChatClosed(String user) {
        // The IQ is a SET because it reports a change rather than asking for data.
        setType(IQ.Type.SET);
        mUser = user;
    }
    
    /**
     * Returns the user JID for which the conversation got closed.
     * 
     * @return user JID.
     */
    public String getUser() {
        return mUser;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(getUser());
        buf.append("</").append(NODE_NAME).append('>');//$NON-NLS-1$
        return buf.toString();
    }
    
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extension.setInt(Extension.ID, ExtensionProtoBufTag.CHAT_CLOSED);
        ProtoBuf closed = new ProtoBuf(GtalkExtensionsMessageTypes.CHAT_CLOSED);
        // Field 1 is the field ChatClosedProvider.parseIQ(ProtoBuf) reads back.
        closed.setString(1, getUser());
        extension.setProtoBuf(Extension.DATA, closed);
        return extension;
    }

}
