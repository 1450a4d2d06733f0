/*
 * Tracks presence subscription requests for an XMPP account. Requesters are stored as contacts
 * with subscribe-pending status through the content resolver, and each change refreshes the roster
 * and a status-bar notification. init must run first, because it stores the resolver and
 * connection context and builds the where clause that later queries reuse. initConnection then
 * registers one shared listener per connection, and both single and batch presence packets go
 * through processPresencePacket. Accepting, declining or receiving subscription presence updates
 * the contact table and sends the matching presence reply to the server.
 */
package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.provider.Im;
import android.util.Log;

import com.google.android.apps.gtalkservice.R;
import com.google.android.gtalkservice.service.GTalkService;
import com.google.android.gtalkservice.service.StatusBarNotifier;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This class manages GTalk subscription requests.
 */
public class SubscriptionManager {
    // The database of subscription requests (people who have requested a
    // subscription, and need subscription acceptance) is kept in
    // Im.Contacts.

    private static final String LOG_TAG = "GTalkService";

    /**
     * Columns requested when checking whether the requester already exists; only the row count is
     * read, so these columns do not change the result.
     */
    private static final String[] CONTACT_SUBSCRIPTION_PROJECTION = { "username",
        "subscriptionStatus", "subscriptionType", };


    /**
     * Built once on the first initConnection call together with both filters, then reused for
     * every later connection.
     */
    private PacketListener mSubscribeListener = null;
    private PacketFilter mPresenceFilter;
    private PacketFilter mBatchPresenceFilter;

    private ContentResolver mResolver = null;
    private GTalkConnectionContext mGTalkConnectionContext;

    private String mWhereClause;
    private String[] mSelectionArgs;

    /**
     * Must run before any request is handled, since receivedSubscriptionRequestFromContact reads
     * mResolver, mWhereClause and mSelectionArgs; the Handler argument is not stored.
     */
    void init(ContentResolver resolver, GTalkConnectionContext mc, Handler handler) {
        mResolver = resolver;
        mGTalkConnectionContext = mc;
        computeWhereClause();
    }

    void initConnection(XMPPConnection connection) {

        /**
         * BatchPresence support This is the generic packet listener that
         * transfers batch presence into individual ones and reuses the logic of
         * processing individual presence packets.
         */

        if (mSubscribeListener == null) {
            // Unwraps a batch so each contained stanza follows exactly the same path as a presence
            // that arrived alone.
            mSubscribeListener = new PacketListener() {
                public void processPacket(Packet packet) {
                    if (packet instanceof Presence) {
                        processPresencePacket((Presence) packet);

                    } else if (packet instanceof BatchPresence) {
                        BatchPresence batchPresence = (BatchPresence) packet;
                        // Stanzas are handled one at a time in list order, so for a batch holding
                        // SUBSCRIBE then UNSUBSCRIBE from the same user, the pending row is
                        // written and then deleted.
                        for (Presence p : batchPresence.getPresenceStanzaList()) {
                            processPresencePacket(p);
                        }
                    }
                }
            };

            // Filters match by packet class, which is why the listener still checks instanceof
            // before casting.
            mPresenceFilter = new PacketTypeFilter(Presence.class);
            mBatchPresenceFilter = new PacketTypeFilter(BatchPresence.class);
        }

        // Runs on every call, unlike the creation block above, so each new connection gets the
        // existing listener attached.
        connection.addPacketListener(mSubscribeListener, mPresenceFilter);
        connection.addPacketListener(mSubscribeListener, mBatchPresenceFilter);

    }

    /*
     * Selection for a contact: username=? AND provider=? AND account=?
     */

    private void computeWhereClause() {
        // Produces "username=? AND provider=? AND account=?"; the three placeholders line up with
        // indexes 0, 1 and 2 of mSelectionArgs.
        StringBuilder sb = new StringBuilder();

        sb.append("username");
        sb.append("=? AND ");

        sb.append("provider");
        sb.append("=? AND ");

        sb.append("account");
        sb.append("=?");
        mWhereClause = sb.toString();

        // Allocated once and overwritten in place by updateSelectionArgs before each query, so its
        // order must keep matching the placeholders.
        mSelectionArgs = new String[3];
    }

