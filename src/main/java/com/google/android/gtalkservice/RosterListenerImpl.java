/*
 * Receives roster and presence events from the XMPP layer, turns each Smack roster entry or
 * presence into the IM provider's integer codes, writes them through the content resolver, and
 * then tells remote IRosterListener clients that something changed. Roster additions, updates and
 * deletions are written in bulk and announced at once. A single presence change is written only
 * when the stored row accepts it, and its announcement is delayed on the Handler so that a burst
 * of changes produces one callback. A batch of presences goes to a bulk URI and is announced at
 * once. init must run before listeners are added or removed, because it creates the listener list
 * and stores the resolver, connection context and handler.
 */
package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Im;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.util.StringUtils;

public class RosterListenerImpl implements RosterListener {

    private static final String TAG = "GTalkService";

    /**
     * When set to true, each bulk handler logs how many milliseconds passed from its start until
     * after it had notified listeners.
     */
    private static final boolean TRACK_PERF = false;

    /**
     * Created in init and guarded by synchronizing on the list itself. Entries are compared by
     * binder identity when added or removed through the public methods.
     */
    private ArrayList<IRosterListener> mRemoteRosterListeners;

    /**
     * Receives the listener list and one of the callables below. Each public notify method returns
     * whatever its call returns.
     */
    private RemoteListenerCallback<IRosterListener> mRosterListenerCallback =
            new RemoteListenerCallback<IRosterListener>();

    /**
     * When true, a listener that registers receives rosterChanged right away, so it does not wait
     * for the next roster event.
     */
    private boolean mRosterFetched;

    private ContentResolver mResolver;
    private GTalkConnectionContext mGTalkConnectionContext;
    /**
     * True from the moment schedulePresenceNotify posts its runnable until that runnable has run.
     * While it is true, further presence changes post nothing new.
     */
    private boolean mPresenceUpdateScheduled;
    private Handler mHandler;
    /**
     * A delay of 3000 ms, used for postDelayed.
     */
    private static final int PRESENCE_UPDATE_DELAY = 3 * 1000;

    /**
     * Each callable forwards one listener to the matching private notify method and always returns
     * true. A listener that fails is removed inside that method, not by the callable's result.
     */
    private RemoteListenerCallback.Callable<IRosterListener> mRosterListenerCallable =
            new RemoteListenerCallback.Callable<IRosterListener>() {
        public boolean call(IRosterListener listener) {
            notifyRosterChanged(listener);
            return true;
        }
    };

    private RemoteListenerCallback.Callable<IRosterListener> mPresenceListenerCallable =
        new RemoteListenerCallback.Callable<IRosterListener>() {
        public boolean call(IRosterListener listener) {
            notifyPresenceChanged(listener);
            return true;
        }
};

    private RemoteListenerCallback.Callable<IRosterListener> mSelfPresenceListenerCallable =
        new RemoteListenerCallback.Callable<IRosterListener>() {
        public boolean call(IRosterListener listener) {
            notifySelfPresenceChanged(listener);
            return true;
        }
    };

    /**
     * Must be called before addRemoteRosterListener or removeRemoteRosterListener, which
     * synchronize on the list created here. The handler is used only to post delayed presence
     * notifications.
     */
    public void init(ContentResolver resolver, GTalkConnectionContext mc,
            Handler handler) {
        mResolver = resolver;
        mGTalkConnectionContext = mc;
        mHandler = handler;

        mRemoteRosterListeners = new ArrayList<IRosterListener>();
    }

    public boolean isRosterFetched() {
        return mRosterFetched;
    }

    public void setRosterFetched(boolean fetched) {
        if (LogTag.sDebug) {
            log("setRosterFetched: " + fetched);
        }
        mRosterFetched = fetched;
    }

