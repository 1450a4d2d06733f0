/*
 * Builds a headline message carrying a category, token, permission, a trusted-server flag and a
 * list of String key/value pairs. It renders these either as a data XML extension or as a
 * DataMessageStanza protobuf. The static create fills a message from an Android Intent, turning
 * its single category and every String-valued extra into message fields. toProtoBuf writes each
 * field only when present, so an unset field is absent from the encoded stanza rather than empty.
 */
package org.jivesoftware.smack.packet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gtalkservice.proto.DataMessageStanza;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Data message carrying key/value app data; sent with the headline type.
 */
public class DataMessage extends Message {
    private static final String LOG_TAG = "Smack";

    public static final String EXTENSION_ELEMENT = "data";
    public static final String EXTENSION_NAMESPACE = "google:mobile:data";

    private String mToken;
    private String mCategory;
    /**
     * Defaults to false; only true adds the from-trusted-server attribute in XML, and the flag is
     * not written to the protobuf.
     */
    private boolean mFromTrustedServer = false;
    /**
     * App data pairs in insertion order; duplicate keys are kept as separate entries.
     */
    private ArrayList<AppData> mAppDataList;
    private String mPermission;

    /**
     * One key/value pair; the constructor does not check either value for null.
     */
    public static class AppData {
        private String key;
        private String value;

        public AppData(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Encodes the pair as an APP_DATA protobuf with the key in field 1 and the value in field
         * 2.
         */
        public ProtoBuf toProtoBuf() {
            ProtoBuf protobuf = new ProtoBuf(GtalkCoreMessageTypes.APP_DATA);
            protobuf.setString(1, key);
            protobuf.setString(2, value);
            return protobuf;
        }
    }

    /**
     * Forces the type to HEADLINE and starts with no app data.
     */
    public DataMessage() {
        super();
        setType(Message.Type.HEADLINE);
        mAppDataList = new ArrayList<AppData>();
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public boolean isFromTrustedServer() {
        return mFromTrustedServer;
    }

    public void setFromTrustedServer(boolean fromTrustedServer) {
        mFromTrustedServer = fromTrustedServer;
    }

    public int getAppDataSize() {
        return mAppDataList.size();
    }

    public ArrayList<AppData> getAppDataList() {
        return mAppDataList;
    }

    final public Iterator<AppData> getAppDataIterator() {
        return mAppDataList.iterator();
    }

    public AppData getAppData(int i) {
        return mAppDataList.get(i);
    }

    public void addAppData(AppData data) {
        mAppDataList.add(data);
    }

    public void setPermission(String perm) {
        mPermission = perm;
    }

    public String getPermission() {
        return mPermission;
    }


    /**
     * Builds a message addressed to id with the given token. If the intent has categories, it must
     * have exactly one, which becomes the category; a null set leaves the category null, and a set
     * of any other size throws IllegalStateException. Extras with String values become AppData
     * pairs; null and non-String values are logged and dropped. For example, extras {a:"x", b:5}
     * give the single pair (a, x).
     */
    public static DataMessage create(String id, String token, Intent intent) {
        DataMessage retVal = new DataMessage();
        retVal.setTo(id);
        retVal.setToken(token);
        Set<String> categories = intent.getCategories();
        if (categories != null) {
            if (categories.size() != 1) {
                throw new IllegalStateException("Should only have one category in " +
                        "intent: " + intent.toString());
            }
            Iterator<String> itor = categories.iterator();
            if (itor.hasNext()) {
                retVal.setCategory(itor.next());
            }
        }
        Bundle bundleExtras = intent.getExtras();
        if (bundleExtras != null) {
            Iterator<String> itor = bundleExtras.keySet().iterator();
            while (itor.hasNext()) {
                String key = itor.next();
                Object value = bundleExtras.get(key);
                if (value != null && (value instanceof String)) {
                    AppData appData = new AppData(key, (String)value);
                    retVal.addAppData(appData);
                } else {
                    Log.w("GTalkService", "Ignoring (" + key + ", " + value +
                            ") because the value is not string type!");
                }
            }
        }
        return retVal;
    }

    /**
     * Renders the data element. Category, token and permission attributes appear only when
     * non-null and are XML-escaped, followed by one self-closing app-data element per pair in list
     * order. For example, category "c" and pair (k, v) give <data xmlns="google:mobile:data"
     * category="c"><app-data key="k" value="v" /></data>.
     */
    public String getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(EXTENSION_ELEMENT);
        buf.append(" xmlns=\"").append(EXTENSION_NAMESPACE).append("\"");
        String token = getToken();
        String category = getCategory();
        String permission = getPermission();
        if (category != null)
            buf.append(" category=\"").append(StringUtils.escapeForXML(category)).append("\"");
        if (token != null)
            buf.append(" token=\"").append(StringUtils.escapeForXML(token)).append("\"");
        if (mFromTrustedServer)
            buf.append(" from-trusted-server=\"true\"");
        if (permission != null)
            buf.append(" permission=\"").append(StringUtils.escapeForXML(permission)).append("\"");
        buf.append(">");

        int i, len = getAppDataSize();
        for(i=0; i<len; i++) {
            AppData appData = mAppDataList.get(i);
            String key = appData.getKey();
            String value = appData.getValue();
            buf.append("<app-data key=\"");
            buf.append(StringUtils.escapeForXML(key));
            buf.append("\" value=\"");
            buf.append(StringUtils.escapeForXML(value));
            buf.append("\" />");
        }

        buf.append("</").append(EXTENSION_ELEMENT).append('>');

        return buf.toString();
    }

