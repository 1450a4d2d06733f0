package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Im;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.GoogleExtensions;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.RosterPacket.Item;
import org.jivesoftware.smack.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;

public class RosterManager {
    // The column indices in CONTACT_PROJECTION
    private static final int USERNAME_COLUMN_INDEX = 0;
    private static final int CONTACT_TYPE_COLUMN_INDEX = 1;

    /**
     * The order here must match the *_COLUMN_INDEX constants above, because both queries read
     * columns by those positions.
     */
    private static final String[] CONTACT_PROJECTION = {
        "username",   // 0
        "type",       // 1
    };

    private boolean mRosterRequested;
    private HashMap<Long, Boolean> mRosterRequestPendingMap;
    /**
     * Set when a full roster or a not-modified reply arrives. The next batch presence packet
     * clears stored presence first and then resets this flag.
     */
    private boolean mNeedToClearOldPresence;

    private GTalkConnectionContext mGTalkConnectionContext;
    private Context mContext;
    private ContentResolver mResolver;
    private RosterListenerImpl mRosterListenerImpl;

    // Smack presence listener and roster listener
    private PacketFilter mRosterPacketFilter;
    private PacketListener mRosterPacketListener;

    private PacketFilter mPresencePacketFilter;
    private PacketListener mPresencePacketListener;

    private PacketFilter mBatchPresencePacketFilter;
    private PacketListener mBatchPresencePacketListener;

    private static final String LOG_TAG = "GTalkService";
    private static final boolean DEBUG_ROSTER_DETAILS = false;

    /**
     * Must run before initConnection and the roster methods, because the listener and the
     * pending-request map are only set here.
     */
    public void init(Context context, ContentResolver resolver,
            GTalkConnectionContext gtalkConnectionContext) {
        mContext = context;
        mGTalkConnectionContext = gtalkConnectionContext;
        mResolver = resolver;
        mRosterListenerImpl = mGTalkConnectionContext.getRosterHandler();
        mRosterRequestPendingMap = new HashMap<Long, Boolean>();
    }

    void initConnection(XMPPConnection connection) {
        if (LogTag.sVerbose) {
            log("initConnection: set up roster and presence packet filters");
        }
        // Listeners and filters are built once and reused, so every new connection is given the
        // same instances. Each filter routes packets to its listener by packet class.
        if (mRosterPacketListener == null) {
            mRosterPacketListener = new RosterPacketListener();
            mRosterPacketFilter = new PacketTypeFilter(RosterPacket.class);
        }

        if (mPresencePacketListener == null) {
            mPresencePacketListener = new PresencePacketListener();
            mPresencePacketFilter = new PacketTypeFilter(Presence.class);
        }

        if (mBatchPresencePacketListener == null) {
            mBatchPresencePacketListener = new BatchPresencePacketListener();
            mBatchPresencePacketFilter = new PacketTypeFilter(BatchPresence.class);
        }

        connection.addPacketListener(mRosterPacketListener, mRosterPacketFilter);
        connection.addPacketListener(mPresencePacketListener, mPresencePacketFilter);
        connection.addPacketListener(mBatchPresencePacketListener, mBatchPresencePacketFilter);
    }

    public boolean hasRequestedRoster() {
        synchronized (this) {
            return mRosterRequested;
        }
    }

    public void setHasRequestedRoster(boolean b) {
        synchronized (this) {
            if (LogTag.sVerbose) {
                log("setHasRequestedRoster = " + b);
            }
            mRosterRequested = b;
        }
    }

    /**
     * Resets both flags, so the next requestRoster call sends again and the listener treats the
     * roster as not yet loaded.
     */
    public void clearRosterFetchFlags() {
        setHasRequestedRoster(false);
        mRosterListenerImpl.setRosterFetched(false);
    }

    /**
     * The stored etag goes out with the roster request. A reply flagged not-modified then skips
     * the diff in RosterPacketListener.
     */
    public String getRosterEtag() {
        GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
        long accountId = conn.getAccountId();
        return Im.ContactsEtag.getRosterEtag(mResolver, accountId);
    }

