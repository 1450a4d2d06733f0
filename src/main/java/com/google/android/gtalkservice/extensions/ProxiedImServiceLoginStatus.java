/*
 * Abstract IQ for a proxied IM service's login status. It holds an integer status and renders it
 * as a prefixed status element, using the prefix and namespace its subclass supplies. Asking for
 * its protobuf logs a warning and then returns whatever the superclass produces.
 */
package com.google.android.gtalkservice.extensions;

import android.util.Log;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

/**
 * Login status IQ of a proxied IM service.
 */
public abstract class ProxiedImServiceLoginStatus extends IQ {
    
    public static final String STATUS = "status";
    private static final String STR_STATUS_OFFLINE = "offline";
    private static final String STR_STATUS_ONLINE = "online";
    private static final String STR_STATUS_AUTH_EXPIRED = "auth-expired";
    private static final String STR_STATUS_NEED_PASSWORD = "password";
    private static final String STR_STATUS_OFFLINE_RATELIMIT = "offline-ratelimit";
    private static final String STR_STATUS_OFFLINE_OTHER = "offline-other";
    
    abstract public String getNameSpace();
    abstract public String getNameSpacePrefix();
    
    /**
     * Package-private, so classes in this package can set it directly as well as through
     * setStatus.
     */
    int  mStatus;
    
    public int getStatus() {
    	return mStatus;
    }
    
    public void setStatus(int status) {
        mStatus = status;
    }
    
    public void setStatusString(String status) {
	mStatus = 0;
    }

    private String getStatusString() {
	return "unknown";
    }
    
    /**
     * The prefix is used on both the element and its xmlns declaration. Example: prefix "p" and
     * namespace "ns" give <p:status xmlns:p="ns">unknown</p:status>, with the text coming from
     * getStatusString.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        String prefix = getNameSpacePrefix();
        buf.append('<').append(prefix).append(':').append(STATUS);
        buf.append(" xmlns:").append(prefix).append("=\"");
        buf.append(getNameSpace()).append("\">");
        buf.append(getStatusString());
        buf.append("</").append(prefix).append(':').append(STATUS).append('>');
        return buf.toString();
    }

    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        // The warning is logged under the "GTalkService" tag before delegating.
        Log.w("GTalkService", "[ProxiedImServiceLoginStatus] the client should not be serializing this protobuf!");
        return super.getExtensionProtoBuf();
    }
}
