package com.google.android.gtalkservice.rmq;

import static com.google.android.gtalkservice.proto.GtalkCoreMessageTypes.DATA_MESSAGE_STANZA;
import static com.google.android.gtalkservice.proto.GtalkCoreMessageTypes.IQ_STANZA;
import static com.google.android.gtalkservice.proto.GtalkCoreMessageTypes.LOGIN_REQUEST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Im;

import com.google.android.datamessaging.IDataMessagingService;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DataMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.Settings;

/**
 * Reliable delivery (RMQ and RMQ2) of what the service sends and receives, seen in the outgoing
 * queue, at the contact and in the frames the server receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ReliableDeliveryJobsTest {
    private static final String APP = "com.example.chess";

    @Rule
    public final Device device = new Device();

    private final Application app = RuntimeEnvironment.getApplication();
    /** Every frame that the server received since the last restart, in order. */
    private final List<ProtoBuf> frames = new CopyOnWriteArrayList<ProtoBuf>();
    private IDataMessagingService data;

    /**
     * The host restarts the service with these Gservices settings (name, value, ...), which the
     * connection reads at its start; returns alice's connection once it is up.
     */
    private IGTalkConnection restartWith(String... settings) throws Exception {
        assertTrue(device.await(() -> !device.broadcasts(Device.CONNECTED).isEmpty(), 10000));
        device.stopService();
        for (int i = 0; i < settings.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("name", settings[i]);
            values.put("value", settings[i + 1]);
            app.getContentResolver().insert(Settings.Gservices.CONTENT_URI, values);
        }
        frames.clear();
        device.server().tap(frames::add);
        int connected = device.broadcasts(Device.CONNECTED).size();
        device.startService();
        assertTrue(device.await(() -> device.broadcasts(Device.CONNECTED).size() > connected,
                10000));
        IGTalkService gtalk = device.gtalk();
        data = IDataMessagingService.Stub.asInterface(device.bind(Device.DATA_MESSAGING));
        return gtalk.getDefaultConnection();
    }

    /** The frames of a type that the server received, those of an IQ extension for IQs. */
    private List<ProtoBuf> frames(ProtoBufType type, int extension) {
        List<ProtoBuf> list = new ArrayList<ProtoBuf>();
        for (ProtoBuf pb : frames) {
            if (pb.getType() == type && (type != IQ_STANZA || extension < 0
                    || pb.has(7) && pb.getProtoBuf(7).getInt(1) == extension)) {
                list.add(pb);
            }
        }
        return list;
    }

    private int queued() {
        Cursor c = app.getContentResolver().query(Im.OutgoingRmq.CONTENT_URI, null, null, null,
                null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private void send(String move) throws Exception {
        data.sendMessage("bob@localhost", new Intent().addCategory(APP).putExtra("move", move));
    }

    private static String move(PacketCollector collector) {
        DataMessage message = (DataMessage) collector.nextResult(5000);
        return message == null ? null : message.getAppData(0).getValue();
    }

    /** The device's network goes down; returns once alice's connection is down. */
    private void networkDown(IGTalkConnection alice) throws Exception {
        device.network(false);
        assertTrue(device.await(() -> !alice.isConnected(), 5000));
    }

    /** The device's network comes back; returns once alice's connection is up again. */
    private void networkUp(IGTalkConnection alice) throws Exception {
        device.network(true);
        device.advance(60000);
        assertTrue(device.await(() -> alice.isConnected(), 10000));
    }

    /**
     * A data message sent while alice's connection is down waits in the queue and reaches bob
     * after the reconnect; the server's acks clear the rows. Returns bob's connection.
     */
    private XMPPConnection deliverReliably(IGTalkConnection alice) throws Exception {
        XMPPConnection bob = device.connect("bob@localhost", "pc");
        PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(DataMessage.class));
        send("e4");
        assertEquals("e4", move(toBob));
        assertTrue(device.await(() -> queued() == 0, 5000));

        networkDown(alice);
        send("e5");
        assertEquals(1, queued());
        networkUp(alice);
        assertEquals("e5", move(toBob));
        assertTrue(device.await(() -> queued() == 0, 5000));
        return bob;
    }

    private long remoteIntents() {
        return shadowOf(app).getBroadcastIntents().stream().filter(
                i -> "android.intent.action.REMOTE_INTENT".equals(i.getAction())).count();
    }

    /** Bob sends alice four data messages; returns alice's acks of the tag that followed. */
    private List<ProtoBuf> acksOfFour(XMPPConnection bob, int tag) {
        int before = frames(IQ_STANZA, tag).size();
        long read = remoteIntents();
        for (int i = 0; i < 4; i++) {
            DataMessage message = new DataMessage();
            message.setTo("alice@localhost");
            message.setCategory(APP);
            bob.sendPacket(message);
        }
        // Alice acks every second one as she reads, before her service broadcasts what she read;
        // a further ack would come in while the host runs on.
        assertTrue(device.await(() -> remoteIntents() == read + 4
                && frames(IQ_STANZA, tag).size() >= before + 2, 5000));
        device.await(() -> false, 300);
        List<ProtoBuf> acks = frames(IQ_STANZA, tag);
        return acks.subList(before, acks.size());
    }

    @Test
    public void rmqKeepsWhatIsSentUntilTheServerAcksIt() throws Exception {
        XMPPConnection bob = deliverReliably(restartWith("gtalk_rmq_ack_interval", "2"));
        // Stanzas received are acknowledged every gtalk_rmq_ack_interval of them.
        assertEquals(2, acksOfFour(bob, ExtensionProtoBufTag.RMQ_ACK).size());
    }

    @Test
    public void rmq2KeepsWhatIsSentUntilTheServerAcksIt() throws Exception {
        IGTalkConnection alice = restartWith("gtalk_use_rmq2", "true",
                "gtalk_rmq2_include_stream_id", "true", "gtalk_rmq_ack_interval", "2");
        XMPPConnection bob = deliverReliably(alice);
        // Alice's data messages carried their rmq2 ids and stream ids.
        for (ProtoBuf pb : frames(DATA_MESSAGE_STANZA, -1)) {
            assertTrue(!"bob@localhost".equals(pb.getString(4))
                    || pb.has(9) && pb.has(10) && !pb.has(1));
        }
        // Stream acks tell the server the last stream id received (a later one may find it told).
        assertTrue(acksOfFour(bob, ExtensionProtoBufTag.STREAM_ACK).stream()
                .anyMatch(ack -> ack.has(10)));
        // A new connection counts its stream ids from the start, and acks them so.
        networkDown(alice);
        networkUp(alice);
        assertTrue(acksOfFour(bob, ExtensionProtoBufTag.STREAM_ACK).stream()
                .anyMatch(ack -> ack.has(10)));
    }

    @Test
    public void rmqResendsWhatWasQueuedBeforeTheServerHadAnything() throws Exception {
        IGTalkConnection alice = restartWith("gtalk_rmq_ack_interval", "2");
        XMPPConnection bob = device.connect("bob@localhost", "pc");
        PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(DataMessage.class));
        networkDown(alice);
        send("e4");
        networkUp(alice);
        assertEquals("e4", move(toBob));
    }

    /** The setting gtalk_rmq2_include_stream_id decides whether RMQ2 frames carry stream ids. */
    @Test
    public void rmq2IncludesStreamIdsAsItsSettingSays() throws Exception {
        restartWith("gtalk_use_rmq2", "true");
        assertTrue(device.await(() -> !frames(IQ_STANZA, -1).isEmpty(), 5000));
        assertFalse(frames(LOGIN_REQUEST, -1).get(0).has(11));
        assertFalse(frames(IQ_STANZA, -1).get(0).has(9));

        restartWith("gtalk_rmq2_include_stream_id", "true", "gtalk_support_rmq_and_rmq2", "false");
        assertTrue(device.await(() -> !frames(IQ_STANZA, -1).isEmpty(), 5000));
        assertTrue(frames(LOGIN_REQUEST, -1).get(0).getBool(11));
        assertEquals(2, frames(IQ_STANZA, -1).get(0).getInt(9));
    }
}
