/*
 * Models a roster IQ and renders it in two forms. getChildElementXML builds a query element with
 * an optional etag and one item element per entry. getExtensionProtoBuf builds a ROSTER_QUERY and
 * wraps it in an EXTENSION message tagged ROSTER. Items live in a list guarded by its own lock,
 * and every reader works on a snapshot copy, so iteration never races with addRosterItem. The two
 * forms carry different data: notModified, quick contact, the contact flag and rejected appear
 * only in the protobuf, while an unsubscribe request appears only in XML.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.android.gtalkservice.proto.RosterItem;
import com.google.android.gtalkservice.proto.RosterQuery;
import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A roster request, result or push (query / jabber:iq:roster). Its protobuf body is ROSTER_QUERY,
 * extension id 1: 1 etag, 2 not modified, 3 items. An item is a ROSTER_ITEM: 1 jid, 2 name,
 * 3 subscription, 4 ask, 6 quick contact, 7 display, 8 rejected.
 */
public class RosterPacket extends IQ {

    /**
     * Paired with the element name query, this namespace is the key under which ProviderManager
     * registers RosterPacketProvider, and it is written as the xmlns of the XML form.
     */
    public static final String NAMESPACE = "jabber:iq:roster";

    /**
     * The subscription types; the ordinal is the wire value.
     */
    public enum ItemType {
        /**
         * Order matters: the protobuf subscription field carries the ordinal (NONE 0 through
         * REMOVE 4), and RosterPacketProvider indexes values() with it, so reordering or inserting
         * constants changes the wire mapping.
         */
        NONE, TO, FROM, BOTH, REMOVE;

        /**
         * The lowercase name is the XML subscription attribute value; the XML parser reverses it
         * with toUpperCase and valueOf, so attribute values must match the constant names.
         */
        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * A pending subscription request; the wire carries only SUBSCRIPTION_PENDING (ask 0).
     */
    public enum ItemStatus {
        SUBSCRIPTION_PENDING, UNSUBCRIPTION_PENDING
    }

    /**
     * Guarded by synchronizing on the list itself; every access in this class takes that lock.
     */
    private final ArrayList<Item> rosterItems = new ArrayList<Item>();
    private String etag;
    /**
     * Boxed so that null can mean the server sent no answer; only in that case is the field left
     * out of the protobuf.
     */
    private Boolean notModified;

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Returns whether the server said the roster matches the etag sent, or null if it said
     * nothing.
     */
    public Boolean getNotModified() {
        return notModified;
    }

    public void setNotModified(Boolean notModified) {
        this.notModified = notModified;
    }

    public void addRosterItem(Item item) {
        synchronized (rosterItems) {
            rosterItems.add(item);
        }
    }

    public int getRosterItemCount() {
        synchronized (rosterItems) {
            return rosterItems.size();
        }
    }

    /**
     * Returns a copy of the items.
     */
    public ArrayList<Item> getRosterItemsList() {
        synchronized (rosterItems) {
            return new ArrayList<Item>(rosterItems);
        }
    }

