/*
 * Parses "idle" IQs into Idle objects, either from the attributes of the first XML start tag or
 * from protobuf fields 1 and 2, matching the way Idle writes itself. getTag and getProtoBufType
 * name the IDLE extension tag and message type under which this provider is looked up.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class IdleProvider implements IQProvider {
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        Idle idle = null;

        int eventType;
        // Builds the Idle from the first start tag; if an end tag comes first, the result is null.
        do {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                idle = new Idle();
                String isIdle = parser.getAttributeValue("", "idle");   //$NON-NLS-1$ //$NON-NLS-2$
                // Any value other than "true" (case ignored), including a missing attribute, means
                // not idle.
                idle.setIdle("true".equalsIgnoreCase(isIdle));  //$NON-NLS-1$
                String sendAway = parser.getAttributeValue("", "away"); //$NON-NLS-1$ //$NON-NLS-2$
                // Without an away attribute the flag keeps its default of false.
                if (sendAway != null) {
                    idle.setSendAwayPresenceWhenIdle("true".equalsIgnoreCase(sendAway)); //$NON-NLS-1$
                }
                return idle;
            }
        } while (eventType != XmlPullParser.END_TAG);
        return idle;
    }
 
    @Override
    public IQ parseIQ(ProtoBuf protobuf) throws Exception {
        Idle idle = new Idle();
        idle.setIdle(protobuf.getBool(1));
        // Field 2 is read only when present, because Idle writes it only when idle and away are
        // both true.
        if (protobuf.has(2)) {
            idle.setSendAwayPresenceWhenIdle(protobuf.getBool(2));
        }
        return idle;
    }

    @Override
    public int getTag() {
        return ExtensionProtoBufTag.IDLE;
    }
    
    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.IDLE;
    }
}