    /**
     * Adds the listener unless one with the same binder is already registered, so a second proxy
     * for the same remote object is ignored.
     */
    public void addRemoteRosterListener(IRosterListener listener) {
        IBinder b = listener.asBinder();

        synchronized(mRemoteRosterListeners) {
            for (IRosterListener rl : mRemoteRosterListeners) {
                if (rl.asBinder() == b) return;
            }
            mRemoteRosterListeners.add(listener);
        }

        // Runs outside the synchronized block, so the lock is not held during the remote call. It
        // fires only if the roster has already been marked as fetched.
        if (isRosterFetched()) notifyRosterChanged(listener);
    }

    /**
     * Removes the first listener whose binder matches and does nothing if none matches. The break
     * is required: removing from an ArrayList inside a for-each loop and then continuing would
     * throw ConcurrentModificationException.
     */
    public void removeRemoteRosterListener(IRosterListener listener) {
        IBinder b = listener.asBinder();
        synchronized(mRemoteRosterListeners) {
            for (IRosterListener rl : mRemoteRosterListeners) {
                if (rl.asBinder() == b) {
                    mRemoteRosterListeners.remove(rl);
                    break;
                }
            }
        }
    }

    public boolean notifyRosterChanged() {
        return mRosterListenerCallback.call(mRemoteRosterListeners,
                mRosterListenerCallable);
    }

    /**
     * A RemoteException drops this listener from the list, so later notifications skip it.
     */
    private void notifyRosterChanged(IRosterListener listener) {
        try {
            listener.rosterChanged();
        } catch (RemoteException ex) {
            Log.w(TAG, "[RosterListenerImpl] notifyRosterChanged caught " + ex + ", " +
                    "removing listener " + listener);
            removeRosterListener(listener);
        }
    }

    public boolean notifyPresenceChanged() {
        return mRosterListenerCallback.call(mRemoteRosterListeners,
                mPresenceListenerCallable);
    }

    private void notifyPresenceChanged(IRosterListener listener) {
        try {
            // Passes null, so listeners learn only that some presence changed, not which contact
            // changed.
            listener.presenceChanged(null);
        } catch (RemoteException ex) {
            Log.w(TAG, "notifyPresenceChanged caught " + ex + ", " +
                    "removing listener " + listener);
            removeRosterListener(listener);
        }
    }

    public boolean notifySelfPresenceChanged() {
        return mRosterListenerCallback.call(mRemoteRosterListeners,
                mSelfPresenceListenerCallable);
    }

    private void notifySelfPresenceChanged(IRosterListener listener) {
        try {
            if (LogTag.sDebug) {
                log("notifySelfPresenceChanged");
            }
            listener.selfPresenceChanged();
        } catch (RemoteException ex) {
            Log.w(TAG, "notifySelfPresenceChanged caught " + ex + ", " +
                    "removing listener " + listener);
            removeRosterListener(listener);
        }
    }

    /**
     * Uses ArrayList.remove(Object), which compares with equals rather than by binder. It is a
     * no-op when the listener is absent.
     */
    private void removeRosterListener(IRosterListener l) {
        synchronized(mRemoteRosterListeners) {
            mRemoteRosterListeners.remove(l);
        }
    }

