/*
 * Drives the service the way clients and the host do, through the Device rule: each test begins
 * with the server up and the service created and started, binds for IGTalkService, then checks
 * sign-in, IM session login and logout, restarts, unbinding, settings changes and diagnostics.
 * Results are read from three places: the recorded connection broadcasts, rows of the Im account
 * table, and presences seen by a second XMPP client of the same user (watch and next). Work the
 * service posts to the main looper runs only inside device.await or device.advance, so every check
 * that depends on asynchronous work goes through await with a real-time limit.
 */
package com.google.android.gtalkservice.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.Im;

import com.google.android.apps.gtalkservice.Manifest;
import com.google.android.datamessaging.IDataMessagingService;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkConnectionListener;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IImSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.Settings;

/**
 * The service's jobs as a client app or the host runs them: start and bind, the automatic
 * sign-in, connections on request, IM session sign-in and sign-out, sign-out, diagnostics.
 */
@RunWith(RobolectricTestRunner.class)
public class GTalkServiceJobsTest {
    /**
     * The primary account: the automatic sign-in connects it with no client call, and its
     * CONNECTED broadcast carries this name.
     */
    private static final String ALICE = "alice@localhost";
    private static final String BOB = "bob@localhost";

    /**
     * JUnit makes a new test instance per test, so each test gets a new Device whose before()
     * starts a server and the service and whose after() stops them, with an empty broadcast
     * record.
     */
    @Rule
    public final Device device = new Device();

    /**
     * The same application the Device sets up, so queries through its content resolver reach the
     * Im and Gservices providers the Device registered.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Another client of the user, signed in at the server and available, so that the server
     * sends it the presence of the user's other connections; the presences it gets are queued.
     */
    private static LinkedBlockingQueue<Presence> watch(Device device, String user)
            throws Exception {
        // Filled on the connection's reader thread and drained by next() on the test thread, so it
        // must be a thread-safe blocking queue.
        final LinkedBlockingQueue<Presence> seen = new LinkedBlockingQueue<Presence>();
        XMPPConnection other = device.connect(user, "watcher");
        other.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                // The PacketTypeFilter passes only Presence packets, so this cast always holds.
                seen.add((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));
        other.sendPacket(new Presence(Presence.Type.AVAILABLE));
        // The server answers in order: with the roster's answer, the presence has been handled.
        RosterPacket roster = new RosterPacket();
        // The collector is registered before the request is sent, so the reply cannot arrive
        // unseen.
        PacketCollector answer =
                other.createPacketCollector(new PacketIDFilter(roster.getPacketID()));
        other.sendPacket(roster);
        // Fails the test if the roster reply does not come within 5 s.
        assertNotNull(answer.nextResult(5000));
        // Unregisters the collector so it stops gathering packets with that ID.
        answer.cancel();
        return seen;
    }