    /**
     * Returns true only when the connection accepted the packet. The flag is set before sending,
     * so a second call meanwhile returns false. It is cleared again on a failed send, so a later
     * call can retry.
     */
    public boolean requestRoster() {
        GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();

        // make sure it only goes out once
        if (hasRequestedRoster()) {
            Log.i(LOG_TAG, "requestRoster: already requested, abort");
            return false;
        }

        setHasRequestedRoster(true);
        RosterPacket packet = new RosterPacket();
        packet.setEtag(getRosterEtag());
        if (conn.sendPacket(packet, false)) {
            return true;
        } else {
            setHasRequestedRoster(false);
            return false;
        }
    }

    /**
     * Only true is stored and false removes the key, so the map holds just the accounts with a
     * request outstanding.
     */
    public void setRosterRequestPendingForAccount(long accountId, boolean value) {
        if (LogTag.sVerbose) {
            log("setRosterRequestPendingForAccount: " + accountId + ", " + value);
        }
        if (value) {
            mRosterRequestPendingMap.put(accountId, value);
        } else {
            mRosterRequestPendingMap.remove(accountId);
        }
    }

    public boolean isRosterRequestPendingForAccount(long accountId) {
        Boolean res = mRosterRequestPendingMap.get(accountId);
        // An account with no entry counts as not pending.
        return ((res != null) && res);
    }

    /**
     * An empty nickname with autoAccept sends only the subscription. With autoAccept false, only
     * the roster SET IQ goes out, carrying whatever nickname was given. A non-empty nickname with
     * autoAccept sends both.
     */
    public void createContact(String contact, String nickname, String[] groups,
            boolean autoAccept) {
        log("createContact: contact=" + contact + ", nickname=" + nickname
                + ", subscribe=" + autoAccept);

        if (!TextUtils.isEmpty(nickname) || !autoAccept) {
            // send an update iq
            RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(contact, nickname);
            rosterPacket.addRosterItem(item);
   
            IQPacketManager iqManager = mGTalkConnectionContext
                    .getIQPacketManager();
            iqManager.sendPacket(rosterPacket, new IQPacketHandler() {
                public void handlePacket(IQ iqPacket) {
                    if (iqPacket.getType() == IQ.Type.ERROR) {
                        Log.e(LOG_TAG, "createContact failed!");
                    }
                }
            }, true);
        }

        if (autoAccept) {
            // send a presence subscription request
            Presence p = new Presence(Presence.Type.SUBSCRIBE);
            p.setTo(contact);
            GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
            conn.sendPacket(p);
        }
    }

    /**
     * Does nothing unless the local roster table has this contact for the account. The IQ carries
     * a single REMOVE item with no name.
     */
    public void removeContact(long accountId, String contact) {
        log("removeContact: contact=" + contact);
        // send an update iq
        if (DatabaseHelper.rosterHasContact(
            mContext.getContentResolver(), contact, accountId)) {
            RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(contact, null);
            item.setItemType(RosterPacket.ItemType.REMOVE);
            rosterPacket.addRosterItem(item);

            IQPacketManager iqManager = mGTalkConnectionContext
                    .getIQPacketManager();
            iqManager.sendPacket(rosterPacket, new IQPacketHandler() {
                public void handlePacket(IQ iqPacket) {
                    if (iqPacket.getType() == IQ.Type.ERROR) {
                        Log.e(LOG_TAG, "removeContact failed");
                    }
                }
            }, true);
        }
    }

    public void blockContact(long account, String contact) {
        editContactInfo(account, contact,
                RosterPacket.Item.G_STATUS.BLOCKED);
    }

    public void pinContact(long account, String contact) {
        editContactInfo(account, contact,
                RosterPacket.Item.G_STATUS.PINNED);
    }

    public void hideContact(long account, String contact) {
        editContactInfo(account, contact,
                RosterPacket.Item.G_STATUS.HIDDEN);
    }

    public void clearContactFlags(long account, String contact) {
        editContactInfo(account, contact,
                RosterPacket.Item.G_STATUS.DEFAULT);
    }