    /**
     * Coalesces presence notifications. The first call posts one runnable, and calls made while it
     * is pending are absorbed. Example: changes at 0 s, 1 s and 2.5 s yield one
     * notifyPresenceChanged at 3 s. A change at 3.2 s then schedules another one for 6.2 s.
     */
    private void schedulePresenceNotify() {
        if (!mPresenceUpdateScheduled) {
            if (LogTag.sVerbose) {
                log("schedulePresenceNotify: in "
                        + PRESENCE_UPDATE_DELAY + " ms");
            }

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    notifyPresenceChanged();
                    // The flag is cleared only after notifying, which lets the next change
                    // schedule a new runnable.
                    mPresenceUpdateScheduled = false;
                }
            }, PRESENCE_UPDATE_DELAY);

            mPresenceUpdateScheduled = true;
        }
    }

    /**
     * Builds seven parallel string lists, one element per entry in iteration order, so index i in
     * every list describes the same contact. The lists are passed in one bulk insert, followed by
     * a single roster notification.
     */
    public void entriesAdded(long providerId, long accountId,
            Collection<RosterEntry> rosterEntries) {
        int entryCount = rosterEntries.size();
        if (LogTag.sDebug) {
            log("add roster for " + entryCount + " contacts, " +
                "providerId=" + providerId + ", accountId=" + accountId);
        }

        long start = System.currentTimeMillis();

        ArrayList<String> users = new ArrayList<String>();
        ArrayList<String> nicknames = new ArrayList<String>();
        ArrayList<String> typeArray = new ArrayList<String>();
        ArrayList<String> subscriptionStatusArray = new ArrayList<String>();
        ArrayList<String> subscriptionTypeArray = new ArrayList<String>();
        ArrayList<String> quickContactAttrArray = new ArrayList<String>();
        ArrayList<String> rejectedArray = new ArrayList<String>();

        for (RosterEntry entry : rosterEntries) {
            String user = entry.getUser();

            //  Try to read the nickname from the subscription.
            String nickname = entry.getName();

            // TextUtils.isEmpty is true for both null and "", so either case falls back to a name
            // derived from the address.
            if (TextUtils.isEmpty(nickname)) {
                // Nickname wasn't set so extract the name from the email
                // address.
                nickname = StringUtils.parseAbbrevAddress(user);
            }

            int contactType;

            // The flags are checked in order: blocked, then hidden, then pinned. An entry that is
            // both blocked and pinned is stored as blocked.
            if (entry.isBlocked()) {
                contactType = Im.Contacts.TYPE_BLOCKED;
            } else if (entry.isHidden()) {
                contactType = Im.Contacts.TYPE_HIDDEN;
            } else if (entry.isPinned()) {
                contactType = Im.Contacts.TYPE_PINNED;
            } else {
                contactType = Im.Contacts.TYPE_NORMAL;
            }

            int subscriptionStatus;
            ItemStatus smackStatus = entry.getStatus();

            // Any other status, including null, maps to SUBSCRIPTION_STATUS_NONE.
            if (smackStatus == ItemStatus.SUBSCRIPTION_PENDING) {
                subscriptionStatus = Im.Contacts.SUBSCRIPTION_STATUS_SUBSCRIBE_PENDING;
            } else if (smackStatus == ItemStatus.UNSUBCRIPTION_PENDING) {
                subscriptionStatus = Im.Contacts.SUBSCRIPTION_STATUS_UNSUBSCRIBE_PENDING;
            } else {
                subscriptionStatus = Im.Contacts.SUBSCRIPTION_STATUS_NONE;
            }

            int subscriptionType;
            ItemType smackType = entry.getType();

            // A null type, or any type not listed here, maps to SUBSCRIPTION_TYPE_NONE.
            if (smackType == ItemType.TO) {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_TO;
            } else if (smackType == ItemType.FROM) {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_FROM;
            } else if (smackType == ItemType.BOTH) {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_BOTH;
            } else if (smackType == ItemType.REMOVE) {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_REMOVE;
            } else {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_NONE;
            }

            users.add(user);
            nicknames.add(nickname);
            // The integer codes are stored as decimal strings because every bulk list is an
            // ArrayList<String>.
            typeArray.add(String.valueOf(contactType));
            subscriptionStatusArray.add(String.valueOf(subscriptionStatus));
            subscriptionTypeArray.add(String.valueOf(subscriptionType));

            boolean isQuickContact = entry.isQuickContact();
            boolean isRejected = entry.googleGetRejected();

            // Booleans travel as "1" or "0".
            quickContactAttrArray.add(String.valueOf(isQuickContact ? 1 : 0));
            rejectedArray.add(String.valueOf(isRejected ? 1 : 0));
        }

        DatabaseHelper.addBulkContacts(mResolver, Im.Contacts.BULK_CONTENT_URI,
                providerId, accountId, 0,
                users, nicknames, typeArray, subscriptionStatusArray,
                subscriptionTypeArray, quickContactAttrArray, rejectedArray);

        notifyRosterChanged();

        if (TRACK_PERF) {
            long listenerTime = System.currentTimeMillis() - start;
            log("entriesAdded: " + entryCount
                    + ", listenerTime = " + listenerTime);
        }
    }

    /**
     * Uses the same entry mapping as entriesAdded but calls updateBulkContacts. A change to the
     * mapping must be made in both loops, or added and updated rows will disagree.
     */
    public void entriesUpdated(long providerId, long accountId,
            Collection<RosterEntry> rosterEntries) {
        int entryCount = rosterEntries.size();

        if (LogTag.sDebug) {
            log("update roster: " + entryCount
                    + ", providerId=" + providerId
                    + ", accountId=" + accountId);
        }

        long start = System.currentTimeMillis();
        ArrayList<String> users = new ArrayList<String>();
        ArrayList<String> nicknames = new ArrayList<String>();
        ArrayList<String> typeArray = new ArrayList<String>();
        ArrayList<String> subscriptionStatusArray = new ArrayList<String>();
        ArrayList<String> subscriptionTypeArray = new ArrayList<String>();
        ArrayList<String> quickContactAttrArray = new ArrayList<String>();
        ArrayList<String> rejectedArray = new ArrayList<String>();

        for (RosterEntry entry : rosterEntries) {
            String user = entry.getUser();

            //  Try to read the nickname from the subscription.
            String nickname = entry.getName();

            if (TextUtils.isEmpty(nickname)) {
                // Nickname wasn't set so extract the name from the email
                // address.
                nickname = StringUtils.parseAbbrevAddress(user);
            }

            int contactType;

            if (entry.isBlocked()) {
                contactType = Im.Contacts.TYPE_BLOCKED;
            } else if (entry.isHidden()) {
                contactType = Im.Contacts.TYPE_HIDDEN;
            } else if (entry.isPinned()) {
                contactType = Im.Contacts.TYPE_PINNED;
            } else {
                contactType = Im.Contacts.TYPE_NORMAL;
            }

            int subscriptionStatus;
            ItemStatus smackStatus = entry.getStatus();

            if (smackStatus == ItemStatus.SUBSCRIPTION_PENDING) {
                subscriptionStatus = Im.Contacts.SUBSCRIPTION_STATUS_SUBSCRIBE_PENDING;
            } else if (smackStatus == ItemStatus.UNSUBCRIPTION_PENDING) {
                subscriptionStatus = Im.Contacts.SUBSCRIPTION_STATUS_UNSUBSCRIBE_PENDING;
            } else {
                subscriptionStatus = Im.Contacts.SUBSCRIPTION_STATUS_NONE;
            }

            int subscriptionType;
            ItemType smackType = entry.getType();

            if (smackType == ItemType.TO) {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_TO;
            } else if (smackType == ItemType.FROM) {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_FROM;
            } else if (smackType == ItemType.BOTH) {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_BOTH;
            } else if (smackType == ItemType.REMOVE) {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_REMOVE;
            } else {
                subscriptionType = Im.Contacts.SUBSCRIPTION_TYPE_NONE;
            }

            users.add(user);
            nicknames.add(nickname);
            typeArray.add(String.valueOf(contactType));
            subscriptionStatusArray.add(String.valueOf(subscriptionStatus));
            subscriptionTypeArray.add(String.valueOf(subscriptionType));

            boolean isQuickContact = entry.isQuickContact();
            boolean isRejected = entry.googleGetRejected();

            quickContactAttrArray.add(String.valueOf(isQuickContact ? 1 : 0));
            rejectedArray.add(String.valueOf(isRejected ? 1 : 0));
        }

        DatabaseHelper.updateBulkContacts(mResolver, Im.Contacts.BULK_CONTENT_URI,
                providerId, accountId, 0,
                users, nicknames, typeArray, subscriptionStatusArray,
                subscriptionTypeArray, quickContactAttrArray, rejectedArray);

        notifyRosterChanged();

        if (TRACK_PERF) {
            long listenerTime = System.currentTimeMillis() - start;
            log("entriesUpdated: " + entryCount
                + ", listenerTime = " + listenerTime);
        }
    }

    /**
     * Hands the entries and the account id straight to DatabaseHelper, then notifies listeners
     * whatever the deletion did.
     */
    public void entriesDeleted(long providerId, long accountId,
            Collection<RosterEntry> rosterEntries) {
        DatabaseHelper.deleteContacts(mResolver,
                accountId, rosterEntries);
        notifyRosterChanged();
    }

    /**
     * UNAVAILABLE wins over any mode. Example: type UNAVAILABLE with mode CHAT gives OFFLINE. The
     * Smack AWAY mode maps to IDLE and EXTENDED_AWAY maps to AWAY. A null or unlisted mode also
     * gives IDLE.
     */
    private int translatePresenceStatus(Presence presence) {
        Presence.Mode mode = presence.getMode();
        Presence.Type type = presence.getType();
        int status;

        if (type == Presence.Type.UNAVAILABLE) {
            status = Im.Presence.OFFLINE;

        } else if ((mode == Presence.Mode.AVAILABLE) || (mode == Presence.Mode.CHAT)) {
            status = Im.Presence.AVAILABLE;

        } else if (mode == Presence.Mode.AWAY) {
            status = Im.Presence.IDLE;

        } else if (mode == Presence.Mode.EXTENDED_AWAY) {
            status = Im.Presence.AWAY;

        } else if (mode == Presence.Mode.DO_NOT_DISTURB) {
            status = Im.Presence.DO_NOT_DISTURB;

        } else {
            status = Im.Presence.IDLE;
        }

        return status;
    }

    /**
     * A null client type, or any type other than ANDROID or MOBILE, gives CLIENT_TYPE_DEFAULT.
     */
    private int translateClientType(Presence.ClientType clientType) {
        int ret = Im.Presence.CLIENT_TYPE_DEFAULT;

        if (clientType != null) {
            if (clientType == Presence.ClientType.ANDROID) {
                ret = Im.Presence.CLIENT_TYPE_ANDROID;
            } else if (clientType == Presence.ClientType.MOBILE) {
                ret = Im.Presence.CLIENT_TYPE_MOBILE;
            }
        }

        return ret;
    }

    /**
     * Splits the jid into a bare address and a resource. A null presence is stored as OFFLINE with
     * priority 0, the default client type and null status text.
     */
    public void presenceChanged(String jid, Presence presence) {
        String from = StringUtils.parseBareAddress(jid);
        String fromResource = StringUtils.parseResource(jid);
        int priority = 0;
        int clientType = Im.Presence.CLIENT_TYPE_DEFAULT;
        int status;
        String statusText = null;

        if (presence == null) {
            // a missing presence is treated as offline
            status = Im.Presence.OFFLINE;
        } else {
            status = translatePresenceStatus(presence);
            clientType = translateClientType(presence.getClientType());
            statusText = presence.getStatus();

            priority = presence.getPriority();
        }

        // The account is looked up again on every call from the current connection.
        ImAccountInfo accountInfo = ImAccountInfo.getAccountInfoForConnection(
                mGTalkConnectionContext.getGTalkConnection());

        final boolean isGroupChat = XmppUtils.isGroupChat(from);

        // do not do presence update for group chat
        if (!isGroupChat && updatePresenceInDb(accountInfo.accountId,
                from, priority, fromResource, status, statusText, clientType)) {
            if (LogTag.sDebugPresence) {
                logp("presence update (" + jid
                        + ", priority=" + priority
                        + ", mode=" + status
                        + ", clientType=" + clientType);
            }

            ContactPresence.updateContactPresence(mResolver, accountInfo.accountId,
                from, status, statusText);

            schedulePresenceNotify();

        } else {
            if (LogTag.sDebugPresence) {
                logp("---IGNORE--- presence update (" + jid
                        + ", priority=" + priority
                        + ", mode=" + status
                        + ", status=" + statusText + ")");
            }
        }
    }

    /**
     * An empty batch returns before any database write or notification.
     */
    public void presenceChanged(Collection<Presence> entries) {
        int entryCount = entries.size();
        if (LogTag.sDebug) {
            log("presenceChanged(batch): " + entryCount);
        }

        if (entryCount == 0) {
            return;
        }

        long start = System.currentTimeMillis();

        ArrayList<String> fromArray = new ArrayList<String>();
        ArrayList<String> priorityArray = new ArrayList<String>();
        ArrayList<String> resourceArray = new ArrayList<String>();
        ArrayList<String> modeArray = new ArrayList<String>();
        ArrayList<String> statusArray = new ArrayList<String>();
        ArrayList<String> clientTypeArray = new ArrayList<String>();
        // Sized to the entry count and filled in step with the string lists through the counter i.
        ContentValues[] contactPresenceArray = new ContentValues[entryCount];
        int i = 0;
        long accountId = 0;
        ImAccountInfo accountInfo = null;

        for (Presence p : entries) {
            String fullFrom = p.getFrom();

            String from = StringUtils.parseBareAddress(fullFrom);

            String fromResource = StringUtils.parseResource(fullFrom);
            String statusText = p.getStatus();
            int status = translatePresenceStatus(p);
            int clientType = translateClientType(p.getClientType());

            // The account is looked up once, on the first entry, and reused for the rest of the
            // batch. It is set before the first element of contactPresenceArray is built, so that
            // element carries the real account id.
            if (accountInfo == null) {
                accountInfo = ImAccountInfo.getAccountInfoForConnection(
                        mGTalkConnectionContext.getGTalkConnection());

                accountId = accountInfo.accountId;
            }

            fromArray.add(from);
            priorityArray.add(String.valueOf(p.getPriority()));
            resourceArray.add(fromResource);
            modeArray.add(String.valueOf(status));
            statusArray.add(statusText);
            clientTypeArray.add(String.valueOf(clientType));

            contactPresenceArray[i++] =
                    ContactPresence.buildContactPresenceValues(accountId, from, status, statusText);
        }

        // This method itself neither filters group chat addresses nor compares priorities. It
        // hands over every entry and notifies at once instead of through schedulePresenceNotify.
        bulkUpdatePresenceInDb(accountId, fromArray, priorityArray,
                resourceArray, modeArray, statusArray, clientTypeArray);

        ContactPresence.bulkUpdateContactPresences(mResolver,
                contactPresenceArray);

        notifyPresenceChanged();

        if (TRACK_PERF) {
            long listenerTime = System.currentTimeMillis() - start;
            log("presenceChanged: " + entryCount
                + ", listenerTime = " + listenerTime);
        }

    }

    /**
     * Writes one contact's presence row and returns true only if at least one row changed. A row
     * matches when its contact belongs to the account with the bare address as username, and
     * then one of these holds: the new priority is at least the stored one and mode or status
     * differ, no priority is stored yet, or the update comes from the stored resource. Example:
     * stored priority 5 from resource "a"; an update at priority 3 from "b" matches nothing and is
     * ignored, while priority 3 from "a" overwrites it.
     */
    private boolean updatePresenceInDb(long accountId, String contact,
            int priority, String fromResource, int mode, String status,
            int clientType) {
        StringBuilder buf = new StringBuilder();

        // only update when the new presence has at least the stored priority
        // and differs from it, or nothing is stored yet, or it's the same resource
        buf.append("contact_id").append(" in (select ");
        buf.append("_id").append(" from ");
        buf.append("contacts").append(" where ");
        buf.append("account").append("=? AND ");
        // The bare address is compared as exact text, so % and _ in it are no wildcards.
        buf.append("username").append("=?) AND (");

        buf.append("(").append("priority").append("<=? AND (");
        buf.append("mode").append("!=? OR ");
        buf.append("status").append("!=?)) OR ");

        buf.append("priority").append(" is NULL OR ");
        buf.append("jid_resource").append("=?)");

        String selection = buf.toString();

        // Replaces a null status with "", so the selection argument and the stored value are both
        // the empty string.
        if (status == null) {
            status = "";
        }

        // The order must match the six placeholders: account, username, priority, mode, status,
        // then resource. Example: account 7, "a@x", priority 3, mode 2, "", resource "r".
        String[] selectionArgs =
            new String[] { String.valueOf(accountId), contact, String.valueOf(priority),
                           String.valueOf(mode), status, fromResource };

        if (LogTag.sVerbose) {
            logp("updatePresenceInDb: selection => " + selection);
            logp("    selectionArgs (" + selectionArgs[0] + ", " + selectionArgs[1]
                 + ", " + selectionArgs[2] + ", " + selectionArgs[3] + ", "
                 + selectionArgs[4] + ", " + selectionArgs[5] + ")");
        }

        ContentValues values = new ContentValues();

        values.put("jid_resource", fromResource);
        values.put("mode", mode);
        values.put("priority", priority);
        values.put("status", status);
        values.put("client_type", clientType);

        // ContentResolver.update returns the number of rows written. Zero means the update was
        // ignored, and the caller then skips the contact update and the notification.
        return mResolver.update(Im.Presence.CONTENT_URI, values,
                selection, selectionArgs) > 0;
    }

    /**
     * Sends the whole batch as one ContentValues. The account is a single long, and each other key
     * holds a list in which index i describes one presence, so all six lists must have the same
     * length and order.
     */
    private void bulkUpdatePresenceInDb(long accountId,
                                        ArrayList<String> from,
                                        ArrayList<String> priority,
                                        ArrayList<String> fromResource,
                                        ArrayList<String> mode,
                                        ArrayList<String> status,
                                        ArrayList<String> clientType) {
        // The bulk_presence path is built from a fixed authority rather than taken from an Im
        // constant.
        Uri uri = Uri.parse("content://com.google.android.providers.talk"
                            + "/bulk_presence");

        ContentValues values = new ContentValues();

        values.put("account", accountId);
        values.putStringArrayList("username", from);
        values.putStringArrayList("priority", priority);
        values.putStringArrayList("jid_resource", fromResource);
        values.putStringArrayList("mode", mode);
        values.putStringArrayList("status", status);
        values.putStringArrayList("client_type", clientType);

        // Passes no selection, so the bulk URI alone decides which rows change.
        mResolver.update(uri, values, null, null);
    }

    /**
     * First inserts empty values at the seed presence URI with the account id appended, then
     * removes the contact presence rows for that account and contact.
     */
    public static void clearStoredPresence(ContentResolver contentResolver, long accountId,
            String contact) {
        if (LogTag.sDebugPresence) {
            log("clearStoredPresence for account=" + accountId + ", username=" + contact);
        }
        Uri presenceByAccount =
                             ContentUris.withAppendedId(Im.Presence.SEED_PRESENCE_BY_ACCOUNT_CONTENT_URI, accountId);
        contentResolver.insert(presenceByAccount, new ContentValues());
        ContactPresence.removeAllContactsPresence(contentResolver, accountId, contact);
    }

    /**
     * log writes under the plain tag.
     */
    private static void log(String msg) {
        Log.d(TAG, "[RosterListenerImpl] " + msg);
    }

    /**
     * logp appends "/p" to the tag, so presence logs can be filtered apart from the others.
     */
    private static void logp(String msg) {
        Log.d(TAG + "/p", "[RosterListenerImpl] " + msg);
    }
}
