/*
 * Tests how the service's connection follows device storage, Gservices settings, heartbeats and
 * server or network drops. The Device rule runs the host, moves its clock, switches the network
 * and records the GTALK_CONNECTED and GTALK_DISCONNECTED broadcasts that the tests count. Those
 * counts add up from the start of each test, so every later wait asks for the next total, such as
 * the second or third connection. The chat server's own signedIn view confirms the server side of
 * each change.
 */
package com.google.android.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.gtalkservice.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.Settings;
import stubs.server.ChatServer;

/** The connection follows the device, the settings, the heartbeat and the server's drops. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    static final String ALICE = "alice@localhost";

    @Rule
    public final Device device = new Device();

    private final Context mApp = RuntimeEnvironment.getApplication();

    /** Whether n connections were made (GTALK_CONNECTED), running the host up to 10 s. */
    static boolean connected(Device device, int n) {
        // n is the running total of connections since the test began, not the number of new ones;
        // await runs the host until the count is reached or 10 s pass.
        return device.await(() -> device.broadcasts(Device.CONNECTED).size() >= n, 10000);
    }

    /** The error of the n-th GTALK_DISCONNECTED (from 1), once it came; -1 if none in 10 s. */
    static int disconnected(Device device, int n) {
        // The broadcast is read again after the wait, taking the nth in the order sent. A missing
        // "err" extra also reads as -1, like a timeout.
        return device.await(() -> device.broadcasts(Device.DISCONNECTED).size() >= n, 10000)
                ? device.broadcasts(Device.DISCONNECTED).get(n - 1).getIntExtra("err", -1) : -1;
    }

    /** Moves the clock on until the reconnect alarm has made the n-th connection. */
    static boolean reconnected(Device device, int n) {
        // Advances the clock 10 s at a time, at most 20 times (200 s), stopping as soon as the nth
        // connection is logged. connected() then allows up to 10 s more for a sign-in that is
        // already under way.
        for (int i = 0; i < 20 && device.broadcasts(Device.CONNECTED).size() < n; i++) {
            device.advance(10000);
        }
        return connected(device, n);
    }

    @Test
    public void storageLowSignsOutAndStorageOkSignsInAgain() throws Exception {
        ChatServer server = device.server();
        assertTrue(connected(device, 1));
        mApp.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // Low storage signs out with no error code, unlike the heartbeat and network cases below.
        assertEquals(ConnectionError.NONE, disconnected(device, 1));
        assertTrue(device.await(() -> !server.signedIn(ALICE), 5000));
        // While storage is low no connection is made on request either.
        assertNull(device.gtalk().createGTalkConnection(""));

        mApp.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        // The storage-ok broadcast alone brings the connection back, with no alarm or clock
        // advance needed.
        assertTrue(connected(device, 2));
        assertTrue(server.signedIn(ALICE));
    }

    @Test
    public void newSecurePortInGservicesMovesTheConnectionThere() throws Exception {
        ChatServer other = new ChatServer();
        other.start(0, 0);
        try {
            assertTrue(connected(device, 1));
            ContentValues values = new ContentValues();
            values.put("name", "gtalk_secure_port");
            values.put("value", String.valueOf(other.port()));
            // The port change is written into the Gservices settings table, not passed to the
            // service directly.
            mApp.getContentResolver().insert(Settings.Gservices.CONTENT_URI, values);
            // Changes are taken up 10 s after the first one.
            device.advance(9000);
            assertFalse(other.signedIn(ALICE));
            device.advance(1000);
            assertTrue(connected(device, 2));
            // Alice must be signed in on the new server and gone from the old one, so the
            // connection moved rather than being duplicated.
            assertTrue(device.await(() -> other.signedIn(ALICE)
                    && !device.server().signedIn(ALICE), 5000));
        } finally {
            other.stop();
        }
    }

    @Test
    public void heartbeatIsAnsweredAndOneLeftUnansweredDropsTheConnection() throws Exception {
        assertTrue(connected(device, 1));
        IGTalkConnection connection = device.gtalk().getDefaultConnection();
        // Runs the host for 200 ms first, so that the answer's arrival time can be later than the
        // value read before sending.
        device.await(() -> false, 200);
        long heard = connection.getLastActivityFromServerTime();
        connection.sendHeartbeat();
        assertTrue(device.await(() -> connection.getLastActivityFromServerTime() > heard, 5000));
        // Answered, so the ack timeout passes without a reset.
        device.advance(60000);
        assertEquals(0, device.broadcasts(Device.DISCONNECTED).size());

        device.server().answerHeartbeats(false);
        connection.sendHeartbeat();
        device.advance(60000);
        // A heartbeat left unanswered past the timeout drops the connection with
        // HEARTBEAT_TIMEOUT, after which the reconnect alarm signs in again.
        assertEquals(ConnectionError.HEARTBEAT_TIMEOUT, disconnected(device, 1));
        assertTrue(reconnected(device, 2));

        // Without SEND_HEARTBEAT the call throws SecurityException instead of sending.
        device.deny(Manifest.permission.SEND_HEARTBEAT);
        try {
            device.gtalk().getDefaultConnection().sendHeartbeat();
            fail("a heartbeat without SEND_HEARTBEAT");
        } catch (SecurityException e) {
            // refused
        }
    }

    @Test
    public void afterTheServerClosesOrTheNetworkGoesTheReconnectAlarmSignsInAgain()
            throws Exception {
        assertTrue(connected(device, 1));
        IImSession session = device.gtalk().getDefaultConnection().getDefaultImSession();
        device.server().disconnect(ALICE);
        assertEquals(ConnectionError.NONE, disconnected(device, 1));
        // A drop by the server leaves the session pending a reconnect, with error NONE.
        assertTrue(session.getConnectionState().isPendingReconnect());
        assertTrue(reconnected(device, 2));

        device.network(false);
        assertEquals(ConnectionError.NO_NETWORK, disconnected(device, 2));
        // The reconnect alarm falls due while the network is down: nothing to connect with.
        device.advance(600000);
        // Ten minutes pass with the network down, yet no third connection is made, and the session
        // is still pending a reconnect.
        assertEquals(2, device.broadcasts(Device.CONNECTED).size());
        assertTrue(session.getConnectionState().isPendingReconnect());
        device.network(true);
        assertTrue(reconnected(device, 3));
    }
}