    /**
     * The stored nickname is sent again, so the SET item carries the current name together with
     * the new status. Only an error reply is looked at.
     */
    private void editContactInfo(long account,
            String contact, RosterPacket.Item.G_STATUS status) {
        String nickname = DatabaseHelper.getNicknameForContact(
                mResolver, contact, account);

        // send an update iq
        RosterPacket rosterPacket = new RosterPacket();
        rosterPacket.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(contact, nickname);
        item.gExtensionSetStatus(status);

        rosterPacket.addRosterItem(item);

        IQPacketManager iqManager = mGTalkConnectionContext.getIQPacketManager();
        iqManager.sendPacket(rosterPacket, new IQPacketHandler() {
            public void handlePacket(IQ iqPacket) {
                if (iqPacket.getType() == IQ.Type.ERROR) {
                    RosterPacket rosterPacket = (RosterPacket) iqPacket;
                    Iterator<RosterPacket.Item> itor = rosterPacket.getRosterItems();
                    if (itor.hasNext()) {
                        RosterPacket.Item item = itor.next();
                        String uname = item.getUser();

                        Log.e(LOG_TAG, "attempt to block " + uname
                                + " get failed!");
                    }
                }
            }
        }, true);
    }

    /**
     * Used to notify listeners of presence changes
     *
     * @param user the user (JID) whose presence changed
     * @param presence the presence of the specified user
     */
    private void fireRosterPresenceEvent(String user, Presence presence) {
        mRosterListenerImpl.presenceChanged(user, presence);
    }

    void notifyPresenceChanged() {
        mRosterListenerImpl.notifyPresenceChanged();
    }

    /*
     * The user has gone offline. Reset the status of the specified user and
     * pass it on to the roster listener.
     *
     * @param userStr the user whose status changed
     */
    private void removePresenceForUser(String userStr) {
        // A null presence is how the listener is told the user went offline.
        Presence presence = null;

        fireRosterPresenceEvent(userStr, presence);
    }

    /**
     * The extended fields (status, rejected, quick contact) are copied only while the extension is
     * supported. Otherwise the entry keeps what the constructor gives it.
     */
    private RosterEntry createRosterEntry(RosterPacket.Item item) {
        String user = item.getUser();
        String name = item.getName();
        ItemType type = item.getItemType();
        ItemStatus status = item.getItemStatus();

        RosterEntry rosterEntry = new RosterEntry(user, name, type, status,
                null);

        if (GoogleExtensions.getSupportExtendedContactAttribute()){
            rosterEntry.googleSetStatus(item.gExtensionGetStatus());
            rosterEntry.googleSetRejected(item.gExtensionGetRejected());
            rosterEntry.setQuickContact(item.isQuickContact());
        }

        return rosterEntry;
    }


    /**
     * Create a dummy RosterEntry object for remove from the DB.
     *
     * @param username The entry to be removed from the DB
     * @return A RosterEntry object
     */
    private RosterEntry createDeleteRosterEntry(String username) {
        return new RosterEntry(username, null, RosterPacket.ItemType.REMOVE,
                    RosterPacket.ItemStatus.UNSUBCRIPTION_PENDING, null);
    }

    /**
     * Dump a roster entry object to the log for easy debugging in development
     * when DEBUG_ROSTER_DETAILS is turned on.
     * 
     * @param item The {@link RosterPacket.Item} object to be inspected.
     */
    private void dumpRosterEntryDetail(RosterPacket.Item item) {
        StringBuilder buf = new StringBuilder("add:");
        
        buf.append(" user=");
        buf.append(item.getUser());

        String name = item.getName();
        if (name != null) {
            buf.append(", name=");
            buf.append(name);
        }
        
        buf.append(", subs_type=");
        buf.append(item.getItemType());

        buf.append(", subs_status=");
        buf.append(item.getItemStatus());

        Item.G_STATUS status = item.gExtensionGetStatus();
        if (status != RosterPacket.Item.G_STATUS.DEFAULT) {
            buf.append(", gr_t=");
            buf.append(status);
        }
            
        log(buf.toString());
    }

    /**
     * If a roster entry is a "Blocked" entry, remove any presence info of it.
     * 
     * @param entry the entry to check
     */
    private void handleBlockedEntry(RosterEntry entry) {
        if (entry.isBlocked()) {
            String user = entry.getUser();
            if (LogTag.sDebug) {
                log("remove presence for blocked contact = " + user);
            }
            removePresenceForUser(user);
        }
    }
    
