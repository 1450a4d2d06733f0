package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

/**
 * Packet extension for G Talk Idle.
 */
public class Idle extends IQ {
    public static final String NAMESPACE = "google:mobile:idle";
    public static final String NODE_NAME = "idle";

    
    /**
     * Both flags start false, so a new Idle reports an active client with no away request.
     */
    private boolean mIsIdle;
    private boolean mSendAwayPresenceWhenIdle;

    public Idle() {
        super();
        mIsIdle = false; // default isn't idle
        mSendAwayPresenceWhenIdle = false;
        // Always sent as a SET IQ.
        setType(IQ.Type.SET);
    }

    /**
     * Returns if this client is seen as idle.
     * 
     * @return whether it's idle.
     */
    public boolean isIdle() {
        return mIsIdle;
    }
    
    /**
     * Sets if this client should be seen as idle.
     * 
     * @param isIdle if client is idle.
     */
    public void setIdle(boolean isIdle) {
        mIsIdle = isIdle;
    }

    /**
     * Get whether this client should send away presence when idle.
     * 
     * @return should we set presence to away?
     */
    public boolean getSendAwayPresenceWhenIdle() {
        return mSendAwayPresenceWhenIdle;
    }
    
    /**
     * Sets whether this client should send an away presence when idle.
     * 
     * @param sendAway should presence be set to away?
     */
    public void setSendAwayPresenceWhenIdle(boolean sendAway) {
        mSendAwayPresenceWhenIdle = sendAway;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append('"');
        // The idle attribute is always written. Away is written only when idle and away are both
        // true; for example, idle=true with away=false gives just idle="true".
        buf.append(" idle=\"").append(isIdle()).append('"');
        if (isIdle()) {
            if (getSendAwayPresenceWhenIdle()) {
                buf.append(" away=\"").append(getSendAwayPresenceWhenIdle()).append('"');
            }
        }
        buf.append(" />");
        return buf.toString();
    }

    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        // Field 1 must equal IdleProvider.getTag(). Field 2 is set under the same condition as the
        // XML away attribute, and the provider reads its absence as false.
        extension.setInt(Extension.ID, ExtensionProtoBufTag.IDLE);
        ProtoBuf idle = new ProtoBuf(GtalkExtensionsMessageTypes.IDLE);
        idle.setBool(1, isIdle());
        if (isIdle()) {
            if (getSendAwayPresenceWhenIdle()) {
                idle.setBool(2, getSendAwayPresenceWhenIdle());
            }
        }
        extension.setProtoBuf(Extension.DATA, idle);
        return extension;
    }
}