    /**
     * Iterates over a snapshot, so the iterator's remove changes only the copy, and items added
     * later are not seen.
     */
    public Iterator<Item> getRosterItems() {
        return getRosterItemsList().iterator();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"").append(NAMESPACE).append('"');
        // A null etag leaves the attribute out entirely; a non-null one is escaped as an attribute
        // value.
        if (etag != null) {
            buf.append(" etag=\"").append(StringUtils.escapeForXML(etag)).append('"');
        }
        buf.append('>');
        // Iterates over a snapshot, so the lock is not held while each item renders.
        for (Item item : getRosterItemsList()) {
            buf.append(item.toXML());
        }
        buf.append("</query>");
        return buf.toString();
    }

    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf query = new ProtoBuf(GtalkExtensionsMessageTypes.ROSTER_QUERY);
        if (etag != null) {
            query.setString(RosterQuery.ETAG, etag);
        }
        if (notModified != null) {
            query.setBool(RosterQuery.NOT_MODIFIED, notModified);
        }
        // Items keep their insertion order in the repeated ITEM field.
        for (Item item : getRosterItemsList()) {
            query.addProtoBuf(RosterQuery.ITEM, item.toProtoBuf());
        }
        // The query goes into DATA as a nested message under the ROSTER id; the inbound side finds
        // RosterPacketProvider by that same id and reparses DATA as a ROSTER_QUERY.
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extension.setInt(Extension.ID, ExtensionProtoBufTag.ROSTER);
        extension.setProtoBuf(Extension.DATA, query);
        return extension;
    }

    /**
     * One roster entry.
     */
    public static class Item {

        /**
         * The contact flags of the roster extension. The wire value (display) is the ordinal
         * minus one; DEFAULT has none.
         */
        public enum G_STATUS {
            /**
             * Order matters: the wire display value is the ordinal minus one, so BLOCKED is 0,
             * HIDDEN 1 and PINNED 2, and the parser adds one back. DEFAULT is never written.
             */
            DEFAULT, BLOCKED, HIDDEN, PINNED
        }

        /**
         * Fixed at construction; the XML parser passes null here when the jid attribute is
         * missing.
         */
        private final String user;
        private final String name;
        private ItemType itemType = null;
        private ItemStatus itemStatus = null;
        /**
         * Never null: the setter maps null to DEFAULT, which toProtoBuf treats as no display
         * field.
         */
        private G_STATUS gStatus = G_STATUS.DEFAULT;
        private boolean rejected = false;
        private boolean quickContact = false;

        public Item(String user, String name) {
            this.user = user;
            this.name = name;
        }

        public String getUser() {
            return user;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the subscription type, or null if none was given.
         */
        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        /**
         * Returns the pending subscription request, or null if there is none.
         */
        public ItemStatus getItemStatus() {
            return itemStatus;
        }

        public void setItemStatus(ItemStatus itemStatus) {
            this.itemStatus = itemStatus;
        }

        public G_STATUS gExtensionGetStatus() {
            return gStatus;
        }

        /**
         * Sets the contact flag; null means DEFAULT.
         */
        public void gExtensionSetStatus(G_STATUS status) {
            gStatus = (status == null) ? G_STATUS.DEFAULT : status;
        }

        public boolean gExtensionGetRejected() {
            return rejected;
        }

        public void gExtensionSetRejected(boolean rejected) {
            this.rejected = rejected;
        }

        public boolean isQuickContact() {
            return quickContact;
        }

        public void setQuickContact(boolean quickContact) {
            this.quickContact = quickContact;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<item jid=\"").append(StringUtils.escapeForXML(user)).append('"');
            if (name != null) {
                buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append('"');
            }
            if (itemType != null) {
                buf.append(" subscription=\"").append(itemType).append('"');
            }
            // Each pending request maps to its own ask value, so both constants round-trip through
            // the XML parser.
            if (itemStatus == ItemStatus.SUBSCRIPTION_PENDING) {
                buf.append(" ask=\"subscribe\"");
            } else if (itemStatus == ItemStatus.UNSUBCRIPTION_PENDING) {
                buf.append(" ask=\"unsubscribe\"");
            }
            buf.append("/>");
            return buf.toString();
        }

        ProtoBuf toProtoBuf() {
            ProtoBuf item = new ProtoBuf(GtalkExtensionsMessageTypes.ROSTER_ITEM);
            item.setString(RosterItem.JID, user);
            if (name != null) {
                item.setString(RosterItem.NAME, name);
            }
            // Subscription is always written, and a null type goes out as NONE (0), so an item
            // parsed back from the protobuf never has a null type.
            item.setInt(RosterItem.SUBSCRIPTION,
                    (itemType == null) ? ItemType.NONE.ordinal() : itemType.ordinal());
            // Only a pending subscribe is written; UNSUBCRIPTION_PENDING is left out, and the
            // parser turns any ASK field back into SUBSCRIPTION_PENDING.
            if (itemStatus == ItemStatus.SUBSCRIPTION_PENDING) {
                item.setInt(RosterItem.ASK, RosterItem.ASK_TYPE_SUBSCRIBE);
            }
            // A false flag is left out, and the parser reads an absent flag as false, so both
            // cases decode the same.
            if (quickContact) {
                item.setBool(RosterItem.QUICK_CONTACT, true);
            }
            // Example: HIDDEN has ordinal 2, so display 1 is written; the parser reads 1, adds one
            // and gets HIDDEN again.
            if (gStatus != G_STATUS.DEFAULT) {
                item.setInt(RosterItem.DISPLAY, gStatus.ordinal() - 1);
            }
            if (rejected) {
                item.setBool(RosterItem.REJECTED, true);
            }
            return item;
        }
    }
}
