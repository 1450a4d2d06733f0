/*
 * Abstract provider that turns an XML login-status stanza into a status IQ by passing its first
 * text node to the subclass's createLoginStatus. Protobuf parsing, the tag and the protobuf type
 * are all left to subclasses.
 */
package com.google.android.gtalkservice.extensions;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public abstract class ProxiedImServiceLoginStatusProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        int eventType;

        // Returns on the first TEXT event, whatever element holds it. It returns null if the
        // document ends before any text appears.
        while (true) {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (eventType == XmlPullParser.TEXT) {
                return createLoginStatus(parser.getText());
            }
        }
        return null;
    }

    @Override
    public abstract IQ parseIQ(ProtoBuf pb) throws Exception;
    
    /**
     * Receives the raw text content, with no trimming or checking done here.
     */
    public abstract ProxiedImServiceLoginStatus createLoginStatus(String status);

    @Override
    public abstract int getTag();
    
    @Override
    public abstract ProtoBufType getProtoBufType();
}
