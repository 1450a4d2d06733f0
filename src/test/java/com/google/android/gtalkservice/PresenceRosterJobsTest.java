package com.google.android.gtalkservice;

import static com.google.android.gtalkservice.ConnectionJobsTest.reconnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.Im;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.Settings;

/** Presence (own, idle, contacts') and the roster (sync, edits), between alice and bob. */
@RunWith(RobolectricTestRunner.class)
public class PresenceRosterJobsTest extends TwoUsers {
    private static final String HENRY = "henry@localhost", CAROL = "carol@localhost";

    @Test
    public void ownPresenceReachesTheContact() throws Exception {
        signIn(false);
        subscribe(alice, BOB, bob, ALICE);
        bob.setPresence(new Presence(true, Presence.Show.AWAY, "out to lunch"));
        // Away shows as Im.Presence.IDLE (3), as the service maps it both ways.
        assertTrue(device.await(() -> "3 out to lunch".equals(
                presence(alice, BOB, "mode", "status")), 5000));
        Presence own = bob.getPresence();
        assertEquals(Presence.Show.AWAY, own.getShow());
        assertEquals("out to lunch", own.getStatus());
    }

    @Test
    public void ownPresenceIsSentAgainAfterAReconnect() throws Exception {
        signIn(false);
        subscribe(bob, ALICE, alice, BOB);
        alice.setPresence(new Presence(true, Presence.Show.DND, "Dentist, phone off"));
        assertTrue(device.await(() -> "4 Dentist, phone off".equals(
                presence(bob, ALICE, "mode", "status")), 5000));

        int connected = device.broadcasts(Device.CONNECTED).size();
        device.server().disconnect(ALICE);
        assertTrue(device.await(() -> "0".equals(presence(bob, ALICE, "mode")), 5000));
        assertTrue(reconnected(device, connected + 1));
        assertTrue(device.await(() -> "4 Dentist, phone off".equals(
                presence(bob, ALICE, "mode", "status")), 5000));
    }

    @Test
    public void nullPresenceFromAClientIsOffline() throws Exception {
        signIn(false);
        subscribe(bob, ALICE, alice, BOB);
        alice.setPresence(null);
        assertTrue(device.await(() -> "0".equals(presence(bob, ALICE, "mode")), 5000));
        assertFalse(alice.getPresence().isAvailable());
        // The connection still reads the server's frames and comes back after a drop.
        int connected = device.broadcasts(Device.CONNECTED).size();
        device.server().disconnect(ALICE);
        assertTrue(reconnected(device, connected + 1));
        assertEquals(ConnectionState.AUTHENTICATED, alice.getConnectionState().getState());
    }

    @Test
    public void screenOffMakesTheUserIdleUntilPresent() throws Exception {
        // The idle timeout is read when the service starts.
        device.stopService();
        ContentValues values = new ContentValues();
        values.put("name", "gtalk_idle_timeout_ms");
        values.put("value", "30000");
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                Settings.Gservices.CONTENT_URI, values);
        device.startService();
        signIn(false);
        subscribe(alice, BOB, bob, ALICE);

        device.service().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        device.advance(61000); // the heartbeat falls due, after the idle timeout
        // The server shows bob away to his contacts (show away on idle is on by default).
        assertTrue(device.await(() -> "3".equals(presence(alice, BOB, "mode")), 5000));

