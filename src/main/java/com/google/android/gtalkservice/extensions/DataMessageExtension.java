/*
 * Wraps a DataMessage, built from a token and an Intent, so that it can travel on a packet as the
 * "data" extension in the google:mobile:data namespace. DataMessageProvider creates it while
 * parsing XML. Its XML comes from the wrapped DataMessage, and it has no protobuf form.
 */
package com.google.android.gtalkservice.extensions;

import android.content.Intent;

import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.DataMessage;
import org.jivesoftware.smack.packet.PacketExtension;

/** 
 * This class is the Smack version of data message extension.
 */
public class DataMessageExtension implements PacketExtension {

    public static final String ELEMENT = "data";
    public static final String NAMESPACE_URI = "google:mobile:data";
    /**
     * These names are package-private so that DataMessageProvider parses the same attributes and
     * elements.
     */
    static final String TOKEN_ATTR = "token";
    static final String CATEGORY_ATTR = "category";
    static final String APP_DATA_ELEM = "app-data";
    static final String APP_DATA_KEY = "key";
    static final String APP_DATA_VALUE = "value";
    
    private final DataMessage mMessage;
    
    public DataMessageExtension(String token, Intent intent) {
        mMessage = DataMessage.create(null, token, intent);
    }
    
    public DataMessage getDataMessage() {
        return mMessage;
    }
    
    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE_URI;
    }

    @Override
    public String toXML() {
        // The XML is produced by the wrapped message, so ELEMENT and NAMESPACE_URI are only
        // reported here, not written.
        return mMessage.getExtensionsXML();
    }

    @Override
    public ProtoBuf toProtoBuf() {
        // Only the XML form is supported; this method always throws.
        throw new UnsupportedOperationException("should never be called");
    }

}
