/*
 * Tests group chat between the two signed-in accounts, alice and bob. Rooms are created, joined,
 * talked in, left and declined, and a one-to-one chat is turned into a room by inviting a contact.
 * Results are observed through invitation and chat listeners, the contacts and group-member rows,
 * and bob's notification text. Most steps run asynchronously in the service, so each check polls
 * with device.await under a timeout. The last test blocks alice's message listener with two
 * latches, so that an invitation arrives while her join to the same room is pending.
 */
package com.google.android.gtalkservice;

import static com.google.android.gtalkservice.ChatJobsTest.chats;
import static com.google.android.gtalkservice.ChatJobsTest.messages;
import static com.google.android.gtalkservice.ChatJobsTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.provider.Im;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group chats between the device's two accounts, and the invitation notification. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobsTest extends TwoUsers {
    /**
     * Signs both accounts in before each test.
     */
    @Before
    public void signIn() throws Exception {
        signInAsContacts();
    }

    /** An invitation listener that records "room inviter" of each invitation. */
    static class Invitations extends IGroupChatInvitationListener.Stub {
        /**
         * The list is synchronized because the test thread polls it through await while
         * invitations are added on another thread.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public boolean onInvitationReceived(GroupChatInvitation invitation) {
            calls.add(invitation.getRoomAddress() + " " + invitation.getInviter());
            return true;
        }

        String room() {
            // Takes the room from the first recorded invitation by splitting "room inviter" at its
            // first space.
            return calls.get(0).split(" ")[0];
        }
    }

    /** The id of the owner's group contact for a room, or 0. */
    private long group(IImSession owner, String room) throws Exception {
        // The contact helper returns null when the owner has no row for the room, and that becomes
        // 0 here.
        String id = contact(owner, room, "_id");
        // Returning 0 lets a test assert that the group contact is gone, as in the leave and
        // decline tests.
        return id == null ? 0 : Long.parseLong(id);
    }

    private List<String> members(IImSession owner, String room) throws Exception {
        // Looks up the members under the owner's group contact id. Each account lists only the
        // other participants, as the join assertions show.
        return rows(ContentUris.withAppendedId(Im.GroupMembers.CONTENT_URI, group(owner, room)),
                "nickname", null);
    }

    @Test
    public void createdRoomIsJoinedTalkedInAndLeft() throws Exception {
        Invitations invitations = new Invitations();
        bob.addGroupChatInvitationListener(invitations);
        // Creating a room with BOB as an invitee sends him an invitation, which both his listener
        // and his notification report.
        alice.createGroupChatSession("alice", new String[] { BOB });
        assertTrue(device.await(() -> invitations.calls.size() == 1
                && notification(bob) != null, 5000));
        String room = invitations.room();
        assertEquals(room + " " + ALICE, invitations.calls.get(0));
        assertEquals("Group chat invitation|", notification(bob));

        Events aliceRoom = new Events(), bobRoom = new Events();
        // Alice's room session appears only once creating the room has completed, so the listeners
        // can be attached only after this wait.
        assertTrue(device.await(() -> alice.getChatSession(room) != null, 5000));
        alice.getChatSession(room).addRemoteChatListener(aliceRoom);
        bob.getChatSession(room).addRemoteChatListener(bobRoom);
        // Joining is what raises the two "joined" events below and clears bob's invitation
        // notification.
        bob.joinGroupChatSession(room, "bob", null);
        assertNull(notification(bob));
        assertTrue(device.await(() -> aliceRoom.has("joined " + room + " bob")
                && bobRoom.has("joined " + room + " alice"), 5000));
        assertEquals(Arrays.asList("bob"), members(alice, room));
        assertEquals(Arrays.asList("alice"), members(bob, room));

        bob.getChatSession(room).sendChatMessage("hi all");
        alice.getChatSession(room).sendChatMessage("hello");
        assertTrue(device.await(() -> aliceEvents.has("new " + room + " hi all")
                && bobEvents.has("new " + room + " hello"), 5000));
        // Bob's chat list for the room holds only alice's line, not his own "hi all".
        assertEquals(Arrays.asList("alice: hello"), chats(bob, room));

        bob.getChatSession(room).leave();
        // Alice's stored room messages, excluding type 0, must be exactly these three rows in this
        // order once bob has left.
        assertTrue(device.await(() -> aliceRoom.has("left " + room + " bob")
                && rows(messages(alice), "type,nickname,body", "is_muc=1 AND type<>0").equals(
                        Arrays.asList("2 bob null", "1 bob hi all", "5 bob null")), 5000));
        assertEquals(Collections.emptyList(), members(alice, room));
        // Leaving removes bob's group contact for the room.
        assertEquals(0, group(bob, room));
    }

    @Test
    public void joiningOneRoomLeavesTheOtherInvitationNotified() throws Exception {
        Invitations invitations = new Invitations();
        bob.addGroupChatInvitationListener(invitations);
        alice.createGroupChatSession("alice", new String[] { BOB });
        // A second call creates a second room, so bob gets two invitations and the notification
        // lists both.
        alice.createGroupChatSession("alice", new String[] { BOB });
        assertTrue(device.await(() -> invitations.calls.size() == 2
                && "New chat messages|alice@localhost, alice@localhost".equals(notification(bob)),
                5000));
        // The invitations came with an empty reason, which the second entry still shows.
        bob.joinGroupChatSession(invitations.room(), "bob", null);
        // With one invitation still open, the notification goes back to its single-invitation
        // text.
        assertEquals("Group chat invitation|", notification(bob));
    }

    @Test
    public void invitedContactTurnsTheChatIntoARoomAndTheInviteeDeclines() throws Exception {
        // A second resource of alice is opened to see what bob's service sends back to her.
        XMPPConnection other = device.connect(ALICE, "other");
        List<String> declines = Collections.synchronizedList(new ArrayList<String>());
        // Records the XML of every message stanza that the other resource receives.
        other.addPacketListener(p -> declines.add(p.toXML()), new PacketTypeFilter(Message.class));
        Invitations invitations = new Invitations();
        bob.addGroupChatInvitationListener(invitations);
        IChatSession chat = alice.createChatSession(BOB);
        Events chatEvents = new Events();
        chat.addRemoteChatListener(chatEvents);
        chat.sendChatMessage("hi");
        // Bob's session with alice exists only after her "hi" has reached him.
        assertTrue(device.await(() -> bob.getChatSession(ALICE) != null, 5000));

        // Inviting a third contact is what converts the one-to-one chat into a room.
        chat.inviteContact("carol@localhost");
        assertTrue(device.await(() -> invitations.calls.size() == 1
                && "New chat messages|alice@localhost, alice".equals(notification(bob)), 5000));
        String room = invitations.room();
        // Both one-to-one chats became the room.
        assertTrue(device.await(() -> chatEvents.has("converted " + BOB + " " + room), 5000));
        assertTrue(chat.isGroupChat());
        assertEquals(Collections.emptyList(), chats(alice, BOB));
        assertEquals(Collections.emptyList(), chats(bob, ALICE));
        assertTrue(bob.getChatSession(room).isGroupChat());

        bob.declineGroupChatInvitation(room, ALICE);
        // Declining drops bob's session and group contact for the room. His notification returns
        // to alice's earlier message.
        assertNull(bob.getChatSession(room));
        assertEquals(0, group(bob, room));
        assertEquals("alice|hi", notification(bob));
        assertTrue(device.await(() -> declines.size() == 1, 5000));
        // The decline must reach alice's other resource. The stanza's XML serves as the failure
        // message.
        assertTrue(declines.get(0), declines.get(0).contains("<decline from=\"" + BOB));
    }

    @Test
    public void invitationToARoomBeingJoinedIsIgnored() throws Exception {
        // Bob's other client is in a room. Alice's service is still busy with bob's last message
        // when bob invites her to the room and she asks to join it, so the invitation comes in
        // while her join is pending.
        String room = "private-chat-desk@groupchat.google.com";
        // busy is released when alice's listener starts handling bob's message, and done lets that
        // listener return.
        CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
        // The listener stays in newMessageReceived for up to 5 s, so alice's service is still
        // handling that message while the later steps run.
        alice.addRemoteChatListener(new Events() {
            @Override
            public void newMessageReceived(String from, String body) {
                busy.countDown();
                try {
                    done.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        Invitations invitations = new Invitations();
        alice.addGroupChatInvitationListener(invitations);
        XMPPConnection other = device.connect(BOB, "desk");
        try {
            // Bob's desk resource joins the room as "bobby" with a MUC initial presence.
            Presence join = new Presence(Presence.Type.AVAILABLE);
            join.setTo(room + "/bobby");
            join.addExtension(new MUCInitialPresence());
            other.sendPacket(join);
            Message hold = new Message();
            hold.setTo(ALICE);
            hold.setType(Message.Type.CHAT);
            hold.setBody("one moment");
            other.sendPacket(hold);
            // The invite goes to the room address, with an invite extension addressed to alice.
            Message invite = new Message();
            invite.setTo(room);
            MUCUser x = new MUCUser();
            x.setInvite(new MUCUser.Invite());
            x.getInvite().setTo(ALICE);
            invite.addExtension(x);
            other.sendPacket(invite);
            // Once the server answers this, it has relayed the invitation to alice.
            RosterPacket request = new RosterPacket();
            // The collector is created before the request is sent, so the reply cannot arrive
            // before anyone is listening for it.
            PacketCollector collector =
                    other.createPacketCollector(new PacketIDFilter(request.getPacketID()));
            other.sendPacket(request);
            assertNotNull(collector.nextResult(5000));
            // Confirms that alice's listener is now blocked, before she asks to join.
            assertTrue(busy.await(5, TimeUnit.SECONDS));

            alice.joinGroupChatSession(room, "alice", null);
            // Releases the blocked listener once the join request has been made.
            done.countDown();
            // The room's answer to her join makes the session; the invitation changes nothing.
            assertTrue(device.await(() -> alice.getChatSession(room) != null, 5000));
            assertEquals(Collections.emptyList(), invitations.calls);
            // Alice ends with exactly one type 2 contact row, and it is the room.
            assertEquals(Arrays.asList(room), rows(Im.Contacts.CONTENT_URI, "username",
                    "account=? AND type=2", String.valueOf(alice.getAccountId())));
        } finally {
            // Counting down again in finally ensures a failed assertion never leaves the listener
            // waiting out its 5 s.
            done.countDown();
        }
    }
}
