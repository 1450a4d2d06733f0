/*
 * Builds a SharedStatus result IQ from either an XML query element or an extension protobuf, and
 * in both cases marks it to use server attributes. The XML path reads the limits and min version
 * from the root attributes, then walks child elements until the closing query tag, handing each
 * status-list element to a helper. The protobuf path reads numbered fields that match the
 * SHARED_STATUS type and its nested status-list messages. The two paths treat absent values
 * differently: XML sets missing limits to 0, while protobuf leaves them untouched.
 */
package com.google.android.gtalkservice.extensions;

import android.util.Log;

import com.google.android.gtalkservice.LogTag;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Extension IQProvider for GoogleTalk shared status.
 */

public class SharedStatusProvider implements IQProvider {

    private static final boolean DBG = false;

    public SharedStatusProvider() {
        super();
    }

    /**
     * extract max status params
     */
    private int parseAttributeIntValue(XmlPullParser parser, String attrName,
            int defValue) {
        // Looks the attribute up with no namespace on the current start tag; a missing or
        // non-numeric value yields defValue, so status-max="abc" logs the error and returns 0.
        String valueStr = parser.getAttributeValue(null, attrName);
        int value = defValue;
        if (valueStr != null) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException ex) {
                Log.e("GTalkService", "[SharedStatusProvider] parseAttributeIntValue caught "
                        + ex);
            }
        }

        return value;
    }

    /**
     * xml pull parsing
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        boolean done = false;
        SharedStatus sharedStatus = new SharedStatus(IQ.Type.RESULT);
        sharedStatus.setUseServerAttributes(true);

        // These attributes belong to the query start tag, so they must be read before
        // parser.next() moves past it.
        sharedStatus.setStatusMax(parseAttributeIntValue(parser, "status-max", 0));
        sharedStatus.setStatusListMax(parseAttributeIntValue(parser, "status-list-max", 0));
        sharedStatus.setStatusListContentsMax(parseAttributeIntValue(parser,
                "status-list-contents-max", 0));
        // -1 marks an absent attribute, so a literal value of -1 also leaves the min version
        // unset.
        int statusMinVersion = parseAttributeIntValue(parser, "status-min-ver", -1);
        if (statusMinVersion != -1) {
            sharedStatus.setStatusMinVersion(statusMinVersion);
            sharedStatus.setHasStatusMinVersion(true);
        }

        // Element names are matched case-insensitively, but the loop only ends on an end tag named
        // exactly query. nextText consumes the text and its end tag, so status and show leave the
        // parser on their closing tags.
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String nodeName = parser.getName();
                if ("status".equalsIgnoreCase(nodeName)) {
                    String status = parser.nextText();
                    sharedStatus.setStatus(status);
                } else if ("show".equalsIgnoreCase(nodeName)) {
                    String show = parser.nextText();
                    sharedStatus.setShow(show);
                } else if ("status-list".equalsIgnoreCase(nodeName)) {
                    parseStatusList(parser, sharedStatus);
                } else if ("invisible".equalsIgnoreCase(nodeName)) {
                    // Only a value of true, in any case, sets the flag; absence or any other value
                    // leaves it as it was.
                    String invisibleStr = parser.getAttributeValue(null, "value");
                    if ("true".equalsIgnoreCase(invisibleStr)) {
                        sharedStatus.setInvisible(true);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }
        }

        return sharedStatus;
    }

    /**
     * parse one status list within the shared status packet
     */
    private void parseStatusList(XmlPullParser parser, SharedStatus sharedStatus)
            throws Exception {
        // The show attribute must be read now, while the status-list start tag is still current.
        String show = parser.getAttributeValue(null, "show");
        ArrayList<String> list = new ArrayList<String>();

        boolean done = false;
        // Collects each status child's text in document order until the status-list end tag.
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String nodeName = parser.getName();
                if ("status".equalsIgnoreCase(nodeName)) {
                    String status = parser.nextText();
                    list.add(status);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("status-list")) {
                    done = true;
                }
            }
        }

        // Only show="default" (any case) fills the default list; every other value, such as dnd,
        // fills the DND list.
        if (show.equalsIgnoreCase("default")) {
            sharedStatus.setDefaultStatusList(list);
        } else {
            sharedStatus.setDndStatusList(list);
        }
    }

    /**
     * parse extension protobuf
     */
    public IQ parseIQ(ProtoBuf ext) throws Exception {
        SharedStatus sharedStatus = new SharedStatus(IQ.Type.RESULT);
        sharedStatus.setUseServerAttributes(true);
        
        // status max
        if (ext.has(1)) {
            sharedStatus.setStatusMax(ext.getInt(1));
        }
        
        // status list max
        if (ext.has(2)) {
            sharedStatus.setStatusListMax(ext.getInt(2));
        }
        
        // status list contents max
        if (ext.has(3)) {
            sharedStatus.setStatusListContentsMax(
                ext.getInt(3));
        }
        
        // status min version
        if (ext.has(10)) {
            sharedStatus.setHasStatusMinVersion(true);
            int statusMinVersion = ext.getInt(10);
            sharedStatus.setStatusMinVersion(statusMinVersion);
            if (LogTag.sDebug) {
                log("##### parseIQ: got status-min-version of " + statusMinVersion);
            }
        } else {
            // Absence explicitly clears the flag here, whereas the XML path just leaves it unset.
            sharedStatus.setHasStatusMinVersion(false);
        }
        
        // status
        if (ext.has(4)) {
            String status = ext.getString(4);
            sharedStatus.setStatus(status);
        }
        
        // show: 1 means dnd, anything else default
        if (ext.has(5)) {
            int show = ext.getInt(5);
            String showStr;
            // This encoding differs from a status list's field 7: a top-level show of 2 gives
            // default here, while a list show of 2 selects the DND list.
            if (show == 1) {
                showStr = "dnd";
            } else {
                showStr = "default";
            }
            sharedStatus.setShow(showStr);
        }
        
        // repeated status lists
        int N = ext.getCount(6);
        // Each nested message carries its own show value and statuses; a count of 0 leaves both
        // lists untouched.
        for (int i = 0; i < N; i ++) {
            ProtoBuf pb = ext.getProtoBuf(6, i);
            parseStatusList(pb, sharedStatus);
        }

        // invisible
        if (ext.has(9)) {
            // Unlike the XML path, which can only turn invisibility on, a false value here is
            // passed through.
            boolean invisible = ext.getBool(9);
            sharedStatus.setInvisible(invisible);
        }

        return sharedStatus;
    }

    /**
     * parse one status list protobuf
     */
    private void parseStatusList(ProtoBuf pb, SharedStatus sharedStatus)
            throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        // field 7: show (0 = default), field 8: repeated statuses
        int show = pb.getInt(7);

        int N = pb.getCount(8);
        for (int i = 0; i < N; i ++) {
            String status = pb.getString(8, i);
            list.add(status);
        }

        // Any nonzero show, not just 1, stores the statuses as the DND list.
        if (show == 0) {
            sharedStatus.setDefaultStatusList(list);
        } else {
            sharedStatus.setDndStatusList(list);
        }
    }

    /**
     * Tag 5 and the SHARED_STATUS type tie this provider to the extension whose fields
     * parseIQ(ProtoBuf) reads.
     */
    public int getTag() {
        return ExtensionProtoBufTag.SHARED_STATUS;
    }

	public ProtoBufType getProtoBufType() {
		return GtalkExtensionsMessageTypes.SHARED_STATUS;
	}

    private void log(String s) {
        Log.d("GTalkService", "[SharedStatusProvider] " + s);
    }
}