    /** The next presence the watcher gets from the service's connection (full JID). */
    private static Presence next(LinkedBlockingQueue<Presence> seen, String jid) throws Exception {
        // Each poll waits up to 5 s. Presences from other JIDs are dropped, and an earlier
        // unconsumed presence from jid is returned before later ones. The loop ends once a poll
        // times out with nothing queued.
        for (Presence p; (p = seen.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (jid.equals(p.getFrom())) {
                return p;
            }
        }
        throw new AssertionError("no presence from " + jid);
    }

    /** Waits for the automatic sign-in of the primary account (GTALK_CONNECTED). */
    private static void signedIn(Device device) {
        // await runs the host so the service's CONNECTED broadcast is delivered and recorded; the
        // test fails after 10 s of real time.
        assertTrue(device.await(() -> !device.broadcasts(Device.CONNECTED).isEmpty(), 10000));
    }

    /** Waits for the automatic sign-in, then signs the IM session in as the IM app does. */
    private static IImSession online(Device device, IGTalkService gtalk) throws Exception {
        signedIn(device);
        IImSession session = gtalk.getDefaultConnection().getDefaultImSession();
        // The true flag keeps the session signed in across a service restart, as
        // imSessionSignsOutAndInAndStaysSignedInAcrossARestart shows; with false the restart
        // leaves it offline.
        session.login(ALICE, null, true);
        assertTrue(device.await(() -> session.getConnectionState().isOnline(), 10000));
        return session;
    }

    private int count(String action) {
        // Counts broadcasts recorded since the Device started; tests wait for the Nth CONNECTED or
        // DISCONNECTED with it, counting the initial sign-in too.
        return device.broadcasts(action).size();
    }

    /**
     * Returns the requested columns of the account row with this _id as strings, in the order
     * asked; fails the test when no row matches.
     */
    private String[] accountRow(long accountId, String... columns) {
        try (Cursor c = app.getContentResolver().query(Im.Account.CONTENT_URI, columns, "_id=?",
                new String[] { String.valueOf(accountId) }, null)) {
            assertTrue(c.moveToFirst());
            String[] row = new String[columns.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            return row;
        }
    }

    @Test
    public void bindingByActionGivesItsBinderAndBootStartsTheService() throws Exception {
        assertEquals(IGTalkService.class.getName(),
                device.bind(Device.GTALK_SERVICE).getInterfaceDescriptor());
        assertEquals(IDataMessagingService.class.getName(),
                device.bind(Device.DATA_MESSAGING).getInterfaceDescriptor());
        // An action naming neither interface gets no binder from onBind.
        assertNull(device.service().onBind(new Intent("com.example.OTHER")));

        // The provider row named GTalk must already exist after start, and its _id must equal the
        // provider id of the default IM session.
        try (Cursor c = app.getContentResolver().query(Im.Provider.CONTENT_URI,
                new String[] { "_id", Im.Provider.FULLNAME, Im.Provider.CATEGORY }, "name=?",
                new String[] { "GTalk" }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("GTalk", c.getString(1));
            assertEquals("com.android.im.category.GTALK", c.getString(2));
            // Waits for the automatic sign-in so that the default connection and its session exist
            // before their provider id is read.
            signedIn(device);
            assertEquals(c.getLong(0), device.gtalk().getDefaultConnection()
                    .getDefaultImSession().getServiceProviderId());
        }

        // The host delivers BOOT_COMPLETED to the receiver its manifest declares.
        shadowOf(app).clearStartedServices();
        // The started-service record was cleared just before, so the next started service is the
        // one the boot receiver caused; the 50 ms await runs the looper to deliver the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.await(() -> false, 50);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(IGTalkService.class.getName(), start.getAction());
        assertEquals(app.getPackageName(), start.getPackage());

        // The first start after boot, with "always sign in" off, ends keep-signed-in.
        IImSession session = online(device, device.gtalk());
        // "1" records the keep-signed-in login that online() made.
        assertEquals("1", accountRow(session.getAccountId(), "last_login_state")[0]);
        ContentValues values = new ContentValues();
        values.put("provider", session.getServiceProviderId());
        values.put("name", "gtalk_auto_connect");
        values.put("value", "false");
        app.getContentResolver().insert(Im.ProviderSettings.CONTENT_URI, values);
        // The restart makes the service read the auto-connect setting just inserted on its first
        // start since the boot broadcast; that start resets last_login_state to "0".
        device.stopService();
        device.startService();
        assertEquals("0", accountRow(session.getAccountId(), "last_login_state")[0]);
    }

    @Test
    public void startedServiceSignsThePrimaryAccountIn() throws Exception {
        // The service connects the primary account with no client call.
        signedIn(device);
        // The first CONNECTED broadcast comes from the automatic sign-in and names the primary
        // account.
        Intent connected = device.broadcasts(Device.CONNECTED).get(0);
        assertEquals(ALICE, connected.getStringExtra("account"));

        // The IM app signs its session in on that connection.
        IGTalkService gtalk = device.gtalk();
        IImSession session = online(device, gtalk);
        assertEquals(ALICE, session.getUsername());
        // The broadcast's resource extra matches the part of the connection's full JID after "/".
        assertEquals(connected.getStringExtra("resource"),
                gtalk.getDefaultConnection().getJid().split("/")[1]);
        assertArrayEquals(new String[] { ALICE, "1" },
                accountRow(session.getAccountId(), "username", "active"));
    }

    @Test
    public void clientGetsConnectionsAndSessionsOnRequest() throws Exception {
        IGTalkService gtalk = device.gtalk();
        signedIn(device);
        // An empty username means the primary account, so the existing default connection object
        // comes back.
        IGTalkConnection primary = gtalk.createGTalkConnection("");
        assertSame(gtalk.getDefaultConnection(), primary);
        assertEquals(ALICE, primary.getUsername());

        IGTalkConnection bob = gtalk.createGTalkConnection(BOB);
        // Count 2: the first CONNECTED came from the automatic sign-in, the second from bob's new
        // connection.
        assertTrue(device.await(() -> count(Device.CONNECTED) == 2, 10000));
        assertEquals(BOB, device.broadcasts(Device.CONNECTED).get(1).getStringExtra("account"));
        assertSame(bob, gtalk.getConnectionForUser(BOB));
        // A second request for the same user returns the existing connection, not a new one.
        assertSame(bob, gtalk.createGTalkConnection(BOB));
        // Active connections come back as binders, in creation order.
        assertEquals(List.of(primary.asBinder(), bob.asBinder()), gtalk.getActiveConnections());
        IImSession bobSession = bob.getDefaultImSession();
        assertSame(bobSession, gtalk.getImSessionForAccountId(bobSession.getAccountId()));
        assertEquals(BOB, bobSession.getUsername());
        // Unlike createGTalkConnection, the lookup by user does not map an empty name to the
        // primary account.
        assertNull(gtalk.getConnectionForUser(""));

        final List<Object> answers = new ArrayList<Object>();
        // Records created connections and failed usernames in the order the service calls back.
        IGTalkConnectionListener listener = new IGTalkConnectionListener.Stub() {
            public void onConnectionCreated(IGTalkConnection connection) {
                answers.add(connection);
            }

            public void onConnectionCreationFailed(String username) {
                answers.add(username);
            }
        };
        // For a user already connected, the callback gets that existing connection.
        gtalk.asyncCreateGTalkConnection(BOB, listener);
        // An account the device does not have gets nothing, and its stale row goes.
        ContentValues values = new ContentValues();
        values.put("username", "carol@localhost");
        values.put("provider", bobSession.getServiceProviderId());
        // A stale Im.Account row for a user with no account on the device.
        app.getContentResolver().insert(Im.Account.CONTENT_URI, values);
        gtalk.asyncCreateGTalkConnection("carol@localhost", listener);
        // Both answers are checked right after the calls with no await, so the service must have
        // called the listener by then, in request order.
        assertEquals(List.of(bob, "carol@localhost"), answers);
        try (Cursor c = app.getContentResolver().query(Im.Account.CONTENT_URI, null,
                "username=?", new String[] { "carol@localhost" }, null)) {
            // The failed request deletes the stale carol row.
            assertEquals(0, c.getCount());
        }

        // From here every client of the test lacks the permission.
        device.deny(Manifest.permission.GTALK_SERVICE);
        for (Device.Condition call : new Device.Condition[] {
                () -> gtalk.createGTalkConnection("") != null,
                () -> gtalk.getDefaultConnection() != null,
                () -> gtalk.printDiagnostics() != null }) {
            try {
                // fail() throws an AssertionError, not a SecurityException, so a call that
                // succeeds escapes the catch and fails the test.
                call.holds();
                fail("a caller without GTALK_SERVICE must be refused");
            } catch (SecurityException e) {
                // refused
            }
        }
    }

    @Test
    public void imSessionSignsOutAndInAndStaysSignedInAcrossARestart() throws Exception {
        // The watcher is signed in before the service's session goes online, so it sees the first
        // AVAILABLE.
        LinkedBlockingQueue<Presence> seen = watch(device, ALICE);
        IGTalkService gtalk = device.gtalk();
        IImSession session = online(device, gtalk);
        String jid = gtalk.getDefaultConnection().getJid();
        assertEquals(Presence.Type.AVAILABLE, next(seen, jid).getType());

        // Logging out sends UNAVAILABLE and records last_login_state "0".
        session.logout();
        assertEquals(Presence.Type.UNAVAILABLE, next(seen, jid).getType());
        assertFalse(session.getConnectionState().isOnline());
        assertEquals("0", accountRow(session.getAccountId(), "last_login_state")[0]);

        session.login(ALICE, null, true);
        // Checked right after login with no await, so login must return only once the session is
        // online.
        assertTrue(session.getConnectionState().isOnline());
        assertEquals(Presence.Type.AVAILABLE, next(seen, jid).getType());

        // keep-signed-in: the restarted service takes the session online with no client call.
        device.stopService();
        assertEquals(Presence.Type.UNAVAILABLE, next(seen, jid).getType());
        device.startService();
        // The old binder belongs to the destroyed service, so the test binds again.
        IGTalkService again = device.gtalk();
        assertTrue(device.await(() -> again.getDefaultConnection().getDefaultImSession()
                .getConnectionState().isOnline(), 10000));
        assertEquals(Presence.Type.AVAILABLE, next(seen, jid).getType());
    }

    @Test
    public void unbindingAndDestroyingSignOut() throws Exception {
        LinkedBlockingQueue<Presence> seen = watch(device, ALICE);
        IGTalkService gtalk = device.gtalk();
        signedIn(device);
        IImSession session = gtalk.getDefaultConnection().getDefaultImSession();
        session.login(ALICE, null, false); // not kept signed in after the restart below
        assertTrue(device.await(() -> session.getConnectionState().isOnline(), 10000));
        String jid = gtalk.getDefaultConnection().getJid();
        // Consumes the AVAILABLE so that the next presence read is the one from the stop.
        next(seen, jid);

        device.stopService();
        // One disconnect, for the primary account, with err 0.
        assertEquals(1, count(Device.DISCONNECTED));
        Intent disconnected = device.broadcasts(Device.DISCONNECTED).get(0);
        assertEquals(ALICE, disconnected.getStringExtra("account"));
        assertEquals(0, disconnected.getIntExtra("err", -1));
        assertEquals(Presence.Type.UNAVAILABLE, next(seen, jid).getType());

        // With auto-connect tied to auto-sync, which is off, a connection the client asked for
        // ends when the last client unbinds, unless its IM session is online.
        ContentResolver.setMasterSyncAutomatically(false);
        ContentValues values = new ContentValues();
        values.put("name", "gtalk_connect_on_auto_sync");
        values.put("value", "true");
        app.getContentResolver().insert(Settings.Gservices.CONTENT_URI, values);
        device.startService();
        // CONNECTED reaches 2 because the first one came from the sign-in before the restart.
        IGTalkConnection connection = device.gtalk().createGTalkConnection("");
        assertTrue(device.await(() -> count(Device.CONNECTED) == 2, 10000));
        device.unbind();
        // With no client bound and the session offline, the connection ends: a second
        // DISCONNECTED.
        assertTrue(device.await(() -> count(Device.DISCONNECTED) == 2, 5000));
        assertFalse(connection.isConnected());

        IGTalkConnection again = device.gtalk().createGTalkConnection("");
        assertTrue(device.await(() -> count(Device.CONNECTED) == 3, 10000));
        // Putting the IM session online makes the connection outlive the unbind.
        again.getDefaultImSession().login(ALICE, null, false);
        device.unbind();
        assertTrue(again.isConnected());
        // Still 2: unbinding caused no further disconnect.
        assertEquals(2, count(Device.DISCONNECTED));
    }

    @Test
    public void backgroundDataOffSignsOutAndOnSignsIn() throws Exception {
        IGTalkService gtalk = device.gtalk();
        assertTrue(device.await(() -> count(Device.CONNECTED) == 1, 10000));
        // The first read of the Gservices settings at the start counts as a change, which the
        // service acts on 10 s later (with no connection, by signing in): let that pass first.
        device.advance(10000);
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The setting alone does nothing; the service reacts to the broadcast that follows.
        shadowOf(connectivity).setBackgroundDataSetting(false);
        app.sendBroadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
        // Turning background data off signs the primary account out.
        assertTrue(device.await(() -> count(Device.DISCONNECTED) == 1, 5000));
        assertTrue(gtalk.getActiveConnections().isEmpty());
        // While background data is off, a request for a connection is refused with null.
        assertNull(gtalk.createGTalkConnection(""));

        shadowOf(connectivity).setBackgroundDataSetting(true);
        app.sendBroadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
        // CONNECTED reaches 2: the first came at start, the second from signing in again.
        assertTrue(device.await(() -> count(Device.CONNECTED) == 2, 10000));
        assertEquals(1, gtalk.getActiveConnections().size());
    }

    @Test
    public void diagnosticsTellTheSignedInConnection() throws Exception {
        IGTalkService gtalk = device.gtalk();
        signedIn(device);
        String jid = gtalk.getDefaultConnection().getJid();
        String text = gtalk.printDiagnostics();
        for (String line : new String[] { "Number of connections: 1",
                "Host: localhost (127.0.0.1)", "Port: " + device.server().port(), "JID: " + jid,
                "Connected: true", "Connection state: AUTHENTICATED",
                "Connections made/attempts: 1/1" }) {
            // Requiring the newline after each line stops a longer value from matching; for
            // example, "Number of connections: 1" would not match "Number of connections: 12".
            assertTrue(line + " in\n" + text, text.contains(line + "\n"));
        }
        StringWriter dump = new StringWriter();
        // The PrintWriter flushes on each println, so the text is in the StringWriter when read;
        // the service's dump includes the same JID line.
        device.service().dump(null, new PrintWriter(dump, true), null);
        assertTrue(dump.toString().contains("JID: " + jid + "\n"));
    }
}