    public String toLogString() {
        return toXML();
    }

    /**
     * Copies fields into a DataMessageStanza protobuf; strings are set only when non-empty, so
     * null and "" are both omitted.
     */
    public ProtoBuf toProtoBuf() {
        ProtoBuf protobuf = new ProtoBuf(GtalkCoreMessageTypes.DATA_MESSAGE_STANZA);
        String packetID = getPacketID();

        // The literal packet id ID_NOT_AVAILABLE is treated as no id and left out.
        if (!TextUtils.isEmpty(packetID) 
                && !"ID_NOT_AVAILABLE".equals(packetID)) {            
            protobuf.setString(DataMessageStanza.ID, packetID);
        }

        String to = getTo();
        if (!TextUtils.isEmpty(to)) {
            protobuf.setString(DataMessageStanza.TO, to);
        }        

        String from = getFrom();
        if (!TextUtils.isEmpty(from)) {
            protobuf.setString(DataMessageStanza.FROM, from);
        }


        // A persistent id takes priority: when one is set the rmq id is not written at all;
        // otherwise the rmq id goes in unless it is -1.
        String persistentId = getRmq2Id();
        if (persistentId != null) {
            protobuf.setString(DataMessageStanza.PERSISTENT_ID, persistentId);
        } else {
            long rmqId = getRmqId();
            if (rmqId != -1) {
                protobuf.setLong(DataMessageStanza.RMQ_ID, rmqId);
            }
        }

        // A value of -1 means there is no last stream id, so the field is skipped.
        int last_stream_id = getLastStreamId();
        if (last_stream_id != -1) {
            protobuf.setInt(DataMessageStanza.LAST_STREAM_ID_RECEIVED, last_stream_id);
        }


        String category = getCategory();
        if (!TextUtils.isEmpty(category)) {
            protobuf.setString(DataMessageStanza.CATEGORY, category);
        }

        String token = getToken();
        if (!TextUtils.isEmpty(token)) {
            protobuf.setString(DataMessageStanza.TOKEN, token);
        }

        String permission = getPermission();
        if (!TextUtils.isEmpty(permission)) {
            protobuf.setString(DataMessageStanza.PERMISSION, permission);
        }

        // Each pair becomes a repeated APP_DATA entry, in list order.
        int i, len = getAppDataSize();
        for(i=0; i<len; i++) {
            AppData appData = mAppDataList.get(i);
            protobuf.addProtoBuf(DataMessageStanza.APP_DATA, appData.toProtoBuf());
        } 

        return protobuf; 
    }


    private void log(String log) {
        Log.d(LOG_TAG, "[DataMsg] " + log);
    }

}