    /**
     * Ids become decimal strings because selection arguments are strings; for user "a@x",
     * providerId 3 and accountId 12 the array becomes {"a@x", "3", "12"}.
     */
    private void updateSelectionArgs(String user, long providerId, long accountId) {
        mSelectionArgs[0] = user;
        mSelectionArgs[1] = String.valueOf(providerId);
        mSelectionArgs[2] = String.valueOf(accountId);

    }

    /**
     * Either inserts a new contact or updates the existing one, so in both cases the row ends with
     * SUBSCRIBE_PENDING status. The roster refresh and notification follow every request,
     * including a repeated one.
     */
    void receivedSubscriptionRequestFromContact(String user, long providerId, long accountId) {
        boolean haveExist = false;
        Cursor c = null;

        if (LogTag.sDebug) {
            log("receivedSubscriptionRequestFromContact: " + user);
        }

        // Must precede the query, because the shared selection array still holds values from the
        // previous lookup.
        updateSelectionArgs(user, providerId, accountId);

        c = mResolver.query(Im.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_SUBSCRIPTION_PROJECTION, mWhereClause,
                mSelectionArgs, null);
        try {
            // Only whether a row exists matters; the finally block closes the cursor even if
            // getCount throws.
            haveExist = c.getCount() > 0;
        } finally {
            c.close();
        }

        if (!haveExist) {
            // add a new contact to db
            if (LogTag.sVerbose) {
                log("add " + user + ", provider=" + providerId + ", account="
                        + accountId + " to contacts db");
            }

            // Both branches pass the same arguments, so the only difference is whether
            // DatabaseHelper inserts a row or updates one.
            DatabaseHelper.addContact(mResolver, providerId, accountId, 0,
                    user, user, Im.Contacts.TYPE_NORMAL,
                    Im.Contacts.SUBSCRIPTION_STATUS_SUBSCRIBE_PENDING, 5);
        } else {
            // update the current contact's subscription-to-presence status
            DatabaseHelper.updateContact(mResolver, providerId, accountId, 0,
                    user, user, Im.Contacts.TYPE_NORMAL,
                    Im.Contacts.SUBSCRIPTION_STATUS_SUBSCRIBE_PENDING, 5);
        }

        // Refresh the roster and notify the user about the request
        notifyNewSubscriptionRequest(user, providerId, accountId);
    }

    /**
     * Shared by accept, decline and a remote UNSUBSCRIBE. It deletes the contact row, then
     * refreshes the roster and cancels the notification keyed by the same user string.
     */
    void removeSubscriptionRequestFromUser(String user, long providerId,
            long accountId) {
        DatabaseHelper.deleteContact(mResolver, providerId, accountId, user);
        notifySubscriptionRequestRemoved(user, providerId, accountId);
    }

    /**
     * The pending row is deleted first, then the roster manager creates the contact, then
     * SUBSCRIBED is sent. An IllegalStateException from sending is only logged, so the local
     * database changes remain even when the reply never reached the server.
     */
    public void acceptRequestForUser(long providerId, long accountId,
            String user, String nickName, String[] groups) {
        if (LogTag.sDebug) {
            log("accept subscription request from " + user + ", provider="
                    + providerId + ", account=" + accountId);
        }

        // update users in contact list
        removeSubscriptionRequestFromUser(user, providerId, accountId);
        mGTalkConnectionContext.getRosterManager().createContact(user, nickName,
                groups, false);

        // send packet back to server to notify this user
        Presence returnP = new Presence(Presence.Type.SUBSCRIBED);
        // Addressed to the user string as passed in, which for stored requests is the bare
        // address.
        returnP.setTo(user);

        try {
            mGTalkConnectionContext.getGTalkConnection().sendPacket(returnP);
        } catch (IllegalStateException ex) {
            Log.w("GTalkService", "acceptRequestForUser caught " + ex);
        }
    }

