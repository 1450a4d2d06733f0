/*
 * Tests for DatabaseHelper's static writes and lookups, run against the ImProvider stub through
 * the application's ContentResolver. Each test writes rows with one helper and checks them with
 * another helper or a direct query. A fresh provider is registered before every test, so no rows
 * carry over between tests. The last test swaps in a provider whose queries return no cursor, to
 * check the lookups' fallbacks.
 */
package com.google.android.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Im;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.ImProvider;

/** The IM provider's rows as DatabaseHelper writes them and the service's lookups read them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Binds the stub provider to its authority, so any resolver query on the Im URIs reaches
        // it.
        Robolectric.setupContentProvider(ImProvider.class, ImProvider.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The values are copied into a new ArrayList, giving a resizable list rather than the
     * fixed-size view that Arrays.asList returns.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<String>(Arrays.asList(values));
    }

    /** The id of the provider's only active account, failing if there is not exactly one. */
    private long activeAccount(long providerId) {
        // The query selects only the provider's rows with active=1, so inactive accounts of the
        // same provider are not counted.
        Cursor c = mResolver.query(Im.Account.CONTENT_URI, new String[] { "_id" },
                "provider=? AND active=1", new String[] { String.valueOf(providerId) }, null);
        try {
            // Exactly one active row per provider is the rule that the account test checks.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void addOrUpdateAccountKeepsOneActiveAccountPerProvider() {
        long alice = DatabaseHelper.addOrUpdateAccount(mResolver, 1, "alice@localhost", "a", false);
        // Bob is added after alice on provider 1, so his row becomes provider 1's active account.
        long bob = DatabaseHelper.addOrUpdateAccount(mResolver, 1, "bob@localhost", "b", false);
        // Carol is on provider 2, which keeps provider 2's active account separate from provider
        // 1's.
        long carol = DatabaseHelper.addOrUpdateAccount(mResolver, 2, "carol@localhost", "c", false);
        assertTrue(alice > 0 && bob > 0 && bob != alice);
        assertEquals(bob, activeAccount(1));

        // Coming back to an account reuses its row, with the new password and lock.
        assertEquals(alice,
                DatabaseHelper.addOrUpdateAccount(mResolver, 1, "alice@localhost", "a2", true));
        assertEquals(alice, activeAccount(1));
        assertEquals(carol, activeAccount(2));
        Cursor c = mResolver.query(Im.Account.CONTENT_URI, new String[] { "pw", "locked" },
                "_id=" + alice, null, null);
        c.moveToFirst();
        assertEquals("a2", c.getString(0));
        // The locked flag passed as true is stored as the integer 1.
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void bulkContactsAreFoundByTheBareboneLookups() {
        // The lists run in parallel: element 0 of each list describes alice and element 1
        // describes bob. The 7 is the same value the lookups below pass.
        DatabaseHelper.addBulkContacts(mResolver, Im.Contacts.BULK_CONTENT_URI, 1, 7, 0,
                list("alice@localhost", "bob@localhost"), list("Alice", ""), list("0", "3"),
                list("0", "1"), list("4", "2"), list("0", "0"), list("0", "1"));
        long alice = DatabaseHelper.getIdForContact(mResolver, "alice@localhost", 7);
        assertTrue(alice > 0);
        assertTrue(DatabaseHelper.rosterHasContact(mResolver, "bob@localhost", 7));
        // The same username under 8 finds nothing, so the lookups are scoped by that argument.
        assertFalse(DatabaseHelper.rosterHasContact(mResolver, "bob@localhost", 8));
        assertEquals("Alice", DatabaseHelper.getNicknameForContact(mResolver, "alice@localhost", 7));
        // Bob was given an empty nickname, and the lookup returns the local part of his username
        // instead.
        assertEquals("bob", DatabaseHelper.getNicknameForContact(mResolver, "bob@localhost", 7));

        // The update rewrites only bob's row, replacing his nickname with "Bobby".
        DatabaseHelper.updateBulkContacts(mResolver, Im.Contacts.BULK_CONTENT_URI, 1, 7, 0,
                list("bob@localhost"), list("Bobby"), list("0"), list("0"), list("4"),
                list("0"), list("0"));
        assertEquals("Bobby", DatabaseHelper.getNicknameForContact(mResolver, "bob@localhost", 7));

        // A roster contact has a presence row; a pending subscription request has none, which is
        // how SubscriptionManager tells the two apart.
        assertTrue(DatabaseHelper.presenceHasUser(mResolver, alice));
        DatabaseHelper.addContact(mResolver, 1, 7, 0, "carol@localhost", "carol@localhost", 0, 1, 5);
        long carol = DatabaseHelper.getIdForContact(mResolver, "carol@localhost", 7);
        assertTrue(carol > 0);
        assertFalse(DatabaseHelper.presenceHasUser(mResolver, carol));
    }

    @Test
    public void otrChangeReachesTheOpenOtrCursor() {
        DatabaseHelper.addContact(mResolver, 1, 7, 0, "bob@localhost", "Bob", 0, 0, 4);
        Cursor cursor = DatabaseHelper.getOffTheRecordCursor(mResolver, 7, "bob@localhost");
        // A one-element array lets the anonymous observer set a flag, because it can only capture
        // final locals.
        final boolean[] changed = { false };
        // With a null Handler, ContentObserver calls onChange directly when notified, so the flag
        // can be checked right after the update without waiting.
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });

        // Only rows whose username matches the bound argument are updated.
        DatabaseHelper.updateOtrForContacts(mResolver, 7, 1, "username=?",
                new String[] { "bob@localhost" });
        // The observer firing shows that the update notified the URI this cursor watches.
        assertTrue(changed[0]);
        assertTrue(DatabaseHelper.isOffTheRecordWithContact(mResolver, 7, "bob@localhost"));
        cursor.close();
    }

    @Test
    public void lookupsFallBackWhenTheProviderGivesNoCursor() {
        // The replacement provider returns null from every query, which forces each lookup onto
        // its no-cursor path.
        ShadowContentResolver.registerProviderInternal(ImProvider.AUTHORITY, new ImProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder) {
                return null;
            }
        });
        // Even with no cursor, the nickname lookup still gives the username's local part.
        assertEquals("bob", DatabaseHelper.getNicknameForContact(mResolver, "bob@localhost", 7));
        assertFalse(DatabaseHelper.isOffTheRecordWithContact(mResolver, 7, "bob@localhost"));
    }
}
