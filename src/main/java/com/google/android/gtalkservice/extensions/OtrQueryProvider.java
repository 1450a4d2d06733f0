/*
 * Builds OtrQuery objects from XML pull-parser events or from a decoded OTR_QUERY protobuf. It
 * reports the OTR tag and protobuf type that OtrQuery writes.
 */
package com.google.android.gtalkservice.extensions;

import android.util.Log;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.android.gtalkservice.proto.OtrItem;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class OtrQueryProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        OtrQuery query = new OtrQuery();
        boolean done = false;
        OtrQuery.Item currItem = null;
        int eventType;

        // The loop ends at the closing "query" tag. An item start tag builds currItem and the
        // matching end tag adds it, so each item is added once. Any other start tag is ignored.
        while (!done) {
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("item")) {
                    String jid = parser.getAttributeValue("", "jid");
                    String value = parser.getAttributeValue("", "value");
                    // changedByBuddy is true only when the "source" attribute equals the item's
                    // own jid, ignoring case; a missing source compares as false.
                    String changed = parser.getAttributeValue("", "source");
                    // The comparison ignores case, and any other or missing value means disabled.
                    boolean enabled = "enabled".equalsIgnoreCase(value);
                    boolean changedByBuddy = jid.equalsIgnoreCase(changed);
                    currItem = new OtrQuery.Item(jid, enabled, changedByBuddy);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("item")) {
                    query.addItem(currItem);
                }
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }

        }
        return query;
    }

    @Override
    public IQ parseIQ(ProtoBuf pb) throws Exception {
        OtrQuery query = new OtrQuery();
        
        // Field 3 is the etag and field 4 the not-modified flag. The etag wins, and field 4 is
        // checked only when there is no etag. Example: a message with 4=true and two items yields
        // notModified=true, default NONE and no items.
        if (pb.has(3)) {
            query.setEtag(pb.getString(3));
        } else if (pb.has(4) &&
                pb.getBool(4)) {
            query.setNotModified(true);
            // do not add items to query if this is the "not-modified" case.
            return query;
        }
        
        // If field 1 is absent the default is NONE; otherwise its boolean picks ENABLED or
        // DISABLED.
        if (pb.has(1)) {
            boolean isEnabled =
                pb.getBool(1);
            query.setDefaultValue(
                    isEnabled ? OtrQuery.DefaultValue.ENABLED : OtrQuery.DefaultValue.DISABLED);
        } else {
            query.setDefaultValue(OtrQuery.DefaultValue.NONE);
        }
        
        int itemsCount = pb.getCount(2);
        for (int i = 0; i < itemsCount; i++) {
            ProtoBuf itemPb = pb.getProtoBuf(2, i);
            String jid = itemPb.getString(OtrItem.JID);
            boolean enabled = itemPb.getBool(OtrItem.NOSAVE);
            boolean changedByBuddy = false;
            // This field is optional and is written only when true, so absence stays false.
            if (itemPb.has(OtrItem.CHANGED_BY_BUDDY)) {
                changedByBuddy = 
                    itemPb.getBool(OtrItem.CHANGED_BY_BUDDY);
            }

            OtrQuery.Item item = new OtrQuery.Item(jid, enabled, changedByBuddy);
            query.addItem(item);
        }
        
        return query;
    }

    /**
     * Must match ExtensionProtoBufTag.OTR, which OtrQuery.getExtensionProtoBuf writes as the
     * extension id.
     */
    @Override
    public int getTag() {
        return ExtensionProtoBufTag.OTR;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.OTR_QUERY;
    }

    /**
     * Logs the specified message to the debug log, with "[OtrQueryProvider]" prefix.
     * The prefix is used to differentiate messages from this service from
     * messages from other services.
     *
     * @param message the message to log
     */
    private void log(String message) {
        Log.d("GTalkService", "[OtrQueryProvider] " + message);
    }
}