    /**
     * Same order as accepting, but no roster contact is created and the reply is UNSUBSCRIBED.
     */
    public void declineRequestForUser(long providerId, long accountId,
            String user) {

        if (LogTag.sDebug) {
            log("decline subscription request from " + user + ", provider="
                    + providerId + ", account=" + accountId);
        }
        removeSubscriptionRequestFromUser(user, providerId, accountId);

        // send packet back to server to notify this user
        Presence returnP = new Presence(Presence.Type.UNSUBSCRIBED);
        returnP.setTo(user);
        try {
            mGTalkConnectionContext.getGTalkConnection().sendPacket(returnP);
        } catch (IllegalStateException ex) {
            Log.w("GTalkService", "declineRequestForUser caught " + ex);
        }
    }

    /**
     * from is the bare address with the resource stripped and keys all database work, while
     * fullJid is used for logging and replies use the full sender address. Null packets and types
     * not matched below, such as AVAILABLE, produce no action.
     */
    private void processPresencePacket(Presence p) {

        if (p == null) {
            return;
        }
        Presence.Type type = p.getType();
        String fullJid = p.getFrom();
        String from = StringUtils.parseBareAddress(fullJid);
        GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();

        // Respond to various presence responses
        if (type == Presence.Type.SUBSCRIBE) { // request subscription
            if (LogTag.sVerbose) {
                log("got presence SUBSCRIBE from " + fullJid);
            }
            // Provider and account ids come from the current connection, so requests are recorded
            // against whichever account that connection belongs to.
            ImAccountInfo aInfo = ImAccountInfo.getAccountInfoForConnection(conn);
            receivedSubscriptionRequestFromContact(from, aInfo.providerId, aInfo.accountId);

        } else if (type == Presence.Type.UNSUBSCRIBE) { // unsubscribe
            if (LogTag.sVerbose) {
                log("got presence UNSUBSCRIBE from " + fullJid);
            }

            ImAccountInfo aInfo = ImAccountInfo.getAccountInfoForConnection(conn);
            removeSubscriptionRequestFromUser(from, aInfo.providerId, aInfo.accountId);
            // respond to this request
            Presence pr = new Presence(Presence.Type.UNSUBSCRIBED);
            // Replies go to the full sender address, unlike accept and decline, which use the
            // stored user string.
            pr.setTo(p.getFrom());
            try {
                conn.sendPacket(pr);
            } catch (IllegalStateException ex) {
                loge("ProcessPacketCallback: caught " + ex);
            }

        } else if (type == Presence.Type.SUBSCRIBED) { // subscribed
                                                                // response
            if (LogTag.sVerbose) {
                log("got presence SUBSCRIBED from " + fullJid);
            }
            // 1. respond with a subscribe to this person as well
            Presence sr = new Presence(Presence.Type.SUBSCRIBE);
            // Answering SUBSCRIBED with SUBSCRIBE asks the other party for presence in the reverse
            // direction.
            sr.setTo(p.getFrom());
            try {
                conn.sendPacket(sr);
            } catch (IllegalStateException ex) {
                loge("ProcessPacketCallback: caught " + ex);
            }

            // 2. Make sure we have a subscription to this person inside our
            // database
            // of contacts. i.e. if we subscribed to user X, but didn't have X
            // on
            // our contact list already, then we need to add X to that list.
            ImAccountInfo aInfo = ImAccountInfo
                    .getAccountInfoForConnection(conn);

            // Looked up by bare address and account only, without the provider id; only ids
            // greater than zero are treated as found.
            long fromContactId = DatabaseHelper.getIdForContact(mResolver, from,
                    aInfo.accountId);

            if (fromContactId > 0) {
                if (LogTag.sVerbose) {
                    log("fromContactId is " + fromContactId);
                }

                // No presence entry means the contact is treated as still pending. The
                // notification is removed using fullJid, the row is deleted using the bare
                // address, and the contact is recreated through the roster manager without
                // nickname or groups.
                if (!DatabaseHelper
                        .presenceHasUser(mResolver, fromContactId)) {
                    // the contact has no presence entry yet: drop the
                    // pending request and add the contact to the roster
                    if (LogTag.sVerbose) {
                        log("contact has a pending subscription");
                    }

                    StatusBarNotifier statusBarNotifier = mGTalkConnectionContext
                            .getService().getStatusBarNotifier();
                    statusBarNotifier
                            .removeSubscriptionNotificationFor(fullJid,
                                    aInfo.providerId);
                    DatabaseHelper.deleteContact(mResolver,
                            aInfo.providerId, aInfo.accountId, from);

                    mGTalkConnectionContext
                    .getRosterManager().createContact(from, null, null,
                            false);
                }
            }

        } else if (type == Presence.Type.UNSUBSCRIBED) { // unsubscribed

            if (LogTag.sVerbose) {
                log("got presence UNSUBSCRIBED from " + fullJid);
            }
            // they unsubcribe us, we unsubscribe too
            Presence uor = new Presence(Presence.Type.UNSUBSCRIBE);
            // Mirrors the UNSUBSCRIBE branch: being unsubscribed by the other side is answered
            // with an UNSUBSCRIBE of our own.
            uor.setTo(p.getFrom());
            try {
                conn.sendPacket(uor);
            } catch (IllegalStateException ex) {
                loge("ProcessPacketCallback: caught " + ex);
            }


        }
    }

