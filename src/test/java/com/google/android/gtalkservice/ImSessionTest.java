/*
 * Calls the signed-in service's IM session as a client would. Connection state listeners are
 * called only when the state actually changes, and asking twice for the same contact's chat
 * returns the same session object.
 */
package com.google.android.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The IM session as a client calls it (ImSessionWrapper) on the signed-in service; setPresence
 * is PresenceRosterJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSessionTest extends TwoUsers {
    @Test
    public void stateChangeReachesAListenerOnceAndASameStateDoesNot() throws Exception {
        IGTalkService gtalk = device.gtalk();
        // Waits for the first connection before the default session is used.
        assertTrue(ConnectionJobsTest.connected(device, 1));
        IImSession session = gtalk.getDefaultConnection().getDefaultImSession();
        // A copy-on-write list lets the listener append from another thread while the test reads
        // it.
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        session.addConnectionStateListener(new IConnectionStateListener.Stub() {
            public void connectionStateChanged(ConnectionState state, int error) {
                states.add(state.getState());
            }
        });
        session.login("alice@localhost", null, true);
        // The assertion runs immediately with no await, so the listener call has arrived before
        // login returns.
        assertEquals(List.of(ConnectionState.ONLINE), states);
        // Signing in again sets ONLINE once more: no change, no call.
        session.login("alice@localhost", null, true);
        assertEquals(List.of(ConnectionState.ONLINE), states);
    }

    @Test
    public void chatSessionAskedForTwiceIsTheSameSession() throws Exception {
        signIn(true);
        IChatSession chat = alice.createChatSession("bob@localhost");
        assertNotNull(chat);
        // assertSame checks that it is the same object, not merely an equal one.
        assertSame(chat, alice.createChatSession("bob@localhost"));
        assertSame(chat, alice.getChatSession("bob@localhost"));
    }
}
