/*
 * Parses a "data" XML element into a DataMessageExtension that carries a remote intent. It reads
 * the token and category attributes from the start tag, collects the key and value of each
 * app-data child into a Bundle, and stops at the closing data tag. It then builds an Intent with
 * action android.intent.action.REMOTE_INTENT, adds the category and puts the bundle in as extras.
 * Only the XML path is supported; the protobuf entry points throw.
 */
package com.google.android.gtalkservice.extensions;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * This class is a Smack provider for data message extension.
 */
public class DataMessageProvider implements PacketExtensionProvider {

    private static final String LOG_TAG = "GTalkService";
    /**
     * A compile-time false, so the per-item debug logging is left out.
     */
    private static final boolean DBG = false;

    public DataMessageProvider() {
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser)
        throws Exception {
        
        // The parser must already be on the data start tag; any other event, or any other element
        // name, is logged and gives null.
        int eventType = parser.getEventType();
        if (eventType != XmlPullParser.START_TAG) {
            Log.w(LOG_TAG, "Expected to parse element.  Parsing " +
                XmlPullParser.TYPES[eventType]);
            return null;
        }

        String elemName = parser.getName();
        if (!DataMessageExtension.ELEMENT.equals(elemName)) {
            Log.w(LOG_TAG, "packet name \"" + elemName + "\" doesn't match " +
                DataMessageExtension.ELEMENT);
            return null;
        }
        
        // we've reached the actual message 
        Bundle bundle = new Bundle();
        // Either attribute is null when absent; only a missing category rejects the message, and
        // that check happens after the body has been read.
        String token = parser.getAttributeValue(null, DataMessageExtension.TOKEN_ATTR);
        String category = parser.getAttributeValue(null, DataMessageExtension.CATEGORY_ATTR);
        boolean done = false;
        // Reads until the end tag of the data element; start tags of other elements are passed
        // over.
        while (!done) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                elemName = parser.getName();
                // For <app-data key="k" value="v"/> the bundle gets "k" -> "v"; a repeated key
                // keeps the last value.
                if (elemName.equals(DataMessageExtension.APP_DATA_ELEM)) {
                    String key = parser.getAttributeValue(null, DataMessageExtension.APP_DATA_KEY);
                    String value = parser.getAttributeValue(null, DataMessageExtension.APP_DATA_VALUE);
                    if (DBG) {
                        log("parseExtension: got app-data (" + key + ", " + value + ")");
                    }
                    bundle.putString(key, value);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(DataMessageExtension.ELEMENT)) {
                    done = true;
                }
            }
        }
        // Because this check comes after the loop, the parser has already moved past the whole
        // data element when null is returned.
        if (category == null) {
            Log.e(LOG_TAG, "error: no category in data message!") ;
            return null;
        }
        Intent intent = new Intent("android.intent.action.REMOTE_INTENT");
        intent.addCategory(category);
        intent.putExtras(bundle);
        return new DataMessageExtension(token, intent);
    }

    private void log(String s) {
        Log.d(LOG_TAG, "[DataMsgProvider] " + s);
    }

    @Override
    public int getTag() {
        // Reports the raw-XML tag, so this extension is handled only through the XML path.
        return ExtensionProtoBufTag.RAW_XML;
    }

    @Override
    public PacketExtension parseExtension(ProtoBuf protobuf) throws Exception {
        throw new UnsupportedOperationException("should not get called.");
    }

    @Override
    public ProtoBufType getProtoBufType() {
        throw new UnsupportedOperationException("should not get called.");
    }
}
