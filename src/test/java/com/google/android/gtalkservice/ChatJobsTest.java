/*
 * Tests the one-to-one chat between the two signed-in accounts through their IImSession and
 * IChatSession calls. Each test checks the results in three places: the Im provider's message and
 * chat rows for each account, the events each account's listener records (bobEvents, aliceEvents),
 * and the notification that the Robolectric NotificationManager shadow holds. Delivery passes
 * through the chat server asynchronously. Each step therefore waits with device.await, which runs
 * the host until a condition holds or the time runs out, before the plain assertions that follow
 * read the settled state.
 */
package com.google.android.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.Im;

import com.google.android.gtalkservice.extensions.ChatClosed;
import com.google.android.gtalkservice.extensions.ChatRead;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One-to-one chats between the device's two accounts, both signed in by the service: sending and
 * receiving, read and closed state, housekeeping and the chat notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends TwoUsers {
    @Before
    public void signIn() throws Exception {
        // chats() below finds chat rows only through a contacts row whose username matches, so
        // every test needs each account to hold the other as a contact.
        signInAsContacts();
    }

    static Uri messages(IImSession owner) throws Exception {
        // Message rows of one account only; rows() reads them with a column list and an optional
        // selection.
        return Im.Messages.getContentUriByAccount(owner.getAccountId());
    }

    /** The last_unread_message of the owner's chats with a contact (one per chat row). */
    static List<String> chats(IImSession owner, String contact) throws Exception {
        // The subquery matches chat rows to the contact by username, giving one string per chat
        // row. An empty list means no chat row exists, and "null" means a row whose unread mark is
        // cleared.
        return rows(ContentUris.withAppendedId(Im.Chats.CONTENT_URI_BY_ACCOUNT,
                owner.getAccountId()), "last_unread_message",
                "contact_id IN (SELECT _id FROM contacts WHERE username=?)", contact);
    }

    /** The chat notification of the session's provider, or null when there is none. */
    static Notification posted(IImSession session) throws Exception {
        // The notification id is the provider id narrowed to int, so every account of one provider
        // reads the same notification.
        return shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class))
                .getNotification((int) session.getServiceProviderId());
    }

    /** The chat notification of the provider as "title|text", or null when there is none. */
    static String notification(IImSession session) throws Exception {
        Notification n = posted(session);
        // Reading a null title or text through string concatenation yields "null" in that half
        // rather than throwing.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void sentMessageIsStoredAndReachesTheContact() throws Exception {
        alice.createChatSession(BOB).sendChatMessage("hi bob");

        // Waits for both the logged event and the posted notification; the checks below read rows
        // and the notification without waiting again.
        assertTrue(device.await(() -> bobEvents.has("new " + ALICE + " hi bob")
                && notification(bob) != null, 5000));
        // The sender's copy is stored with type 0 and its chat keeps no unread message, while
        // bob's copy has type 1 and his chat keeps the body as last unread.
        assertEquals(Arrays.asList("0 hi bob"), rows(messages(alice), "type,body", null));
        assertEquals(Arrays.asList("null"), chats(alice, BOB));
        assertEquals(Arrays.asList("1 hi bob"), rows(messages(bob), "type,body", null));
        assertEquals(Arrays.asList("hi bob"), chats(bob, ALICE));
        assertEquals("alice|hi bob", notification(bob));
        // A tap opens bob's messages with alice.
        assertEquals(Im.Messages.getContentUriByContact(bob.getAccountId(), ALICE),
                shadowOf(posted(bob).contentIntent).getSavedIntent().getData());
    }

    @Test
    public void emptyAndOverlongMessagesAreNotSent() throws Exception {
        // A second client signed in as bob shows what the server itself relays to bob, apart from
        // what the service stores.
        XMPPConnection other = device.connect(BOB, "other");
        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        other.addPacketListener(p -> received.add(((Message) p).getBody()),
                new PacketTypeFilter(Message.class));
        IChatSession chat = alice.createChatSession(BOB);
        // 2001 characters is one more than the longest body that goes out, which is 2000. The
        // accepted message is sent last, so its arrival marks the point by which anything sent
        // earlier would have arrived.
        char[] body = new char[2001];
        Arrays.fill(body, 'x');
        chat.sendChatMessage("");
        chat.sendChatMessage(new String(body));
        String longest = new String(body, 0, 2000);
        chat.sendChatMessage(longest);

        // The server relays in order: the longest allowed message is all that bob gets.
        assertTrue(device.await(() -> received.contains(longest), 5000));
        assertEquals(Arrays.asList(longest), received);
        // Alice's table holds an error row of type 7 for the overlong body and the sent
        // 2000-character message; the empty body leaves no row at all.
        assertEquals(Arrays.asList("7 Message too long, not sent.", "0 " + longest),
                rows(messages(alice), "type,body", null));
    }

    @Test
    public void messageToUnknownAddressGetsItsError() throws Exception {
        alice.createChatSession("nobody@localhost").sendChatMessage("anyone?");

        // The row is first stored as sent and then takes the server's 404 error code and
        // condition, so the test polls until all four columns match.
        assertTrue(device.await(() -> rows(messages(alice), "type,body,err_code,err_msg",
                "contact=?", "nobody@localhost").equals(
                        Arrays.asList("0 anyone? 404 recipient-unavailable")), 5000));
    }

    @Test
    public void markAsReadClearsTheUnreadMarkAndTellsTheServer() throws Exception {
        XMPPConnection other = device.connect(BOB, "other");
        List<Packet> reads = Collections.synchronizedList(new ArrayList<Packet>());
        other.addPacketListener(reads::add, new PacketTypeFilter(ChatRead.class));
        alice.createChatSession(BOB).sendChatMessage("read me");
        // Marks as read only after the message has arrived, so the later clear cannot come before
        // the unread mark it should remove.
        assertTrue(device.await(() -> chats(bob, ALICE).equals(Arrays.asList("read me")), 5000));

        bob.getChatSession(ALICE).markAsRead();
        // Both effects are required: the local mark goes back to null, and exactly one ChatRead
        // packet reaches the other client.
        assertTrue(device.await(() -> chats(bob, ALICE).equals(Arrays.asList("null"))
                && reads.size() == 1, 5000));
        // The ChatRead names the contact whose chat was read, alice, not the reader.
        assertEquals(ALICE, ((ChatRead) reads.get(0)).getUser());
    }

    @Test
    public void readAndClosedNoticesFromTheOtherClient() throws Exception {
        alice.createChatSession(BOB).sendChatMessage("hello");
        assertTrue(device.await(() -> notification(bob) != null, 5000));
        // This client connects only after the notification is up, so the read notice below has
        // something to cancel.
        XMPPConnection other = device.connect(BOB, "other");
        // Bob reads the chat on his other client, then closes it there.
        other.sendPacket(new ChatRead(ALICE));
        // One ChatRead from another client logs a read event, clears the unread mark and cancels
        // the notification.
        assertTrue(device.await(() -> bobEvents.has("read " + ALICE)
                && chats(bob, ALICE).equals(Arrays.asList("null"))
                && notification(bob) == null, 5000));

        other.sendPacket(new ChatClosed(ALICE));
        assertTrue(device.await(() -> bobEvents.has("closed " + ALICE), 5000));
        // A ChatClosed removes both the chat row and the live session, not just the unread state.
        assertEquals(Collections.emptyList(), chats(bob, ALICE));
        assertNull(bob.getChatSession(ALICE));
    }

    @Test
    public void draftIsKeptAndLeaveRemovesTheChat() throws Exception {
        IChatSession chat = alice.createChatSession(BOB);
        chat.saveUnsentComposedMessage("draft");
        // The draft is fetched through a fresh lookup of the session, not through the object that
        // saved it.
        assertEquals("draft", alice.getChatSession(BOB).getUnsentComposedMessage());

        chat.leave();
        assertNull(alice.getChatSession(BOB));
        assertEquals(Collections.emptyList(), chats(alice, BOB));
    }

    @Test
    public void pruneKeepsUnreadChatsAndCloseAllRemovesEveryChat() throws Exception {
        alice.createChatSession(BOB).sendChatMessage("one");
        assertTrue(device.await(() -> chats(bob, ALICE).equals(Arrays.asList("one")), 5000));
        // Runs the host for 20 ms with a condition that never holds, only so that both chats are
        // older than the prune's cutoff.
        device.await(() -> false, 20);

        // Alice's chat is read, bob's has an unread message; both are older than now.
        alice.pruneOldChatSessions(0);
        bob.pruneOldChatSessions(0);
        assertNull(alice.getChatSession(BOB));
        assertEquals(Collections.emptyList(), chats(alice, BOB));
        // Alice's listener logs the pruned chat's close with null in the place of a name.
        assertTrue(aliceEvents.has("closed null"));
        // Bob's chat survives the same prune because it still has the unread message "one".
        assertNotNull(bob.getChatSession(ALICE));

        alice.createChatSession(BOB).sendChatMessage("two");
        assertTrue(device.await(() -> chats(bob, ALICE).equals(Arrays.asList("two")), 5000));
        bob.closeAllChatSessions();
        assertNull(bob.getChatSession(ALICE));
        assertEquals(Collections.emptyList(), chats(bob, ALICE));
        // closeAllChatSessions removes chats only from the calling account: bob's chat goes even
        // though "two" is unread, while alice's row stays with no unread mark.
        assertEquals(Arrays.asList("null"), chats(alice, BOB));
    }

    @Test
    public void notificationListsEverySenderUntilDismissed() throws Exception {
        // Both accounts belong to the GTalk provider, so they share its one notification.
        long provider = alice.getServiceProviderId();
        bob.createChatSession(ALICE).sendChatMessage("from bob");
        // With a single sender the title is the sender's name and the text is the message body.
        assertTrue(device.await(() -> "bob|from bob".equals(notification(alice)), 5000));
        alice.createChatSession(BOB).sendChatMessage("from alice");
        // A second sender switches to a generic title that lists the senders; the list reads
        // "alice, bob" although bob wrote first.
        assertTrue(device.await(() -> "New chat messages|alice, bob".equals(notification(alice)),
                5000));

        // Dismissing one sender leaves the other, so the notification goes back to the
        // single-sender form for bob.
        gtalk.dismissNotificationFor(ALICE, provider);
        assertEquals("bob|from bob", notification(alice));
        gtalk.dismissNotifications(provider);
        assertNull(notification(alice));

        // The dismissed senders are forgotten: the next message starts a new list.
        alice.getChatSession(BOB).sendChatMessage("again");
        // Alice's session with bob still exists, so sending through it needs no new chat.
        assertTrue(device.await(() -> "alice|again".equals(notification(alice)), 5000));
    }
}