    /**
     * The roster refresh happens before the status-bar notification, so the request is already in
     * the list when the notification appears.
     */
    private void notifyNewSubscriptionRequest(String user, long providerId, long accountId) {
        // Refresh the user interface
        mGTalkConnectionContext.getRosterHandler().notifyRosterChanged();

        // call StatusBarNotifier
        notifyInvitationViaStatusNotifier(user, providerId, accountId);
    }

    /**
     * Notify the StatusBarNotifier about the subscription request.
     *
     */
    public void notifyInvitationViaStatusNotifier(String friend, long providerId, long accountId) {
        if (LogTag.sVerbose) {
            log("notifyNewSubscriptionRequest (" + friend + ") call notifier");
        }
        // We can use the friend's user-id as the notification id, since we
        // cancel whenever the user does anything (accept or reject)
        GTalkService service = mGTalkConnectionContext.getService();
        Resources res = service.getResources();
        // The friend address is inserted into the localized notification text.
        String notificationText = res.getString(R.string.subscription_notify_text, friend);
        StatusBarNotifier statusBarNotifier = mGTalkConnectionContext.getService()
                                                .getStatusBarNotifier();
        // friend serves as the notification key, matching the user string that
        // notifySubscriptionRequestRemoved later passes when cancelling it.
        statusBarNotifier.notifySubscriptionRequest(friend, notificationText, providerId, accountId);
    }

    /**
     * Counterpart of notifyNewSubscriptionRequest: it refreshes the roster and cancels the
     * notification that was keyed by user and provider.
     */
    private void notifySubscriptionRequestRemoved(String user, long providerId, long accountId) {
        mGTalkConnectionContext.getRosterHandler().notifyRosterChanged();
        StatusBarNotifier notifier = mGTalkConnectionContext.getService()
                                        .getStatusBarNotifier();
        notifier.removeSubscriptionNotificationFor(user, providerId);
    }


    private void log(String msg) {
        // The prefix separates these messages from others logged under the shared tag.
        Log.d(LOG_TAG, "[SubsMgr] " + msg);
    }

    private void loge(String msg) {
        Log.e(LOG_TAG, "[SubsMgr] " + msg);
    }



}