    /**
     * Process a single RosterPacket.Item record.
     * 
     * @param item The record we want to process
     * @param entriesUpdated holding all the "addition" and "update" records
     * @param entriesDeleted holding all the "delete" record
     */
    private void processRosterEntry(RosterPacket.Item item,
            Collection<RosterEntry> entriesUpdated, 
            Collection<RosterEntry> entriesDeleted) {

        // Create the Entry object
        ItemType subsType = item.getItemType();
        RosterEntry rosterEntry = createRosterEntry(item);

        // A REMOVE item always lands in entriesDeleted, whichever update collection the caller
        // passes. Callers pass their added list here for users with no local row.
        if (ItemType.REMOVE.equals(subsType)) {
            if (LogTag.sVerbose) {
                log("delete rosterEntry for"
                        + rosterEntry.getUser()
                        + ","
                        + subsType);
            }
            entriesDeleted.add(rosterEntry);
        } else {
            if (LogTag.sVerbose) {
                log("add/update rosterEntry for "
                        + rosterEntry.getUser()
                        + ","
                        + subsType);
            }
            // Update both "add" and "update" to the entriesUpdated
            entriesUpdated.add(rosterEntry);
            // Runs after the entry is queued, so a contact pushed as blocked also has its presence
            // dropped. REMOVE entries never reach this check.
            handleBlockedEntry(rosterEntry);
        }
        
        // DEBUG ONLY:
        if (DEBUG_ROSTER_DETAILS) {
            dumpRosterEntryDetail(item);
        }
    }
    
    /**
     * Process the short version of the roster update (one that does not
     * contain the whole roster, only the items that have changed.)
     * 
     * @param rosterPacket the original rosterPacket
     * @param accountId the connection's account, the only one whose contacts are looked up
     * @param entriesAdded to hold the newly added entries
     * @param entriesUpdated to hold the updated entries
     * @param entriesDeleted to hold the deleted entries
     */
    private void processShortRosterUpdate(RosterPacket rosterPacket, long accountId,
            Collection<RosterEntry> entriesAdded,
            Collection<RosterEntry> entriesUpdated, 
            Collection<RosterEntry> entriesDeleted) {
      
        int size = rosterPacket.getRosterItemCount();
        if (LogTag.sDebug) {
            log("processShortRosterUpdate: size=" + size);
        }
        
        // The last argument is the account's id. For an empty packet the loop writes nothing
        // and the selection is the account alone.
        String[] args = new String[size + 1];
        args[size] = String.valueOf(accountId);
        
        ArrayList<RosterPacket.Item> items = rosterPacket.getRosterItemsList();
        HashMap<String, RosterPacket.Item> itemsMap = new HashMap<String, RosterPacket.Item>();        
        
        // Build the selectionArgs array, and also get all the items
        // in the RosterItem into a map for easy retrieval later.
        int i = 0;
        // For three items the selection becomes "username=? OR username=? OR username=?", and args
        // holds the three user names in packet order.
        StringBuilder selectionBuf = new StringBuilder();
        // Locks the packet's own list for this iteration and for each removal below.
        synchronized (items) {
            for(RosterPacket.Item item : items) {
                String username = item.getUser();
                args[i] = username;
                // If a user name appears twice, the map keeps the later item. Only that item is
                // removed below, so the earlier copy is processed as an addition.
                itemsMap.put(username, item);
                
                if (i > 0) {
                    selectionBuf.append(" OR ");
                }
                i++;
                
                selectionBuf.append("username")
                        .append("=?");
            }
        }

        // Create the final selection string, limited to the connection's account.
        String selection = (size > 0 ? "(" + selectionBuf + ") AND " : "") + "account=?";
                
        Cursor c = mResolver.query(Im.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_PROJECTION, selection, args, null);
        if (null != c) {
            try {
                while (c.moveToNext()) {
                    String username = c.getString(USERNAME_COLUMN_INDEX);
                    
                    // For each item in the cursor, do a lookup in the ItemMap
                    // and remove it from the items list if present. We
                    // invoke the processRosterEntry method. Entries that
                    // are found in the DB will be handled here.
                    RosterPacket.Item item = itemsMap.get(username);
                    // Found locally, so the item is taken out of the list and routed as an update.
                    // The final loop then sees only users with no local row.
                    if (item != null) {
                        synchronized (items) {
                            items.remove(item);
                        }
                        processRosterEntry(item, entriesUpdated, entriesDeleted);                        
                    }
                }
            } finally {
                c.close();
            }
        } else {
            // With no cursor nothing is removed, so every item is reported as added, or as deleted
            // for REMOVE items.
            logEmptyCursor("processShortRosterUpdate");
        }        

        synchronized (items) {
            for(RosterPacket.Item item : items) {
                processRosterEntry(item, entriesAdded, entriesDeleted);
            }
        }
    }

