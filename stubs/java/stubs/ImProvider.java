/*
 * Stand-in for the device's IM content provider (authority com.google.android.providers.talk),
 * which holds the data behind android.provider.Im (stubs/java/android/provider/Im.java) in
 * SQLite. The device stand-in registers it:
 * Robolectric.setupContentProvider(ImProvider.class, ImProvider.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ImProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.providers.talk";

    private static final String MESSAGE_COLUMNS = " (_id INTEGER PRIMARY KEY, thread_id INTEGER,"
            + " account INTEGER, contact TEXT, nickname TEXT, body TEXT, date INTEGER,"
            + " real_date INTEGER, type INTEGER, err_code INTEGER NOT NULL DEFAULT 0,"
            + " err_msg TEXT, packet_id TEXT, is_muc INTEGER NOT NULL DEFAULT 0,"
            + " show_ts INTEGER NOT NULL DEFAULT 0)";

    private static final String[] SCHEMA = {
        "CREATE TABLE providers (_id INTEGER PRIMARY KEY, name TEXT, fullname TEXT,"
                + " category TEXT)",
        "CREATE TABLE providerSettings (_id INTEGER PRIMARY KEY, provider INTEGER, name TEXT,"
                + " value TEXT, UNIQUE (provider, name) ON CONFLICT REPLACE)",
        "CREATE TABLE accounts (_id INTEGER PRIMARY KEY, name TEXT, provider INTEGER,"
                + " username TEXT, pw TEXT, active INTEGER NOT NULL DEFAULT 0,"
                + " locked INTEGER NOT NULL DEFAULT 0,"
                + " last_login_state INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE accountStatus (_id INTEGER PRIMARY KEY,"
                + " account INTEGER UNIQUE ON CONFLICT REPLACE, presenceStatus INTEGER,"
                + " connStatus INTEGER)",
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, username TEXT, nickname TEXT,"
                + " provider INTEGER, account INTEGER, contactList INTEGER, type INTEGER,"
                + " subscriptionStatus INTEGER, subscriptionType INTEGER, qc INTEGER,"
                + " rejected INTEGER, otr INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE contactsEtag (_id INTEGER PRIMARY KEY, account INTEGER, etag TEXT,"
                + " otr_etag TEXT)",
        "CREATE TABLE chats (_id INTEGER PRIMARY KEY, contact_id INTEGER, jid_resource TEXT,"
                + " groupchat INTEGER, last_unread_message TEXT, last_message_date INTEGER,"
                + " unsent_composed_message TEXT)",
        "CREATE TABLE messages" + MESSAGE_COLUMNS,
        "CREATE TABLE otrMessages" + MESSAGE_COLUMNS,
        "CREATE TABLE presence (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " jid_resource TEXT, client_type INTEGER, priority INTEGER, mode INTEGER,"
                + " status TEXT)",
        "CREATE TABLE groupMembers (_id INTEGER PRIMARY KEY, groupId INTEGER, nickname TEXT)",
        "CREATE TABLE avatars (_id INTEGER PRIMARY KEY, provider INTEGER, account INTEGER,"
                + " contact TEXT, hash TEXT, data BLOB,"
                + " UNIQUE (account, contact) ON CONFLICT REPLACE)",
        "CREATE TABLE outgoingRmqMessages (_id INTEGER PRIMARY KEY, rmq_id INTEGER,"
                + " type INTEGER, data TEXT)",
        "CREATE TABLE lastRmqId (_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, rmq_id INTEGER)",
        "CREATE TABLE s2dRmqIds (_id INTEGER PRIMARY KEY, rmq_id TEXT)",
        // What belongs to a contact goes with it.
        "CREATE TRIGGER contacts_cleanup AFTER DELETE ON contacts BEGIN"
                + " DELETE FROM presence WHERE contact_id=OLD._id;"
                + " DELETE FROM chats WHERE contact_id=OLD._id;"
                + " DELETE FROM groupMembers WHERE groupId=OLD._id; END",
    };

    private static final int TABLE = 1;
    private static final int CONTACTS_BAREBONE = 2;
    private static final int BULK_CONTACTS = 3;
    private static final int CHATS_BY_CONTACT = 4;
    private static final int CHATS_BY_ACCOUNT = 5;
    private static final int MESSAGES_BY_THREAD = 6;
    private static final int MESSAGES_BY_CONTACT = 7;
    private static final int MESSAGES_BY_ACCOUNT = 8;
    private static final int SEED_PRESENCE = 9;
    private static final int BULK_PRESENCE = 10;
    private static final int GROUP_MEMBERS = 11;
    private static final int AVATARS_BY = 12;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (String table : new String[] { "providers", "providerSettings", "accounts",
                "accountStatus", "contacts", "contactsEtag", "chats", "presence",
                "outgoingRmqMessages", "lastRmqId", "s2dRmqIds" }) {
            MATCHER.addURI(AUTHORITY, table, TABLE);
        }
        MATCHER.addURI(AUTHORITY, "contactsBarebone", CONTACTS_BAREBONE);
        MATCHER.addURI(AUTHORITY, "bulk_contacts", BULK_CONTACTS);
        MATCHER.addURI(AUTHORITY, "chats/#", CHATS_BY_CONTACT);
        MATCHER.addURI(AUTHORITY, "chats/account/#", CHATS_BY_ACCOUNT);
        for (String prefix : new String[] { "messages", "otrMessages" }) {
            MATCHER.addURI(AUTHORITY, prefix + "ByThreadId/#", MESSAGES_BY_THREAD);
            MATCHER.addURI(AUTHORITY, prefix + "ByAcctAndContact/#/*", MESSAGES_BY_CONTACT);
            MATCHER.addURI(AUTHORITY, prefix + "ByAccount/#", MESSAGES_BY_ACCOUNT);
        }
        MATCHER.addURI(AUTHORITY, "seed_presence/account/#", SEED_PRESENCE);
        MATCHER.addURI(AUTHORITY, "bulk_presence", BULK_PRESENCE);
        MATCHER.addURI(AUTHORITY, "groupMembers/#", GROUP_MEMBERS);
        MATCHER.addURI(AUTHORITY, "avatarsBy/#/#", AVATARS_BY);
    }

    /** The table a URI names, with the rows it addresses and the columns it fills on insert. */
    private static final class Target {
        final String table;
        String where;
        final List<String> args = new ArrayList<String>();
        final ContentValues keys = new ContentValues();

        Target(String table) {
            this.table = table;
        }

        Target key(String column, String value) {
            where = (where == null ? "" : where + " AND ") + column + "=?";
            args.add(value);
            keys.put(column, value);
            return this;
        }

        String where(String selection) {
            if (TextUtils.isEmpty(selection)) {
                return where;
            }
            return where == null ? selection : "(" + selection + ") AND " + where;
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<String>();
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    all.add(arg);
                }
            }
            all.addAll(args);
            return all.toArray(new String[all.size()]);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "talk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String first = segments.isEmpty() ? "" : segments.get(0);
        String messages = first.startsWith("otr") ? "otrMessages" : "messages";
        switch (MATCHER.match(uri)) {
            case TABLE:
                return new Target(first);
            case CONTACTS_BAREBONE:
                return new Target("contacts");
            case CHATS_BY_CONTACT:
                return new Target("chats").key("contact_id", segments.get(1));
            case CHATS_BY_ACCOUNT:
                Target chats = new Target("chats");
                chats.where = "contact_id IN (SELECT _id FROM contacts WHERE account=?)";
                chats.args.add(segments.get(2));
                return chats;
            case MESSAGES_BY_THREAD:
                return new Target(messages).key("thread_id", segments.get(1));
            case MESSAGES_BY_CONTACT:
                return new Target(messages).key("account", segments.get(1))
                        .key("contact", segments.get(2));
            case MESSAGES_BY_ACCOUNT:
                return new Target(messages).key("account", segments.get(1));
            case GROUP_MEMBERS:
                return new Target("groupMembers").key("groupId", segments.get(1));
            case AVATARS_BY:
                return new Target("avatars").key("provider", segments.get(1))
                        .key("account", segments.get(2));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void notifyChange(String table) {
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://" + AUTHORITY + "/" + table), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri);
        Cursor c = mHelper.getReadableDatabase().query(t.table, projection, t.where(selection),
                t.args(selectionArgs), null, null, sortOrder);
        // Any change to the table wakes observers of this cursor, whichever URI made it.
        c.setNotificationUri(getContext().getContentResolver(),
                Uri.parse("content://" + AUTHORITY + "/" + t.table));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        if (match == BULK_CONTACTS) {
            bulkInsertContacts(db, values);
            return uri;
        }
        if (match == SEED_PRESENCE) {
            // The account's presence starts over: every contact offline, nothing known yet.
            db.execSQL("UPDATE presence SET mode=0, priority=NULL, status=NULL,"
                    + " jid_resource=NULL, client_type=NULL WHERE contact_id IN"
                    + " (SELECT _id FROM contacts WHERE account=?)",
                    new Object[] { uri.getLastPathSegment() });
            notifyChange("presence");
            return uri;
        }
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        row.putAll(t.keys);
        if (match == MESSAGES_BY_CONTACT) {
            row.put("thread_id", longForQuery(db, "SELECT _id FROM contacts"
                    + " WHERE account=? AND username=?", row.getAsString("account"),
                    row.getAsString("contact")));
        } else if (match == MESSAGES_BY_THREAD) {
            Cursor c = db.rawQuery("SELECT account, username FROM contacts WHERE _id=?",
                    new String[] { row.getAsString("thread_id") });
            try {
                if (c.moveToFirst()) {
                    row.put("account", c.getLong(0));
                    row.put("contact", c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        long id = db.insert(t.table, null, row);
        if (id < 0) {
            return null;
        }
        notifyChange(t.table);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        String table;
        if (match == BULK_CONTACTS) {
            count = bulkUpdateContacts(db, values, selection, selectionArgs);
            table = "contacts";
        } else if (match == BULK_PRESENCE) {
            count = bulkUpdatePresence(db, values);
            table = "presence";
        } else {
            Target t = target(uri);
            count = db.update(t.table, values, t.where(selection), t.args(selectionArgs));
            table = t.table;
        }
        if (count > 0) {
            notifyChange(table);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = mHelper.getWritableDatabase().delete(t.table, t.where(selection),
                t.args(selectionArgs));
        if (count > 0) {
            notifyChange(t.table);
            if (t.table.equals("contacts")) {
                notifyChange("presence");
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static long longForQuery(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Entry i of each of the parallel string lists that these columns hold. */
    private static ContentValues row(ContentValues values, int i, String... columns) {
        ContentValues row = new ContentValues();
        for (String column : columns) {
            ArrayList<String> list = values.getStringArrayList(column);
            if (list != null) {
                row.put(column, list.get(i));
            }
        }
        return row;
    }

    private static final String[] CONTACT_LISTS = {
        "nickname", "type", "subscriptionStatus", "subscriptionType", "qc", "rejected"
    };

    /** Inserts one contact per entry of the lists, each with an empty presence row. */
    private void bulkInsertContacts(SQLiteDatabase db, ContentValues values) {
        ArrayList<String> usernames = values.getStringArrayList("username");
        db.beginTransaction();
        try {
            for (int i = 0; i < usernames.size(); i++) {
                ContentValues row = row(values, i, CONTACT_LISTS);
                row.put("username", usernames.get(i));
                row.put("contactList", values.getAsLong("contactList"));
                row.put("provider", values.getAsLong("provider"));
                row.put("account", values.getAsLong("account"));
                ContentValues presence = new ContentValues();
                presence.put("contact_id", db.insert("contacts", null, row));
                presence.put("mode", 0);
                db.insert("presence", null, presence);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange("contacts");
        notifyChange("presence");
    }

    /** Updates, among the rows the selection matches, the contact of each entry of the lists. */
    private int bulkUpdateContacts(SQLiteDatabase db, ContentValues values, String selection,
            String[] selectionArgs) {
        ArrayList<String> usernames = values.getStringArrayList("username");
        int count = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < usernames.size(); i++) {
                Target t = new Target("contacts").key("username", usernames.get(i));
                ContentValues row = row(values, i, CONTACT_LISTS);
                row.put("contactList", values.getAsLong("contactList"));
                count += db.update("contacts", row, t.where(selection), t.args(selectionArgs));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Stores each entry's presence on the account's contact of that username, unless the stored
     * presence comes from another resource with a higher priority.
     */
    private int bulkUpdatePresence(SQLiteDatabase db, ContentValues values) {
        ArrayList<String> usernames = values.getStringArrayList("username");
        String account = values.getAsString("account");
        int count = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < usernames.size(); i++) {
                ContentValues row = row(values, i,
                        "priority", "jid_resource", "mode", "status", "client_type");
                count += db.update("presence", row, "contact_id IN (SELECT _id FROM contacts"
                        + " WHERE account=? AND username=?) AND (priority IS NULL OR priority<=?"
                        + " OR jid_resource=?)", new String[] { account, usernames.get(i),
                        row.getAsString("priority"), row.getAsString("jid_resource") });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }
}
