/*
 * Tests data messages, push registration and HTTP requests as a client app uses them through
 * IDataMessagingService and IGTalkConnection. The results are observed from outside the service:
 * broadcasts caught by receive(), the shadow's log of every broadcast, packets from a second XMPP
 * client, a local HttpServer and the outgoing queue table. signIn() waits for the account's own
 * GTALK_CONNECTED before any test sends. The registration error tests point the stubs.dir system
 * property at a temporary folder. Because the property is process-wide, each of them clears it in
 * a finally block.
 */
package com.google.android.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Im;

import com.google.android.apps.gtalkservice.Manifest;
import com.google.android.datamessaging.DataMessagingError;
import com.google.android.datamessaging.IDataMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DataMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.StubConfig;

/** Data messages, push registration and HTTP over the connection, as client apps use them. */
@RunWith(RobolectricTestRunner.class)
public class DataMessagingJobsTest {
    private static final String REMOTE_INTENT = "android.intent.action.REMOTE_INTENT";
    private static final String REG_RESULT = "android.intent.action.push_message_reg_result";
    /**
     * The app's package-like name serves as the category of data messages and as the action of the
     * PendingIntent that names the app in push registration.
     */
    private static final String APP = "com.example.chess";

    @Rule
    public final Device device = new Device();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records the broadcasts of an action and category, each with the extra "ordered" telling
     * whether it came as an ordered broadcast.
     */
    private List<Intent> receive(String action, String category) {
        // A copy-on-write list lets await read it on the test side while the receiver appends.
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // isOrderedBroadcast is valid only inside onReceive, so it is recorded there as an
                // extra on a copy of the intent.
                received.add(new Intent(intent).putExtra("ordered", isOrderedBroadcast()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return received;
    }

    /** The number of REMOTE_INTENT broadcasts sent on the device, whoever receives them. */
    private int remoteIntents() {
        int n = 0;
        // Counts every REMOTE_INTENT the shadow recorded, including any sent without the app's
        // category that receive() would not catch.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            n += REMOTE_INTENT.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** The user's connection once the service has signed it in (GTALK_CONNECTED). */
    private IGTalkConnection signIn(String user) throws Exception {
        IGTalkConnection connection = device.gtalk().createGTalkConnection(user);
        // Matches the "account" extra so that another account's sign-in does not end the wait.
        assertTrue(device.await(() -> device.broadcasts(Device.CONNECTED).stream()
                .anyMatch(i -> user.equals(i.getStringExtra("account"))), 10000));
        return connection;
    }

    private IDataMessagingService dataMessaging() {
        // Binds the data messaging service through the Device and wraps the binder in the AIDL
        // proxy.
        return IDataMessagingService.Stub.asInterface(device.bind(Device.DATA_MESSAGING));
    }

    @Test
    public void sentDataMessageReachesTheOtherAccountAsRemoteIntent() throws Exception {
        IGTalkConnection alice = signIn("alice@localhost");
        signIn("bob@localhost");
        List<Intent> received = receive(REMOTE_INTENT, APP);
        IDataMessagingService data = dataMessaging();

        // An intent with no category goes out too (bob's service drops it) and holds up nothing.
        data.sendMessage("bob@localhost", new Intent().putExtra("move", "e2e3"));
        // The int extra "count" goes out with the message but does not reach the receiving app.
        data.sendMessage("bob@localhost", new Intent().addCategory(APP)
                .putExtra("move", "e2e4").putExtra("count", 3));

        // Waits for the categorized message only; the final count of one shows that the
        // uncategorized one produced no broadcast.
        assertTrue(device.await(() -> received.size() == 1, 10000));
        Intent intent = received.get(0);
        assertTrue(intent.getBooleanExtra("ordered", false));
        assertEquals("e2e4", intent.getStringExtra("move"));
        assertFalse(intent.hasExtra("count"));
        assertEquals("bob@localhost", intent.getStringExtra("account"));
        // "from" carries alice's full JID as the connection reports it.
        assertEquals(alice.getJid(), intent.getStringExtra("from"));
        assertEquals(1, remoteIntents());
    }

    @Test
    public void sendMessageIsRefusedWithoutPermissionOrConnection() throws Exception {
        IDataMessagingService data = dataMessaging();
        // Without SEND_DATA_MESSAGE the call throws SecurityException before any connection check.
        device.deny(Manifest.permission.SEND_DATA_MESSAGE);
        try {
            data.sendMessage("bob@localhost", new Intent().addCategory(APP));
            fail("sent without SEND_DATA_MESSAGE");
        } catch (SecurityException expected) {
        }

        // With background data off the restarted service makes no connection.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_DATA_MESSAGE);
        device.stopService();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(false);
        device.startService();
        // Runs the host for 500 ms so the restarted service has had its chance to connect; with
        // background data off it has none, and sending throws IllegalStateException.
        device.await(() -> false, 500);
        try {
            dataMessaging().sendMessage("bob@localhost", new Intent().addCategory(APP));
            fail("sent with no connection");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void incomingDataMessageBecomesRemoteIntentUnlessItHasNoCategory() throws Exception {
        signIn("alice@localhost");
        List<Intent> received = receive(REMOTE_INTENT, APP);
        // Bob sends raw packets as a separate client with the resource "pc", so the service sees
        // them as coming from outside.
        XMPPConnection bob = device.connect("bob@localhost", "pc");
        DataMessage message = new DataMessage();
        message.setTo("alice@localhost");
        message.addAppData(new DataMessage.AppData("move", "e2e4"));
        // This first message has no category and must produce no broadcast.
        bob.sendPacket(message);
        message = new DataMessage();
        message.setTo("alice@localhost");
        message.setCategory(APP);
        message.setToken("t-1");
        message.addAppData(new DataMessage.AppData("move", "d2d4"));
        // The sender can't name the account the intent is for.
        message.addAppData(new DataMessage.AppData("account", "bob@localhost"));
        bob.sendPacket(message);

        assertTrue(device.await(() -> received.size() == 1, 10000));
        Intent intent = received.get(0);
        assertTrue(intent.getBooleanExtra("ordered", false));
        assertEquals("d2d4", intent.getStringExtra("move"));
        // "from" keeps the sender's resource.
        assertEquals("bob@localhost/pc", intent.getStringExtra("from"));
        // "account" is the receiving account even though the app data tried to set bob.
        assertEquals("alice@localhost", intent.getStringExtra("account"));
        // The packet's token arrives under the platform's remote-intent token extra.
        assertEquals("t-1", intent.getStringExtra(Intent.EXTRA_REMOTE_INTENT_TOKEN));
        assertEquals(1, remoteIntents());
    }

    private PendingIntent appIntent() {
        // The same request code and intent give equal PendingIntents on each call, so
        // unregistering names the same app that registered.
        return PendingIntent.getBroadcast(app, 0, new Intent(APP), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * With alice signed in, the app, allowed to receive push messages, registers for them; returns
     * the registration results, the first one in.
     */
    private List<Intent> registered(IDataMessagingService data) throws Exception {
        signIn("alice@localhost");
        String pkg = app.getPackageName();
        // The app may receive results only with its package name plus
        // ".permission.receive_push_messages".
        shadowOf(app).grantPermissions(pkg + ".permission.receive_push_messages");
        List<Intent> results = receive(REG_RESULT, pkg);
        data.registerForPushMessaging(appIntent(), "sender@example.com",
                Collections.singletonMap("tag", "x"));
        // Waits for exactly one result, so later callers can count further results from two.
        assertTrue(device.await(() -> results.size() == 1, 10000));
        return results;
    }

    @Test
    public void pushRegistrationBroadcastsTheTokenThenItsRemoval() throws Exception {
        IDataMessagingService data = dataMessaging();
        List<Intent> results = registered(data);
        String token = results.get(0).getStringExtra("android.intent.extra.push_message_reg_token");
        // A successful result carries a non-empty token and no error extra.
        assertFalse(token == null || token.isEmpty());
        assertNull(results.get(0).getStringExtra("android.intent.extra.push_message_reg_error"));

        data.unregisterForPushMessaging(appIntent());
        assertTrue(device.await(() -> results.size() == 2, 10000));
        // Unregistering sends a second result flagged as a removed registration.
        assertTrue(results.get(1).getBooleanExtra(
                "android.intent.extra.push_message_removed_reg", false));
    }

    /**
     * The device's accounts are gone: the stand-ins read an empty accounts file in a folder of
     * their own (stubs.dir, which the caller clears). Returns that file.
     */
    private File accountsGone() throws Exception {
        // The new file is empty, and settings.properties is copied unchanged so that only the
        // accounts differ from the default set.
        File accounts = folder.newFile("accounts.properties");
        Files.copy(new File(StubConfig.dir(), "settings.properties").toPath(),
                folder.getRoot().toPath().resolve("settings.properties"));
        System.setProperty("stubs.dir", folder.getRoot().getPath());
        return accounts;
    }

    /** Registers the app again (no extras) and returns the error of the count-th result. */
    private String registrationError(IDataMessagingService data, List<Intent> results, int count)
            throws Exception {
        // count is the total number of results so far, earlier ones included; this call sends null
        // extras.
        data.registerForPushMessaging(appIntent(), "sender@example.com", null);
        assertTrue(device.await(() -> results.size() == count, 10000));
        return results.get(count - 1).getStringExtra("android.intent.extra.push_message_reg_error");
    }

    @Test
    public void pushRegistrationReportsMissingAccountAndRefusedToken() throws Exception {
        signIn("alice@localhost");
        String pkg = app.getPackageName();
        List<Intent> results = receive(REG_RESULT, pkg);
        IDataMessagingService data = dataMessaging();

        File accounts = accountsGone();
        android.accounts.Account alice =
                new android.accounts.Account("alice@localhost", "com.google");
        try {
            assertEquals(DataMessagingError.ACCOUNT_MISSING.toString(),
                    registrationError(data, results, 1));

            // The account's token is one the registration server refuses: the service drops it,
            // and the sign-in side has no other for the account.
            AccountManager.get(app).setAuthToken(alice, "mail", "stale");
            // The accounts file lists alice again, so this registration gets past the account
            // check and uses the cached "stale" token.
            Files.write(accounts.toPath(), "alice@localhost =\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(DataMessagingError.AUTHENTICATION_FAILED.toString(),
                    registrationError(data, results, 2));
        } finally {
            // Cleared in finally because the system property outlives the test.
            System.clearProperty("stubs.dir");
        }
        // The refused token has been removed from the AccountManager cache.
        assertNull(AccountManager.get(app).peekAuthToken(alice, "mail"));
    }

    @Test
    public void pushRegistrationFailsWhenTheRefusedTokensAccountIsGone() throws Exception {
        IDataMessagingService data = dataMessaging();
        List<Intent> results = registered(data);

        // The server no longer takes the token, and the device's accounts are gone.
        device.server().setToken("alice@localhost", "changed-at-the-server");
        accountsGone();
        try {
            assertEquals(DataMessagingError.AUTHENTICATION_FAILED.toString(),
                    registrationError(data, results, 2));
        } finally {
            System.clearProperty("stubs.dir");
        }
    }

    /** A web server on this machine that answers "hello" and the path, counting requests. */
    private HttpServer web(AtomicInteger requests) throws Exception {
        // Binds the loopback address on port 0, so the system picks a free port, which get() reads
        // back from getAddress.
        HttpServer web = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            // Counts every request, so a request sent again after a reconnect would show as a
            // second hit.
            requests.incrementAndGet();
            byte[] body = ("hello " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so the response carries a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        return web;
    }

    /** Sends GET /board to the web server over the connection; returns the responses. */
    private List<String> get(IGTalkConnection connection, HttpServer web) throws Exception {
        List<String> responses = new CopyOnWriteArrayList<String>();
        // The request is raw HTTP bytes in ISO-8859-1. The Host header names the chosen port, and
        // Connection: close makes the server end the exchange after one response.
        connection.sendHttpRequest(("GET /board HTTP/1.1\r\nHost: localhost:"
                + web.getAddress().getPort() + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1), new IHttpRequestCallback.Stub() {
                    public void requestComplete(byte[] data) {
                        // requestComplete receives the whole response as bytes, status line and
                        // headers included.
                        responses.add(new String(data, StandardCharsets.ISO_8859_1));
                    }
                });
        assertTrue(device.await(() -> responses.size() == 1, 10000));
        return responses;
    }

    @Test
    public void httpRequestOverTheConnectionGetsTheServersResponse() throws Exception {
        HttpServer web = web(new AtomicInteger());
        try {
            List<String> responses = get(signIn("alice@localhost"), web);
            // The response is passed as the assertion message, so a failure shows what came back.
            assertTrue(responses.get(0), responses.get(0).startsWith("HTTP/1.1 200"));
            assertTrue(responses.get(0), responses.get(0).endsWith("\r\n\r\nhello /board"));
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void answeredHttpRequestIsNotSentAgainAfterAReconnect() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer web = web(requests);
        try {
            IGTalkConnection alice = signIn("alice@localhost");
            get(alice, web);
            // The server acknowledged the request, so the queue no longer holds it.
            assertTrue(device.await(() -> TwoUsers.rows(Im.OutgoingRmq.CONTENT_URI, "_id", null)
                    .isEmpty(), 5000));
            // Before the network goes down, the acknowledged request must have left the outgoing
            // queue. The clock then moves a minute for the reconnect alarm, and one more second of
            // running gives any resent request time to reach the web server, which must still
            // count just one.
            device.network(false);
            assertTrue(device.await(() -> !alice.isConnected(), 5000));
            device.network(true);
            device.advance(60000);
            assertTrue(device.await(() -> alice.isConnected(), 10000));
            device.await(() -> false, 1000);
            assertEquals(1, requests.get());
        } finally {
            web.stop(0);
        }
    }
}