        device.service().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(device.await(() -> "5".equals(presence(alice, BOB, "mode")), 5000));
    }

    @Test
    public void contactsPresenceReachesRowsAndListeners() throws Exception {
        signIn(false);
        subscribe(alice, BOB, bob, ALICE);
        Listener listener = new Listener();
        alice.addRemoteRosterListener(listener);
        int before = listener.presence.get();

        bob.logout();
        assertTrue(device.await(() -> "0".equals(presence(alice, BOB, "mode")), 5000));
        device.advance(3000); // presence calls are coalesced over 3 s
        assertTrue(device.await(() -> listener.presence.get() > before, 2000));

        // At sign-in the contacts' presence comes in one batch: here that of bob's other client.
        device.stopService();
        XMPPConnection other = device.connect(BOB, "other");
        org.jivesoftware.smack.packet.Presence available =
                new org.jivesoftware.smack.packet.Presence(
                        org.jivesoftware.smack.packet.Presence.Type.AVAILABLE);
        available.setStatus("elsewhere");
        other.sendPacket(available);
        device.startService(); // alice asked to stay signed in
        bind();
        assertTrue(device.await(() -> "5 elsewhere other".equals(
                presence(alice, BOB, "mode", "status", "jid_resource")), 5000));
    }

    @Test
    public void rosterSyncsAtSignInAndWithPushes() throws Exception {
        // Another client of alice puts bob in her roster at the server.
        XMPPConnection other = putInRosterAtServer(ALICE, BOB, "Bob");
        signIn(true);
        assertTrue(device.await(() -> "Bob".equals(contact(alice, BOB, "nickname")), 5000));
        assertTrue(device.await(() -> rosterEtag() != null, 5000));
        String etag = rosterEtag();

        // Signed in again with the same roster, alice keeps her rows and the etag.
        String id = contact(alice, BOB, "_id");
        device.stopService();
        device.startService(); // alice asked to stay signed in
        bind();
        assertEquals(etag, rosterEtag());

        // A push (here of a new contact) updates the rows and tells the listeners.
        Listener listener = new Listener();
        alice.addRemoteRosterListener(listener);
        int before = listener.roster.get();
        other.sendPacket(rosterSet("carol@localhost", "Carol"));
        assertTrue(device.await(() -> "Carol".equals(
                contact(alice, "carol@localhost", "nickname")), 5000));
        assertTrue(device.await(() -> listener.roster.get() > before, 2000));
        assertEquals(id + " Bob", contact(alice, BOB, "_id", "nickname"));
    }

    @Test
    public void eachAccountsRosterKeepsItsOwnRows() throws Exception {
        signIn(true);
        alice.addContact(HENRY, "Henry", null);
        alice.addContact(CAROL, "Carol", null);
        assertTrue(device.await(() -> contact(alice, HENRY, "_id") != null
                && contact(alice, CAROL, "_id") != null, 5000));
        // Bob's other client has put henry in his roster, which bob's sign-in fetches whole.
        putInRosterAtServer(BOB, HENRY, "Henry");
        signInBob();
        assertTrue(device.await(() -> contact(bob, HENRY, "_id") != null, 5000));
        // A push of one contact
        bob.addContact(CAROL, "Carol", null);
        assertTrue(device.await(() -> contact(bob, CAROL, "_id") != null, 5000));
    }

    private String rosterEtag() throws Exception {
        return Im.ContactsEtag.getRosterEtag(device.service().getContentResolver(),
                alice.getAccountId());
    }

    /** Another client of the user puts the contact in the user's roster at the server. */
    private XMPPConnection putInRosterAtServer(String user, String contact, String name)
            throws Exception {
        XMPPConnection other = device.connect(user, "other");
        RosterPacket set = rosterSet(contact, name);
        PacketCollector answer = other.createPacketCollector(new PacketIDFilter(
                set.getPacketID()));
        other.sendPacket(set);
        assertNotNull(answer.nextResult(5000));
        return other;
    }

    private static RosterPacket rosterSet(String user, String name) {
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        packet.addRosterItem(new RosterPacket.Item(user, name));
        return packet;
    }

    @Test
    public void rosterEditsReachTheServerAndComeBack() throws Exception {
        signIn(true);
        alice.addContact(BOB, "Bob", null);
        // subscription status 1: alice's request is pending at the server
        assertTrue(device.await(() -> "Bob 0 1".equals(
                contact(alice, BOB, "nickname", "type", "subscriptionStatus")), 5000));

        // Removing a contact that is not in the local roster sends nothing: the server keeps
        // bob with the request pending, as the edit's push shows.
        device.service().getContentResolver().delete(Im.Contacts.CONTENT_URI, "username=?",
                new String[] { BOB });
        alice.removeContact(BOB);
        alice.editContact(BOB, "Robert", null);
        assertTrue(device.await(() -> "Robert 0 1".equals(
                contact(alice, BOB, "nickname", "type", "subscriptionStatus")), 5000));

        alice.blockContact(BOB);
        assertTrue(device.await(() -> "3".equals(contact(alice, BOB, "type")), 5000));
        alice.pinContact(BOB);
        assertTrue(device.await(() -> "5".equals(contact(alice, BOB, "type")), 5000));
        alice.hideContact(BOB);
        assertTrue(device.await(() -> "4".equals(contact(alice, BOB, "type")), 5000));
        alice.clearContactFlags(BOB);
        assertTrue(device.await(() -> "Robert 0".equals(
                contact(alice, BOB, "nickname", "type")), 5000));
        alice.removeContact(BOB);
        assertTrue(device.await(() -> contact(alice, BOB, "type") == null, 5000));
    }
}
