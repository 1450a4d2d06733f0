/*
 * Models an IQ that carries per-contact off-the-record ("nosave") settings and can be written
 * either as an XML child element or as a protobuf extension. It holds an ordered list of Item
 * entries, an optional etag or not-modified flag, and a default value. The setters keep etag and
 * not-modified from being set together. The XML form writes the default, the etag, the
 * not-modified flag and every item. The protobuf form writes only the etag and the items, inside
 * an extension tagged OTR, and OtrQueryProvider reads both forms back.
 */
package com.google.android.gtalkservice.extensions;

import android.text.TextUtils;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.android.gtalkservice.proto.OtrItem;
import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class OtrQuery extends IQ {
    
    public static final String NODE_NAME = "query";
    /**
     * This namespace is written on the query element and is repeated on every item element that
     * getChildElementXML produces.
     */
    public static final String NAMESPACE = "google:nosave";
    public static final boolean USE_XML_EXTENSION = false;

    /**
     * NONE means no defaultValue attribute is written; ENABLED and DISABLED become "true" and
     * "false" in the XML.
     */
    public enum DefaultValue {
        NONE,
        ENABLED,
        DISABLED
    }
    
    /**
     * One contact's setting: mEnabled becomes NOSAVE in the protobuf and "enabled" or "disabled"
     * in the XML.
     */
    public static class Item {
        public String mJid;
        public boolean mEnabled;
        public boolean mChangedByBuddy;
        public Item(String jid, boolean enabled) {
            this(jid, enabled, false);
        }
        public Item(String jid, boolean enabled, boolean changedByBuddy) {
            mJid = jid;
            mEnabled = enabled;
            mChangedByBuddy = changedByBuddy;
        }
        
        public String getJid() {
            return mJid;
        }
        
        public boolean isEnabled() {
            return mEnabled;
        }

        public boolean getChangedByBuddy() {
            return mChangedByBuddy;
        }

        /**
         * JID and NOSAVE are always set. CHANGED_BY_BUDDY is set only when true, so a false value
         * is left absent, and the provider's default of false reads it back the same.
         */
        public ProtoBuf toProtoBuf() {
            ProtoBuf node = new ProtoBuf(GtalkExtensionsMessageTypes.OTR_ITEM);
            
            node.setString(OtrItem.JID, mJid);
            node.setBool(OtrItem.NOSAVE, mEnabled);
            if (mChangedByBuddy) {
                node.setBool(OtrItem.CHANGED_BY_BUDDY, mChangedByBuddy);
            }
            return node;
        }
    }
    
    /**
     * Items are kept and serialized in insertion order. getItems returns this same list, so
     * changes a caller makes to it show up in later output.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();
    private String mEtag = null;
    /**
     * Null means the attribute is absent; Boolean.FALSE still counts as set, both here and in the
     * setter checks.
     */
    private Boolean mNotModified = null;
    private DefaultValue mDefaultValue = DefaultValue.NONE;
    
    public String getEtag() {
        return mEtag;
    }

    /**
     * A non-empty etag is rejected once not-modified is non-null, but null or empty is always
     * accepted. Example: after setNotModified(true), setEtag("a") throws while setEtag("") passes.
     */
    public void setEtag(String etag) {
        if (!TextUtils.isEmpty(etag) && mNotModified != null) {
            throw new IllegalArgumentException("not-modified is set!  can only have one of etag or not-modified.");
        }
        mEtag = etag;
    }

    public Boolean getNotModified() {
        return mNotModified;
    }

    /**
     * Null is always accepted, which clears the flag; any non-null value, false included, is
     * rejected while a non-empty etag is held.
     */
    public void setNotModified(Boolean notModified) {
        if (notModified != null && !TextUtils.isEmpty(mEtag)) {
            throw new IllegalArgumentException("etag is set!  can only have one of etag or not-modified.");
        }
        mNotModified = notModified;
    }

    public DefaultValue getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(DefaultValue defVal) {
        mDefaultValue = defVal;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    public ArrayList<Item> getItems() {
        return mItems;
    }
    
    /**
     * Attributes come in a fixed order: defaultValue, etag, not_modified, then the items. Example:
     * default ENABLED, etag "x" and item ("a@b", true) give <query xmlns="google:nosave"
     * defaultValue="true" etag="x"><item xmlns="google:nosave" jid="a@b" value="enabled"
     * /></query>.
     */
    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append('"');
        if (mDefaultValue != DefaultValue.NONE) {
            buf.append(" defaultValue").append("=\"");
            buf.append((mDefaultValue == DefaultValue.ENABLED)?"true":"false");
            buf.append('"');
        }
        if (!TextUtils.isEmpty(mEtag)) {
            buf.append(" etag").append("=\"");
            buf.append(mEtag);
            buf.append('"');
        }
        if (mNotModified != null) {
            buf.append(" not_modified").append("=\"");
            buf.append(mNotModified.booleanValue());
            buf.append('"');
        }
        buf.append(">");
        for (Item item: mItems) {
            buf.append('<').append("item").append(" xmlns=\"").append(NAMESPACE).append('"');
            buf.append(" jid").append("=\"");
            buf.append(item.mJid);
            buf.append('"');
            buf.append(" value").append("=\"");
            buf.append(item.mEnabled?"enabled":"disabled");
            buf.append('"');
            // changedByBuddy is emitted only when true; absent means false.
            if (item.mChangedByBuddy) {
                buf.append(" changedByBuddy").append("=\"").append("true").append('"');
            }
            buf.append(" />");
        }
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }
    
    /**
     * Field 3 holds the etag and repeated field 2 holds the items, matching what OtrQueryProvider
     * reads. The default value and the not-modified flag are not written in this form.
     */
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        // the op code for OTR IQ is 9.
        ProtoBuf extn = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extn.setInt(Extension.ID, ExtensionProtoBufTag.OTR);
        
        // create OtrQuery node
        ProtoBuf query = new ProtoBuf(GtalkExtensionsMessageTypes.OTR_QUERY);
        
        if (!TextUtils.isEmpty(mEtag)) {
            query.setString(3, mEtag);
        }
        
        // add all Items
        for (Item item : mItems) {
            query.addProtoBuf(2, item.toProtoBuf());
        }
        
        extn.setProtoBuf(Extension.DATA, query);
        return extn;
    }
}
