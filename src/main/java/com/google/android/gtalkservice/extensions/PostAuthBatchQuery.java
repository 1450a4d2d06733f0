/*
 * Bundles several client-state values into one query IQ and writes them as XML attributes or as
 * numbered fields of a POST_AUTH_BATCH_QUERY protobuf extension. Both serializers follow one rule:
 * the online flag is always written, and every other value only when online and not at its default
 * (true, non-zero or non-empty). The setters only store values and check nothing.
 */
package com.google.android.gtalkservice.extensions;

import android.text.TextUtils;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class PostAuthBatchQuery extends IQ {
    
    public static final String NODE_NAME = "query";
    public static final String NAMESPACE = "google:mobile:batchquery";

    /**
     * Controls the output: when false, every other field is left out of both the XML and the
     * protobuf.
     */
    private boolean mOnline;
    private boolean mDeviceIdle;
    private boolean mShowMobileIndicator;
    /**
     * Zero means "not sent"; any other value, negatives included, is written.
     */
    private int mSharedStatusVersion;
    private String mRosterEtag;
    private String mOtrEtag;
    private String mAvatarHash;
    private String mVCardQueryStanzaId;
    
    public boolean isOnline() {
        return mOnline;
    }
    
    public void setIsOnline(boolean online) {
        mOnline = online;
    }
    
    public boolean isDeviceIdle() {
        return mDeviceIdle;
    }

    public void setDeviceIdle(boolean deviceIdle) {
        mDeviceIdle = deviceIdle;
    }

    public boolean getShowMobileIndicator() {
        return mShowMobileIndicator;
    }

    public void setShowMobileIndicator(boolean showMI) {
        mShowMobileIndicator = showMI;
    }

    public int getSharedStatusVersion() {
        return mSharedStatusVersion;
    }

    public void setSharedStatusVersion(int ssv) {
        mSharedStatusVersion = ssv;
    }

    public String getRosterEtag() {
        return mRosterEtag;
    }

    public void setRosterEtag(String etag) {
        mRosterEtag = etag;
    }

    public String getOtrEtag() {
        return mOtrEtag;
    }

    public void setOtrEtag(String etag) {
        mOtrEtag = etag;
    }

    public String getAvatarHash() {
        return mAvatarHash;
    }

    public void setAvatarHash(String hash) {
        mAvatarHash = hash;
    }

    public String getVCardQueryStanzaId() {
        return mVCardQueryStanzaId;
    }

    public void setVCardQUeryStanzaId(String id) {
        mVCardQueryStanzaId = id;
    }

    /**
     * Example: online, idle, version 2 and roster etag "r" give <query
     * xmlns="google:mobile:batchquery" presence="available" device_idle="true"
     * shared_status_version="2" roster_etag="r"/>. When offline the result is just the namespace
     * and presence="unavailable".
     */
    @Override
    public String getChildElementXML() {
       
        boolean isOnline = isOnline();

        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append('"');
        buf.append(" presence=").append(isOnline? "\"available\"": "\"unavailable\"");

        // Values held while offline are kept but not serialized, so going offline then online
        // again sends them once more.
        if (isOnline) {

            if (mDeviceIdle) {
                buf.append(" device_idle=\"true\"");
            }

            if (mShowMobileIndicator) {
                buf.append(" mobile_indicator=\"true\"");
            }

            if (mSharedStatusVersion != 0) {
                buf.append(" shared_status_version=\"").append(mSharedStatusVersion).append("\"");
            }

            if (!TextUtils.isEmpty(mRosterEtag)) {
                buf.append(" roster_etag").append("=\"");
                buf.append(mRosterEtag);
                buf.append('"');
            }
            
            if (!TextUtils.isEmpty(mOtrEtag)) {
                buf.append(" otr_etag").append("=\"");
                buf.append(mOtrEtag);
                buf.append('"');
            }

            if (!TextUtils.isEmpty(mAvatarHash)) {
                buf.append(" avatar_hash").append("=\"");
                buf.append(mAvatarHash);
                buf.append('"');
            }
            
            if (!TextUtils.isEmpty(mVCardQueryStanzaId)) {
                buf.append(" vcard_query_stanza_id").append("=\"");
                buf.append(mVCardQueryStanzaId);
                buf.append('"');
            }
        }

        buf.append("/>");
        return buf.toString();        
    }
    
    /**
     * Field map: 1 online, 2 device idle, 3 mobile indicator, 4 shared status version, 5 roster
     * etag, 6 OTR etag, 7 avatar hash, 8 vCard stanza id.
     */
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        // the op code for post authentication batch query IQ is 11.
        ProtoBuf extn = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extn.setInt(Extension.ID, ExtensionProtoBufTag.POST_AUTH_BATCH_QUERY);
        
        // create PostAuthBatchQuery node
        ProtoBuf paQuery = new ProtoBuf(GtalkExtensionsMessageTypes.POST_AUTH_BATCH_QUERY);
        
        boolean isOnline = isOnline();

        // Field 1 is set even when false, unlike the boolean fields below, which are set only when
        // true.
        paQuery.setBool(1, isOnline);

        if (isOnline) {

            if (mDeviceIdle) {
            	paQuery.setBool(2, mDeviceIdle);
            }

            if (mShowMobileIndicator) {
            	paQuery.setBool(3, mShowMobileIndicator);
            }

            if (mSharedStatusVersion != 0) {
            	paQuery.setInt(4, mSharedStatusVersion);
            }

            if (!TextUtils.isEmpty(mRosterEtag)) {
            	paQuery.setString(5, mRosterEtag);
            }

            if (!TextUtils.isEmpty(mOtrEtag)) {
            	paQuery.setString(6, mOtrEtag);
            }

            if (!TextUtils.isEmpty(mAvatarHash)) {
            	paQuery.setString(7, mAvatarHash);
            }

            if (!TextUtils.isEmpty(mVCardQueryStanzaId)) {
            	paQuery.setString(8, mVCardQueryStanzaId);
            }

        }
        
        extn.setProtoBuf(Extension.DATA, paQuery);
        return extn;
        
    }

}