    private void processLongRosterUpdate(RosterPacket rosterPacket, long accountId,
            Collection<RosterEntry> entriesAdded,
            Collection<RosterEntry> entriesUpdated, 
            Collection<RosterEntry> entriesDeleted,
            boolean closeTo) {
        
        ArrayList<RosterPacket.Item> itemsList = rosterPacket.getRosterItemsList();
        int size = rosterPacket.getRosterItemCount();
        HashMap<String, RosterPacket.Item> itemsMap = new HashMap<String, RosterPacket.Item>(size);

        if (LogTag.sDebug) {
            log("processLongRosterUpdate: size=" + size);
        }
        synchronized (itemsList) {
            // Create a map from the RosterPacket.Item list.
            for(RosterPacket.Item item : itemsList) {
                itemsMap.put(item.getUser(), item);
            }
        }
        
        // Every local contact row of the account is read. The cost grows with the local roster
        // rather than with the packet.
        Cursor c = mResolver.query(Im.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_PROJECTION, "account=?", new String[] { String.valueOf(accountId) }, null);
        if (null != c) {
            try {
                // For each entry is the roster query result, try to find it in the 
                // the map holding the items in the RosterPacket.Item.
                while (c.moveToNext()) {

                    String uname = c.getString(USERNAME_COLUMN_INDEX);                    
                    RosterPacket.Item item = itemsMap.get(uname);
                    if (item == null) {
                        // Entry is not in the RosterPacket.Item, but is in our 
                        // local roster.
                        if (closeTo) {
                            //   If this is the full roster update, we can
                            //   remove the local entry unless it is a
                            //   temporary contact (type 2).
                            int entryType = c.getInt(CONTACT_TYPE_COLUMN_INDEX);
                            if (entryType != 2) {
                                entriesDeleted.add(createDeleteRosterEntry(uname));
                            }
                        } else {
                            //   If this is to handle a long incremental update,
                            //   we don't want to remove the local ones, since
                            //   they might not be found in this update.
                        }
                    } else {
                        // Remove any item that is both in the roster packet and
                        // our local roster. Later on, we will process the remaining
                        // entries in the RosterPacket.Item list, as adding new items
                        // to the roster.
                        synchronized (itemsList) {
                            itemsList.remove(item);
                        }
                        
                        processRosterEntry(item, entriesUpdated, entriesDeleted);
                    }
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("processLongRosterUpdate");
        }

        // What is left had no local row and is reported as added. A REMOVE item for such a user
        // still goes to the deleted list.
        synchronized (itemsList) {
            for(RosterPacket.Item item : itemsList) {
                processRosterEntry(item, entriesAdded, entriesDeleted);
            }
        }
    }
    
    /**
     * Null and empty collections are both skipped. setRosterFetched(true) runs before
     * notifyRosterChanged, so a listener woken by it already sees the roster as fetched. A full
     * roster that yields no changes at all still produces that one notification.
     */
    private void fireRosterChangedEvent(long providerId, long accountId,
            Collection added, Collection updated, Collection deleted) {

        boolean neitherAddedNorRemoved = true;
        if (added != null && !added.isEmpty()) {
            mRosterListenerImpl.entriesAdded(providerId, accountId, added);
            neitherAddedNorRemoved = false;
        }

        if (updated != null && !updated.isEmpty()) {
            mRosterListenerImpl.entriesUpdated(providerId, accountId, updated);
            neitherAddedNorRemoved = false;
        }

        if (deleted != null && !deleted.isEmpty()) {
            mRosterListenerImpl.entriesDeleted(providerId, accountId, deleted);
            neitherAddedNorRemoved = false;
        }

        // fire this only if we haven't already done so in
        // entriesAdded/entriesUpdated/entriesDeleted
        mRosterListenerImpl.setRosterFetched(true);
        if (neitherAddedNorRemoved) {
            mRosterListenerImpl.notifyRosterChanged();
        }
    }

    /**
     * Listens for all presence packets
     */
    private class PresencePacketListener implements PacketListener {
        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            String from = presence.getFrom();

            // Only AVAILABLE and UNAVAILABLE change stored presence. Other types, such as
            // subscription requests, are ignored by this listener.
            if (presence.getType() == Presence.Type.AVAILABLE) {
                fireRosterPresenceEvent(from, presence);
            } else if (presence.getType() == Presence.Type.UNAVAILABLE) {
                removePresenceForUser(from);
            }
        }
    }

    /**
     * Listens for all roster packets
     */
    private class RosterPacketListener implements PacketListener {
        public void processPacket(Packet packet) {
            RosterPacket rosterPacket = (RosterPacket) packet;
            
            ImAccountInfo accountInfo = ImAccountInfo.getAccountInfoForConnection(
                    mGTalkConnectionContext.getGTalkConnection());

            long accountId = accountInfo.accountId;

            boolean isResult = false;
            // Check and clear the pending roster request flag atomically.
            synchronized (this) {                
                // A roster RESULT, or any roster packet while a request is
                // pending for this account, is treated as the full roster.
                if ((rosterPacket.getType() == IQ.Type.RESULT) ||
                    isRosterRequestPendingForAccount(accountId)) {
                    setRosterRequestPendingForAccount(accountId, false);
                    isResult = true;
                }
            }
         
            String newEtag = rosterPacket.getEtag();
            
            Boolean notModified = rosterPacket.getNotModified();          
            // Returns before the etag write, so the stored etag stays as it was. The roster is
            // still marked fetched and listeners are notified, with no entry diff.
            if ((notModified != null) && notModified == true) {
                log("roster not modified");
                
                // we can now clear old presence info, and wait for new ones to
                // arrive
                mNeedToClearOldPresence = true;
                
                mRosterListenerImpl.setRosterFetched(true);
                
                mRosterListenerImpl.notifyRosterChanged();
                return;
            }

            Collection<RosterEntry> addedEntries = new ArrayList<RosterEntry>();
            Collection<RosterEntry> updatedEntries = new ArrayList<RosterEntry>();
            Collection<RosterEntry> deletedEntries = new ArrayList<RosterEntry>();                
            
            // Case 1:
            if (isResult) {
                // response to my request to get contacts from server
                processLongRosterUpdate(rosterPacket, accountId,
                    addedEntries, updatedEntries, deletedEntries, true);
                // Only a full roster schedules the presence reset; incremental pushes keep stored
                // presence.
                mNeedToClearOldPresence = true;
            }
            // Case 2:
            else if (rosterPacket.getRosterItemCount() < 50) {
                // Reached for pushes of 0 to 49 items, which are matched with one per-user query.
                // A push of 50 or more falls through to a scan of all local rows with deletion
                // turned off.
                processShortRosterUpdate(rosterPacket, accountId,
                    addedEntries, updatedEntries, deletedEntries);
            }
            // Case 3;
            else {
                // Not the whole roster, so closeTo false keeps local rows that this push omits.
                processLongRosterUpdate(rosterPacket, accountId,
                    addedEntries, updatedEntries, deletedEntries, false);
            }

            // Listeners are notified before the new etag is stored. The not-modified path above
            // never reaches the etag write.
            fireRosterChangedEvent(accountInfo.providerId, accountId,
                addedEntries, updatedEntries, deletedEntries);

            // finally, update etag
            DatabaseHelper.setRosterEtag(mResolver, accountId, newEtag);
        }
    }

    /**
     * Listens for all batch-presence packets
     */
    private class BatchPresencePacketListener implements PacketListener {
        public void processPacket(Packet packet) {
            // clear old presence info before applying new ones
            if (mNeedToClearOldPresence) {                
                // Wipes stored presence for this account before the first batch after a full or
                // not-modified roster reply is applied. Later batches are applied on top without
                // clearing.
                GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
                long accountId = ImAccountInfo.getAccountId(conn);
                String userId = conn.getUsername();
                
                RosterListenerImpl.clearStoredPresence(mResolver,
                        accountId, userId);
                mNeedToClearOldPresence = false;
            }

            BatchPresence batchPresence = (BatchPresence) packet;
            Collection<Presence> presences = batchPresence.getPresenceStanzaList();
            mRosterListenerImpl.presenceChanged(presences);
        }
    }

    private void log(String msg) {
        Log.d(LOG_TAG, "[RosterMgr] " + msg);
    }

    private void logEmptyCursor(String method) {
        // Called when the query returns null instead of a cursor.
        Log.e(LOG_TAG, "[RosterMgr] " + method + ": empty cursor, possibly low memory");
    }
}
