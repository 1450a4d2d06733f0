/*
 * Tests the project's XMPPConnection over SSL against a ChatServer running in this process. setUp
 * starts the server on free ports, trusts its certificate, registers the built-in packet providers
 * and makes one reference-counted partial wake lock that every connection gets. tearDown closes
 * each connection the test made, then stops the server. connect() opens an SSLXMPPConnection;
 * login() adds the 13-argument login with the resource "test". The tests cover the login result
 * and its refusal, an IQ round trip matched by packet ID, listener dispatch by filter with the
 * wake lock released afterward, and the heartbeat ack reaching the heartbeat alarm.
 */
package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.os.PowerManager;

import com.google.android.gtalkservice.GTalkHeartbeatAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowSSLCertificateSocketFactory;
import stubs.StubConfig;
import stubs.server.ChatServer;

/**
 * The connection as GTalkConnection drives it (SSLXMPPConnection over an SSL socket factory,
 * connect, login with 13 arguments), against the chat server stand-in in this process.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPConnectionTest {
    private ChatServer server;
    private PowerManager.WakeLock wakeLock;
    /**
     * Every connection made in a test, so tearDown can close it.
     */
    private final List<XMPPConnection> connections = new ArrayList<XMPPConnection>();

    @Before
    public void setUp() throws Exception {
        server = new ChatServer();
        // Port 0 for both the chat and the registration port picks free ports; connections use
        // server.port().
        server.start(0, 0);
        // Makes the SSL socket factory accept the server's certificate.
        ShadowSSLCertificateSocketFactory.trust(server.certificate());
        // Registers the providers before any connection parses incoming packets.
        ProviderManager.initializeBuiltInProviders();
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GTALK_CONN");
        // Each acquire needs its own release, so isHeld() is false only once every acquire taken
        // at packet reception has been released.
        wakeLock.setReferenceCounted(true);
    }

    @After
    public void tearDown() {
        for (XMPPConnection connection : connections) {
            connection.close(false);
        }
        server.stop();
    }

    private XMPPConnection connect() throws XMPPException {
        XMPPConnection connection = new SSLXMPPConnection("localhost", server.port(), 60000, true,
                "localhost", SSLCertificateSocketFactory.getDefault(0, null));
        // Added before connect(), so tearDown closes it even if connecting throws.
        connections.add(connection);
        connection.setWakeLock(wakeLock);
        connection.connect();
        connection.setLocalConnectionId(1);
        return connection;
    }

    private XMPPConnection login(String username, String token) throws XMPPException {
        XMPPConnection connection = connect();
        // The resource "test" makes the bound JID user@host/test.
        connection.login(username, token, "test", "device-1", false, -1, false, null, false, 0,
                false, null, null);
        return connection;
    }

    @Test
    public void loginReturnsTheJidAndHeartbeatConfigOrThrowsTheServersError() throws Exception {
        XMPPConnection alice = login("alice@localhost", "alice-token");
        assertEquals("alice@localhost/test", alice.getUser());
        // The interval comes from the server's configured setting, 60000 ms by default.
        assertEquals(StubConfig.intSetting("server.heartbeat_interval_ms", 60000),
                alice.getHeartbeatConfig().interval);

        try {
            // Bob with alice's token is refused, and login throws the server's error.
            login("bob@localhost", "alice-token");
            fail("a refused login must throw");
        } catch (XMPPException e) {
            // The error code and condition come from the server's refusal, 401 not-authorized.
            assertEquals(401, e.getXMPPError().getCode());
            assertEquals("not-authorized", e.getXMPPError().getMessage());
        }
    }

    @Test
    public void iqThroughACollectorGetsTheResultWithItsId() throws Exception {
        XMPPConnection alice = login("alice@localhost", "alice-token");
        RosterPacket request = new RosterPacket();
        // Registered before sending, keyed on the request's ID, so the reply is caught.
        PacketCollector collector =
                alice.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        alice.sendPacket(request);

        Packet result = collector.nextResult(5000);
        collector.cancel();
        assertTrue(result instanceof RosterPacket);
        assertEquals(request.getPacketID(), result.getPacketID());
        assertEquals(IQ.Type.RESULT, ((IQ) result).getType());
        // The roster result parses into a RosterPacket carrying an etag.
        assertNotNull(((RosterPacket) result).getEtag());
    }

    @Test
    public void inboundPacketsReachOnlyTheListenersWhoseFiltersMatch() throws Exception {
        XMPPConnection alice = login("alice@localhost", "alice-token");
        // Filled on the connection's reader thread and polled by the test thread.
        final LinkedBlockingQueue<Packet> iqs = new LinkedBlockingQueue<Packet>();
        final LinkedBlockingQueue<Packet> stanzas = new LinkedBlockingQueue<Packet>();
        alice.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                iqs.add(packet);
            }
        }, new PacketTypeFilter(IQ.class));
        // one listener with two filters, as ChatMgr and SubscriptionManager register theirs
        PacketListener listener = new PacketListener() {
            public void processPacket(Packet packet) {
                stanzas.add(packet);
            }
        };
        // Registered once per filter, so a packet matching either filter reaches this listener.
        alice.addPacketListener(listener, new PacketTypeFilter(Message.class));
        alice.addPacketListener(listener, new PacketTypeFilter(Presence.class));

        // Bob signs in after alice's listeners are in place, so none of his stanzas are missed.
        XMPPConnection bob = login("bob@localhost", "bob-token");
        Presence subscribe = new Presence(Presence.Type.SUBSCRIBE);
        subscribe.setTo("alice@localhost");
        bob.sendPacket(subscribe);
        Message message = new Message();
        message.setTo("alice@localhost");
        message.setBody("hello");
        bob.sendPacket(message);

        // Each poll waits up to 5 s; the order checked matches the order bob sent in.
        Packet first = stanzas.poll(5, TimeUnit.SECONDS);
        Packet second = stanzas.poll(5, TimeUnit.SECONDS);
        assertTrue(first instanceof Presence);
        assertEquals(Presence.Type.SUBSCRIBE, ((Presence) first).getType());
        // The presence arrives from bob's bare JID, while the message below arrives from his full
        // JID.
        assertEquals("bob@localhost", first.getFrom());
        assertTrue(second instanceof Message);
        assertEquals("hello", ((Message) second).getBody());
        assertEquals("bob@localhost/test", second.getFrom());
        // each went once to its listener and not to the IQ listener, which was asked first;
        // the wake lock taken at reception is released once the listeners have run
        assertNull(stanzas.poll(200, TimeUnit.MILLISECONDS));
        // Only the type is checked, since the IQ listener may also get the server's IQs, such as
        // login traffic.
        for (Packet packet : iqs) {
            assertTrue(packet instanceof IQ);
        }
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void theAckToTheClientsHeartbeatCountsAsReception() throws Exception {
        XMPPConnection alice = login("alice@localhost", "alice-token");
        ReceptionCounter alarm = new ReceptionCounter();
        alice.setHeartbeatAlarm(alarm);
        // what the alarm does when it fires; the server's ack must clear its wait
        alice.maybeSendHeartbeat(0);
        // Waits up to 5 s for the server's ack to reach markPacketReception.
        assertTrue(alarm.receptions.tryAcquire(5, TimeUnit.SECONDS));
    }

    /**
     * Counts what the connection reports to its heartbeat alarm. The alarm itself cannot be
     * started here: it reads its intervals from a whole GTalkConnection.
     */
    private static class ReceptionCounter extends GTalkHeartbeatAlarm {
        /**
         * Starts with no permits, so tryAcquire succeeds only after a reception has been reported.
         */
        final Semaphore receptions = new Semaphore(0);

        ReceptionCounter() {
            super(null, null, null);
        }

        @Override
        public void markPacketReception() {
            receptions.release();
        }
    }
}
