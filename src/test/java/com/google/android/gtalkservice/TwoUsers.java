package com.google.android.gtalkservice;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Im;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.util.StringUtils;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

/**
 * The two accounts of stubs/accounts.properties signed in by the same service, as the IM app
 * does: alice on the primary connection, bob on one it asks for (createGTalkConnection).
 */
abstract class TwoUsers {
    static final String ALICE = "alice@localhost", BOB = "bob@localhost";

    @Rule
    public final Device device = new Device();

    IGTalkService gtalk;
    IImSession alice, bob;
    /** The chat listeners of alice's and bob's sessions (added by signInAsContacts). */
    final Events aliceEvents = new Events(), bobEvents = new Events();

    /** A roster listener that counts its calls. */
    static class Listener extends IRosterListener.Stub {
        final AtomicInteger roster = new AtomicInteger(), presence = new AtomicInteger();

        public void rosterChanged() {
            roster.incrementAndGet();
        }

        public void presenceChanged(String contact) {
            presence.incrementAndGet();
        }

        public void selfPresenceChanged() {
        }
    }

    /** A chat listener that records its calls, with bare addresses. */
    static class Events extends IChatListener.Stub {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void newMessageReceived(String from, String body) {
            calls.add("new " + StringUtils.parseBareAddress(from) + " " + body);
        }

        public void chatRead(String from) {
            calls.add("read " + from);
        }

        public void chatClosed(String from) {
            calls.add("closed " + from);
        }

        public void convertedToGroupChat(String oldJid, String room, long groupId) {
            calls.add("converted " + oldJid + " " + room);
        }

        public void participantJoined(String room, String nickname) {
            calls.add("joined " + room + " " + nickname);
        }

        public void participantLeft(String room, String nickname) {
            calls.add("left " + room + " " + nickname);
        }

        boolean has(String call) {
            return calls.contains(call);
        }
    }

    /** Binds and signs alice in, to stay signed in; bob too unless aliceOnly. */
    void signIn(boolean aliceOnly) throws Exception {
        gtalk = device.gtalk();
        alice = gtalk.getDefaultConnection().getDefaultImSession();
        alice.login(ALICE, null, true);
        online(alice);
        if (!aliceOnly) {
            signInBob();
        }
    }

    /** Signs bob in, to stay signed in, on the connection that the service makes for him. */
    void signInBob() throws Exception {
        bob = gtalk.createGTalkConnection(BOB).getDefaultImSession();
        bob.login(BOB, null, true);
        online(bob);
    }

    /**
     * Signs both in, each with the other in the roster (added, not subscribed), as for chats,
     * with the chat listeners aliceEvents and bobEvents on their sessions.
     */
    void signInAsContacts() throws Exception {
        signIn(false);
        alice.editContact(BOB, null, null);
        bob.editContact(ALICE, null, null);
        assertTrue(device.await(() -> contact(alice, BOB, "_id") != null
                && contact(bob, ALICE, "_id") != null, 5000));
        alice.addRemoteChatListener(aliceEvents);
        bob.addRemoteChatListener(bobEvents);
    }

    /** Binds again, to a restarted service, which signs alice in by itself. */
    void bind() throws Exception {
        gtalk = device.gtalk();
        alice = gtalk.getDefaultConnection().getDefaultImSession();
        online(alice);
    }

    /** Waits until the session is online with its roster fetched, as a client app sees it. */
    void online(IImSession session) throws Exception {
        assertTrue(device.await(() -> session.getConnectionState().isOnline(), 10000));
        Listener listener = new Listener();
        session.addRemoteRosterListener(listener);
        assertTrue(device.await(() -> listener.roster.get() > 0, 5000));
        session.removeRemoteRosterListener(listener);
    }

    /** The requester adds the approver, who approves: the requester then sees the approver. */
    void subscribe(IImSession requester, String approver, IImSession approving, String user)
            throws Exception {
        requester.addContact(approver, null, null);
        assertTrue(device.await(() -> "1 5".equals(contact(approving, user, "subscriptionStatus",
                "subscriptionType")), 5000));
        approving.approveSubscriptionRequest(user, null, null);
        assertTrue(device.await(() -> "5".equals(presence(requester, approver, "mode")), 5000));
    }

    /** The given columns of the session's contact row for the user, joined by spaces. */
    String contact(IImSession session, String user, String... columns) throws Exception {
        return row(Im.Contacts.CONTENT_URI, String.join(",", columns), "account=? AND username=?",
                String.valueOf(session.getAccountId()), user);
    }

    /** The given columns of the session's presence row for the user. */
    String presence(IImSession session, String user, String... columns) throws Exception {
        return row(Im.Presence.CONTENT_URI, String.join(",", columns), "contact_id IN (SELECT _id"
                + " FROM contacts WHERE account=? AND username=?)",
                String.valueOf(session.getAccountId()), user);
    }

    /** The first of rows(), or null without a row. */
    static String row(Uri uri, String columns, String where, String... args) {
        List<String> rows = rows(uri, columns, where, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows of a query, each as its columns' values joined by spaces, in _id order. */
    static List<String> rows(Uri uri, String columns, String where, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                columns.split(","), where, args, "_id");
        List<String> rows = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                String[] values = new String[c.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = c.getString(i);
                }
                rows.add(String.join(" ", values));
            }
        } finally {
            c.close();
        }
        return rows;
    }
}
