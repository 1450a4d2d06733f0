package com.google.android.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.android.gtalkservice.service.GTalkServiceJobsTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

/** The IM session as a client calls it (ImSessionWrapper) on the signed-in service. */
@RunWith(RobolectricTestRunner.class)
public class ImSessionTest {
    @Rule
    public final Device device = new Device();

    @Test
    public void stateChangeReachesAListenerOnceAndASameStateDoesNot() throws Exception {
        IGTalkService gtalk = device.gtalk();
        GTalkServiceJobsTest.signedIn(device);
        IImSession session = gtalk.getDefaultConnection().getDefaultImSession();
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        session.addConnectionStateListener(new IConnectionStateListener.Stub() {
            public void connectionStateChanged(ConnectionState state, int error) {
                states.add(state.getState());
            }
        });
        session.login("alice@localhost", null, true);
        assertEquals(List.of(ConnectionState.ONLINE), states);
        // Signing in again sets ONLINE once more: no change, no call.
        session.login("alice@localhost", null, true);
        assertEquals(List.of(ConnectionState.ONLINE), states);
    }

    @Test
    public void setPresenceRecordsAndSendsIt() throws Exception {
        LinkedBlockingQueue<org.jivesoftware.smack.packet.Presence> seen =
                GTalkServiceJobsTest.watch(device, "alice@localhost");
        IGTalkService gtalk = device.gtalk();
        IImSession session = GTalkServiceJobsTest.online(device, gtalk);
        String jid = gtalk.getDefaultConnection().getJid();
        GTalkServiceJobsTest.next(seen, jid);

        session.setPresence(new Presence(true, Presence.Show.DND, "in a meeting"));
        Presence presence = session.getPresence();
        assertEquals(Presence.Show.DND, presence.getShow());
        assertEquals("in a meeting", presence.getStatus());
        org.jivesoftware.smack.packet.Presence sent = GTalkServiceJobsTest.next(seen, jid);
        assertEquals(org.jivesoftware.smack.packet.Presence.Mode.DO_NOT_DISTURB, sent.getMode());
        assertEquals("in a meeting", sent.getStatus());
    }

    @Test
    public void chatSessionAskedForTwiceIsTheSameSession() throws Exception {
        IImSession session = GTalkServiceJobsTest.online(device, device.gtalk());
        IChatSession chat = session.createChatSession("bob@localhost");
        assertNotNull(chat);
        assertSame(chat, session.createChatSession("bob@localhost"));
        assertSame(chat, session.getChatSession("bob@localhost"));
    }
}
