/*
 * Tests subscription requests, off-the-record settings and avatars between alice and bob on one
 * device. Each test signs in through TwoUsers, acts through the two sessions, and polls contact,
 * presence and avatar rows with device.await. Notifications are counted through Robolectric's
 * NotificationManager shadow. The other XMPP resources opened with device.connect send stanzas as
 * another client of the same user. The vCard test alone uses no service and parses an indented
 * vCard directly.
 */
package com.google.android.gtalkservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Im;
import android.util.Xml;

import com.google.android.gtalkservice.service.GTalkConnectionWrapper;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.SimpleVCardProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Subscriptions, off the record and avatars, between alice and bob. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionOtrAvatarJobsTest extends TwoUsers {
    /**
     * The action whose broadcasts device.record collects and device.broadcasts returns.
     */
    private static final String AVATAR_CHANGED = "android.intent.action.GTALK_AVATAR_CHANGED";
    private static final String CAROL = "carol@localhost";

    /**
     * Counts every notification posted to the service's NotificationManager, read through its
     * Robolectric shadow.
     */
    private int notifications() {
        return shadowOf((NotificationManager) device.service().getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void approvedRequestPutsEachInTheOthersRoster() throws Exception {
        signIn(false);
        alice.addContact(BOB, "Bob", null);
        // bob gets a pending request (status 1, type 5) and a notification
        assertTrue(device.await(() -> "1 5".equals(
                contact(bob, ALICE, "subscriptionStatus", "subscriptionType")), 5000));
        // Bob's pending request raises exactly one notification.
        assertTrue(device.await(() -> notifications() == 1, 2000));

        bob.approveSubscriptionRequest(ALICE, "Alice", null);
        // alice subscribes to bob (type 2, to), bob lets alice see him (type 3, from)
        assertTrue(device.await(() -> "Bob 0 2".equals(
                contact(alice, BOB, "nickname", "subscriptionStatus", "subscriptionType")), 5000));
        assertTrue(device.await(() -> "Alice 0 3".equals(
                contact(bob, ALICE, "nickname", "subscriptionStatus", "subscriptionType")), 5000));
        // Approving the request removes its notification.
        assertTrue(device.await(() -> notifications() == 0, 2000));
    }

    @Test
    public void declinedRequestIsRefusedAndRemoved() throws Exception {
        signIn(false);
        alice.addContact(BOB, "Bob", null);
        // Waiting for the notification ensures bob has the request before he declines it.
        assertTrue(device.await(() -> notifications() == 1, 5000));

        bob.declineSubscriptionRequest(ALICE);
        // Declining deletes alice's row from bob's contacts.
        assertTrue(device.await(() -> contact(bob, ALICE, "_id") == null, 5000));
        // alice's request is no longer pending at the server
        assertTrue(device.await(() -> "0 0".equals(
                contact(alice, BOB, "subscriptionStatus", "subscriptionType")), 5000));
        // The decline also clears the notification.
        assertTrue(device.await(() -> notifications() == 0, 2000));
    }

    @Test
    public void subscribedFromAResourceReplacesThePendingRequest() throws Exception {
        signIn(false);
        bob.addContact(ALICE, null, null);
        // alice has bob's pending request: a contact row with no presence row
        assertTrue(device.await(() -> "1 5".equals(
                contact(alice, BOB, "subscriptionStatus", "subscriptionType")), 5000));
        assertNull(presence(alice, BOB, "mode"));

        // bob approves alice from one of his resources; the stanza reaches alice's listeners
        // as any received one does.
        Presence subscribed = new Presence(Presence.Type.SUBSCRIBED);
        subscribed.setFrom(BOB + "/phone");
        // Unwraps the default connection down to its Smack XMPPConnection, so a stanza can be fed
        // in as if it had come from the server.
        XMPPConnection connection = ((GTalkConnectionWrapper) gtalk.getDefaultConnection())
                .getGTalkConnection().getConnection();
        // processPacket is private, so it is reached by reflection and opened with setAccessible
        // before the call.
        Method received = XMPPConnection.class.getDeclaredMethod("processPacket", Packet.class,
                long.class);
        received.setAccessible(true);
        received.invoke(connection, subscribed, 0L);

        // The pending row gives way to a roster contact, whose presence the service keeps.
        assertTrue(device.await(() -> "0".equals(presence(alice, BOB, "mode")), 5000));
    }

    @Test
    public void offTheRecordWithAContact() throws Exception {
        signIn(false);
        alice.addContact(BOB, "Bob", null);
        // Status 1 means alice's request to bob is still pending.
        assertTrue(device.await(() -> "Bob 1".equals(
                contact(alice, BOB, "nickname", "subscriptionStatus")), 5000));
        // Waits for bob's row for alice, so the later push has a row to update.
        assertTrue(device.await(() -> contact(bob, ALICE, "_id") != null, 5000));

        alice.goOffRecordWithContacts(new ArrayList<String>(Arrays.asList(BOB)), true);
        // 2: set by the user, 3: set by the contact
        assertTrue(device.await(() -> "2".equals(contact(alice, BOB, "otr")), 5000));
        assertTrue(device.await(() -> "3".equals(contact(bob, ALICE, "otr")), 5000));
        assertTrue(alice.isOffRecordWithContact(BOB));

        IChatSession chat = alice.createChatSession(BOB);
        assertTrue(chat.isOffTheRecord());
        chat.sendChatMessage("not for the record");
        // The two URIs separate off-the-record messages from kept ones for the same contact and
        // account.
        Uri otr = Im.Messages.getOtrMessagesContentUriByContact(alice.getAccountId(), BOB);
        Uri kept = Im.Messages.getContentUriByContact(alice.getAccountId(), BOB);
        assertTrue(device.await(() -> row(otr, "body", "body='not for the record'") != null,
                5000));
        // The message is only in the off-the-record store, not in the kept history.
        assertNull(row(kept, "body", "body='not for the record'"));

        // bob turns it off: the server's push changes alice's setting too
        bob.goOffRecordWithContacts(new ArrayList<String>(Arrays.asList(ALICE)), false);
        assertTrue(device.await(() -> "0".equals(contact(alice, BOB, "otr")), 5000));
        // The session's own answer follows the row that bob's push changed.
        assertFalse(alice.isOffRecordWithContact(BOB));
    }

    /** Alice alone goes off the record with bob and carol, and has the server's OTR etag. */
    private void aliceOffRecordWithBobAndCarol() throws Exception {
        signIn(true);
        // Editing a contact with null name and groups puts bob and carol in alice's roster, so
        // their otr values can be set.
        alice.editContact(BOB, null, null);
        alice.editContact(CAROL, null, null);
        alice.goOffRecordWithContacts(new ArrayList<String>(Arrays.asList(BOB, CAROL)), true);
        assertTrue(device.await(() -> "2".equals(contact(alice, BOB, "otr"))
                && "2".equals(contact(alice, CAROL, "otr")), 5000));
    }

    private String otrEtag(IImSession session) throws Exception {
        return Im.ContactsEtag.getOtrEtag(device.service().getContentResolver(),
                session.getAccountId());
    }

    @Test
    public void secondAccountsSignInLeavesTheFirstOffTheRecord() throws Exception {
        aliceOffRecordWithBobAndCarol();
        signInBob();
        // Bob's sign-in fetches his own OTR etag, and alice's two rows must stay off the record
        // afterwards.
        assertTrue(device.await(() -> otrEtag(bob) != null, 5000));
        assertEquals("2", contact(alice, BOB, "otr"));
        assertEquals("2", contact(alice, CAROL, "otr"));
    }

    @Test
    public void signInWithAnUnchangedOffTheRecordListKeepsIt() throws Exception {
        aliceOffRecordWithBobAndCarol();
        // The etag must exist before the restart, so the next sign-in has a stored value to
        // compare against.
        assertTrue(device.await(() -> otrEtag(alice) != null, 5000));
        device.stopService();
        device.startService(); // alice asked to stay signed in
        bind();
        // The condition never holds, so this waits the full second, giving the sign-in time to
        // change the rows before they are checked.
        device.await(() -> false, 1000);
        assertEquals("2", contact(alice, BOB, "otr"));
        assertEquals("2", contact(alice, CAROL, "otr"));
    }

    /**
     * Builds a JPEG of one solid colour at quality 75, used as stored avatar data.
     */
    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
        return out.toByteArray();
    }

    /**
     * The avatar URI is CONTENT_URI_AVATARS_BY followed by the session's provider id and account
     * id.
     */
    private static Uri avatars(IImSession session) throws Exception {
        return Uri.parse(Im.Avatars.CONTENT_URI_AVATARS_BY + "/"
                + session.getServiceProviderId() + "/" + session.getAccountId());
    }

    private byte[] avatar(IImSession session, String user) throws Exception {
        Cursor c = device.service().getContentResolver().query(avatars(session),
                new String[] { "data" },
                "contact=?", new String[] { user }, null);
        try {
            // Returns null when the user has no avatar row yet, which is what the await conditions
            // test.
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void uploadedAvatarReachesTheContactAndTheUser() throws Exception {
        signIn(false);
        subscribe(bob, ALICE, alice, BOB); // bob sees alice
        // alice's other client, online: alice's own presence then reaches this device
        XMPPConnection other = device.connect(ALICE, "other");
        // An available presence from alice's other resource makes her own presence reach this
        // device, so her service learns that her picture changed.
        other.sendPacket(new Presence(Presence.Type.AVAILABLE));
        // Starts recording AVATAR_CHANGED broadcasts before the upload, so the first one is
        // captured.
        device.record(AVATAR_CHANGED);

        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // A 200 by 150 opaque red picture.
        picture.eraseColor(0xffff0000);
        alice.uploadAvatar(picture);
        // Bob's service fetches it when alice's presence carries its hash; at most 96 px.
        assertTrue(device.await(() -> avatar(bob, ALICE) != null, 5000));
        byte[] data = avatar(bob, ALICE);
        Bitmap fetched = BitmapFactory.decodeByteArray(data, 0, data.length);
        // 66 by 50 is the 200 by 150 picture at a third of its size, with 200/3 rounded down.
        assertEquals(66, fetched.getWidth());
        assertEquals(50, fetched.getHeight());
        // Alice's own picture changed: her service fetches it and tells the apps.
        assertTrue(device.await(() -> !device.broadcasts(AVATAR_CHANGED).isEmpty(), 5000));
        Intent changed = device.broadcasts(AVATAR_CHANGED).get(0);
        assertEquals(ALICE, changed.getStringExtra("from"));
        // The broadcast carries the sender as "from" and alice's account id as "accountId".
        assertEquals(alice.getAccountId(), changed.getLongExtra("accountId", 0));

        // uploadAvatarFromDb sends the picture stored for the user.
        byte[] stored = jpeg(40, 40, 0xff0000ff);
        ContentValues values = new ContentValues();
        values.put("contact", ALICE);
        values.put("data", stored);
        values.put("hash", "stored");
        device.service().getContentResolver().insert(avatars(alice), values);
        alice.uploadAvatarFromDb();
        // Bob receives exactly the stored bytes, byte for byte.
        assertTrue(device.await(() -> Arrays.equals(stored, avatar(bob, ALICE)), 5000));
        // A stored picture over 96 px is not sent.
        values.put("data", jpeg(120, 120, 0xff00ff00));
        device.service().getContentResolver().insert(avatars(alice), values);
        alice.uploadAvatarFromDb();
        // Waits the full second, because nothing is expected to change.
        device.await(() -> false, 1000);
        // Bob still has the 40 by 40 picture, so the oversized one was never sent.
        assertArrayEquals(stored, avatar(bob, ALICE));
    }

    @Test
    public void prettyPrintedVCardKeepsItsPhoto() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // The indentation puts whitespace text between the tags, and the parser must skip it to
        // reach BINVAL.
        parser.setInput(new StringReader("<vCard xmlns='vcard-temp'>\n <PHOTO>\n"
                + "  <TYPE>image/jpeg</TYPE>\n  <BINVAL>AQID</BINVAL>\n </PHOTO>\n</vCard>"));
        // next() moves the parser onto the vCard start tag, where parseIQ begins.
        parser.next();
        VCard vCard = (VCard) new SimpleVCardProvider().parseIQ(parser);
        // The BINVAL text must come back as exactly these three bytes.
        assertArrayEquals(new byte[] { 1, 2, 3 }, vCard.getAvatar());
    }
}
