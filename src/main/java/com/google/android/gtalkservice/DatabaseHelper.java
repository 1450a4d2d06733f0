/*
 * Static helpers that read and write the talk service's rows through a ContentResolver, against
 * the Im provider's account, contact, presence, account-status, group-member, chat, message and
 * etag URIs. Each method builds a selection, either as string text or as "?" placeholders with
 * arguments, plus ContentValues, and makes one or a few query/insert/update/delete calls. Every
 * write catches SQLException and only logs it, so callers see 0, null or false instead of an
 * exception. A null cursor is logged through logEmptyCursor and treated like an empty result.
 * Presence and etag writes are upserts: they update first and insert only when no row changed. The
 * only shared state is the constant projections and column positions.
 */
package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.provider.Im;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Generic helper class to manipulate all databases related to talk.
 */
public class DatabaseHelper {

    private static final boolean DBG = false;

    /**
     * Read by position through CONTACT_COLUMN_ID and CONTACT_COLUMN_NICKNAME, so "_id" must stay
     * at index 0 and "nickname" at index 1, or getIdForContact and getNicknameForContact read the
     * wrong column.
     */
    private static final String[] CONTACT_PROJECTION = new String[] {
        "_id",
        "nickname"
    };

    private static int CONTACT_COLUMN_ID = 0;

    private static int CONTACT_COLUMN_NICKNAME = 1;
    /**
     * Used by insertGroupMember for its existence check and by getGroupMemberList, which finds the
     * nickname column by name rather than by position.
     */
    private static final String[] GROUP_MEMBERS_PROJECTION = new String[] {
        "groupId",
        "nickname"
    };

    /**
     * addOrUpdateAccount and isAccountLastOnline look up columns by name with
     * getColumnIndexOrThrow, so any column they read must appear here or the lookup throws
     * IllegalArgumentException.
     */
    private static final String[] ACCOUNT_PROJECTION = {
        "_id",
        "pw",
        "active",
        "last_login_state"
    };

    /**
     * Public so that callers of getOffTheRecordCursor can read its rows by position with
     * USERNAME_COLUMN (0) and OTR_COLUMN (1); the order must match those indexes.
     */
    public static final String[] OTR_PROJECTION = {
        "username",
        "otr"
    };

    public static final int USERNAME_COLUMN = 0;

    public static final int OTR_COLUMN = 1;

    /**
     * Returns the id of the account row for (provider, username), inserting it when absent, or 0
     * if that insert fails. It also makes sure this account is active. Traced cases: found and
     * active with the same or a null password leads to no write; found but inactive leads to every
     * account of the provider being set to 0 and then this row set to active=1; not found leads to
     * the provider's accounts being deactivated and a new row inserted with active=1.
     */
    public static final long addOrUpdateAccount(ContentResolver resolver,
            long providerId,
            String username,
            String pw,
            boolean locked) {
        if (LogTag.sVerbose) {
            log("addOrUpdateAccount: provider=" + providerId
                    + ", username=" + username
                    + ", locked=" + locked);
        }

        // The same where and selectionArgs are later handed to updateAccount, so the update hits
        // exactly the row this lookup found.
        String where = "provider=? AND username=?";
        String[] selectionArgs = new String[] {
            String.valueOf(providerId),
            username
        };

        // The defaults cover the not-found case: a new account always goes through deactivation of
        // its siblings and is inserted as active.
        boolean accountNeedsActivation = true;
        boolean passwordChanged = false;

        long accountId = 0;

        // Sorted by name, but only the first matching row is read.
        Cursor cursor = resolver.query(Im.Account.CONTENT_URI, ACCOUNT_PROJECTION, where,
                selectionArgs, "name ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                    int active =
                        cursor.getInt(cursor.getColumnIndexOrThrow("active"));
                    if (LogTag.sVerbose) {
                        log("addOrUpdateAccount: found account for username=" + username
                                + " accountId=" + accountId + ", active=" + active);
                    }

                    // Only the exact value 1 counts as active; any other stored value triggers
                    // reactivation.
                    if (active == 1) {
                        accountNeedsActivation = false;
                    }

                    // A null pw means "keep the stored password", so it never marks a change. If
                    // the stored pw is null and pw is not null, equals returns false and the
                    // password counts as changed.
                    if (pw != null) {
                        String oldpw =
                            cursor.getString(cursor.getColumnIndexOrThrow("pw"));
                        if (!pw.equals(oldpw)) {
                            passwordChanged = true;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            logEmptyCursor("addOrUpdateAccount");
        }

        // Clears the active flag on every account of this provider before the insert or update
        // below sets active=1 on the target. When both writes succeed, the target ends up as the
        // provider's only active account.
        if (accountNeedsActivation) {
            // set all accounts with the same provider to inactive.
            ContentValues values = new ContentValues(1);
            values.put("active", 0);
            try {
                resolver.update(Im.Account.CONTENT_URI, values,
                        "provider=" + providerId, null);
            } catch (SQLException e) {
                Log.e("GTalkService", "addOrUpdateAccount caught ", e);
            }
        }

        // 0 doubles as the "no row found" marker, which is also what a failed lookup or a null
        // cursor leaves behind.
        if (accountId == 0) {
            accountId = addAccount(resolver, providerId, username, pw, locked);
        } else {
            // An already active account with an unchanged or null password gets no write at all,
            // so a different locked value alone is not stored in that case.
            if (accountNeedsActivation || passwordChanged) {
                updateAccount(resolver, pw, locked, where, selectionArgs);
            }
        }

        return accountId;
    }

    /**
     * Inserts a new account row with active=1 and the username used as both name and username. It
     * returns the row id parsed from the URI that insert returns, or 0 when that URI is null or
     * SQLException is caught.
     */
    private static final long addAccount(ContentResolver resolver, long providerId,
            String username, String pw, boolean locked) {
        if (LogTag.sVerbose) {
            log("addAccount: provider=" + providerId
                    + ", username=" + username
                    + ", locked=" + locked);
        }

        // The constructor argument is only a capacity hint; six values are put below.
        ContentValues values = new ContentValues(1);

        values.put("active", 1);
        values.put("name", username);
        values.put("provider", new Long(providerId));
        values.put("username", username);
        values.put("pw", pw);
        // The boolean is stored as the integer 1 or 0.
        values.put("locked", locked? 1 : 0);

        try {
            Uri uri = resolver.insert(Im.Account.CONTENT_URI, values);
            if (uri != null) {
                return ContentUris.parseId(uri);
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "addAccount caught ", e);
        }
        return 0;
    }

    /**
     * Reactivates the rows matched by where/selectionArgs and rewrites locked. The password is
     * written only when pw is not null, so a null pw leaves the stored one in place.
     */
    private static final void updateAccount(ContentResolver resolver,
            String pw, boolean locked, String where, String[] selectionArgs) {
        ContentValues values = new ContentValues();
        values.put("active", 1);
        if (pw != null) {
            values.put("pw", pw);
        }
        values.put("locked", locked? 1 : 0);

        try {
            resolver.update(Im.Account.CONTENT_URI, values, where, selectionArgs);
        } catch (SQLException e) {
            Log.e("GTalkService", "updateAccount caught ", e);
        }
    }

    /**
     * Returns the _id of the first contact in accountId whose username equals contact, or 0 when
     * no row matches or the cursor is null. The contact is bound as a "?" argument, while
     * accountId is written into the clause as a number.
     */
    public static final long getIdForContact(ContentResolver resolver,
            String contact, long accountId) {
        long retVal = 0;

        StringBuilder whereClause = new StringBuilder("username");
        whereClause.append("=? AND ");
        whereClause.append("account").append('=').append(accountId);

        String[] whereParams = new String[] { contact };

        Cursor c = resolver.query(Im.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_PROJECTION, whereClause.toString(), whereParams, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    retVal = c.getLong(CONTACT_COLUMN_ID);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getIdForContact");
        }
        return retVal;
    }

    /**
     * Runs the same username/account selection as getIdForContact and returns the raw cursor,
     * which may be null. The caller must close it.
     */
    public static final Cursor getNicknameCursor(ContentResolver resolver,
            String contact, long accountId) {
        StringBuilder whereClause = new StringBuilder("username");
        whereClause.append("=? AND ");
        whereClause.append("account").append('=').append(accountId);

        String[] whereParams = new String[] { contact };

        Cursor c = resolver.query(Im.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                CONTACT_PROJECTION, whereClause.toString(), whereParams, null);
        return c;
    }

    /**
     * Returns the stored nickname for the contact. When there is no row, the cursor is null, or
     * the nickname is null or empty, it falls back to StringUtils.parseAbbrevAddress(contact).
     */
    public static final String getNicknameForContact(ContentResolver resolver,
            String contact, long accountId) {
        String retVal = null;

        Cursor c = getNicknameCursor(resolver, contact, accountId);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    retVal = c.getString(CONTACT_COLUMN_NICKNAME);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getNicknameForContact");
        }

        // This one check covers all three missing cases, because retVal stays null when no row is
        // read.
        if (TextUtils.isEmpty(retVal)) {
            // No nickname stored, use the contact abbreviated JID
            retVal = StringUtils.parseAbbrevAddress(contact);
        }

        return retVal;
    }


    /**
     * A contact counts as present only when getIdForContact returns a positive id; its "not found"
     * value is 0.
     */
    public static final boolean rosterHasContact(ContentResolver resolver,
            String contact, long accountId) {
        long id = getIdForContact(resolver, contact, accountId);

        return id > 0;
    }

    /**
     * Inserts one contact row and returns the URI that insert yields, or null when SQLException is
     * caught.
     */
    public static Uri addContact(ContentResolver resolver,
            long providerId, long accountId, long contactListId,
            String address, String nickname, int type, int subscriptionStatus,
            int subscriptionType) {

        Uri retVal = null;

        ContentValues values = new ContentValues();
        values.put("username", address);
        values.put("nickname", nickname);
        values.put("provider", Long.valueOf(providerId));
        values.put("account", Long.valueOf(accountId));
        values.put("contactList", Long.valueOf(contactListId));
        values.put("type", Integer.valueOf(type));
        values.put("subscriptionStatus",
                Integer.valueOf(subscriptionStatus));
        values.put("subscriptionType",
                Integer.valueOf(subscriptionType));

        try {
            retVal = resolver.insert(Im.Contacts.CONTENT_URI, values);
        } catch (SQLException e) {
            Log.e("GTalkService", "addContact caught ", e);
        }

        return retVal;
    }

    /**
     * Stores each string list as a single string-array value under its column key, so one insert
     * call carries all the contacts. How these arrays become rows is decided by the provider
     * behind contactInsertUri. Returns that insert's URI, or null on SQLException.
     */
    public static Uri addBulkContacts(ContentResolver resolver, Uri contactInsertUri,
            long providerId, long accountId,
            long contactListId, ArrayList<String> addressList, ArrayList<String> nicknameList,
            ArrayList<String> typeList, ArrayList<String> subscriptionStatusList,
            ArrayList<String> subscriptionTypeList, ArrayList<String> quickContactAttrList,
            ArrayList<String> rejectedList) {

        Uri retVal = null;

        ContentValues values = new ContentValues();
        values.putStringArrayList("username", addressList);
        values.putStringArrayList("nickname", nicknameList);
        values.put("provider", Long.valueOf(providerId));
        values.put("account", Long.valueOf(accountId));
        values.put("contactList", Long.valueOf(contactListId));
        values.putStringArrayList("type", typeList);
        values.putStringArrayList("subscriptionStatus",subscriptionStatusList);
        values.putStringArrayList("subscriptionType", subscriptionTypeList);
        values.putStringArrayList("qc", quickContactAttrList);
        values.putStringArrayList("rejected", rejectedList);

        try {
            retVal = resolver.insert(contactInsertUri, values);
        } catch (SQLException e) {
            Log.e("GTalkService", "addBulkContacts caught ", e);
        }

        return retVal;
    }

    /**
     * Rewrites nickname, contact list, type and subscription fields on the rows matching account
     * and address. Returns the number of rows changed, or 0 when SQLException is caught.
     */
    public static int updateContact(ContentResolver resolver,
            long providerId, long accountId, long contactListId,
            String address, String nickname, int type, int subscriptionStatus,
            int subscriptionType) {
        int retVal = 0;

        ContentValues values = new ContentValues();
        values.put("nickname", nickname);
        values.put("contactList", Long.valueOf(contactListId));
        values.put("type", Integer.valueOf(type));
        values.put("subscriptionStatus",
                Integer.valueOf(subscriptionStatus));
        values.put("subscriptionType",
                Integer.valueOf(subscriptionType));

        // constructWhereClause escapes the address into the clause itself, which is why null is
        // passed as the selection arguments.
        String whereClause = constructWhereClause(address, providerId, accountId);

        try {
            retVal = resolver.update(Im.Contacts.CONTENT_URI, values,
                    whereClause, null);
        } catch (SQLException e) {
            Log.e("GTalkService", "updateContact caught ", e);
        }

        return retVal;
    }

    /**
     * Packs the lists the same way as addBulkContacts, but sends them as an update to
     * contactListBulkUri. The where clause is scoped to the whole account, and the row count is
     * discarded.
     */
    public static void updateBulkContacts(ContentResolver resolver,
            Uri contactListBulkUri,
            long providerId, long accountId, long contactListId, ArrayList<String> addressList,
            ArrayList<String> nicknameList, ArrayList<String> typeList,
            ArrayList<String> subscriptionStatusList, ArrayList<String> subscriptionTypeList,
            ArrayList<String> quickContactAttrList, ArrayList<String> rejectedList) {


        ContentValues values = new ContentValues();
        values.putStringArrayList("username", addressList);
        values.putStringArrayList("nickname", nicknameList);
        values.put("provider", Long.valueOf(providerId));
        values.put("account", Long.valueOf(accountId));
        values.put("contactList", Long.valueOf(contactListId));
        values.putStringArrayList("type", typeList);
        values.putStringArrayList("subscriptionStatus",subscriptionStatusList);
        values.putStringArrayList("subscriptionType", subscriptionTypeList);
        values.putStringArrayList("qc", quickContactAttrList);
        values.putStringArrayList("rejected", rejectedList);

        // With a null contact, constructWhereClause yields only "account='<id>'", for example
        // "account='7'".
        String whereClause = constructWhereClause(null, providerId, accountId);

        try {
            resolver.update(contactListBulkUri, values,
                    whereClause, null);

        } catch (SQLException e) {
            Log.e("GTalkService", "updateBulkContacts caught ", e);
        }
    }

    /**
     * Deletes the contact matching account and escaped username, and returns the number of rows
     * deleted, or 0 on SQLException.
     */
    public static int deleteContact(ContentResolver resolver, long providerId,
            long accountId,
            String contact) {

        int retVal = 0;

        if (LogTag.sDebug) {
            log("deleteContact: username=" + contact);
        }

        String whereClause = constructWhereClause(contact, providerId, accountId);

        try {
            retVal = resolver.delete(Im.Contacts.CONTENT_URI, whereClause,
                    null);
        } catch (SQLException e) {
            Log.e("GTalkService", "deleteContact caught ", e);
        }

        return retVal;
    }

    /**
     * Deletes, in one call, the account's contacts whose username matches any roster entry. For
     * two entries and account 5 the selection is "account='5' AND (username=? OR username=?)" with
     * the two getUser() values as arguments. Returns the number of rows deleted.
     */
    public static int deleteContacts(ContentResolver resolver, long accountId,
        Collection<RosterEntry> rosterEntries) {

        int retVal = 0;

        int size = rosterEntries.size();
        if (LogTag.sDebug) {
            log("deleteContacts for " + size + " entries");
        }

        // An empty collection returns 0 before any clause is built, which also avoids producing
        // "AND ()".
        if (size == 0) {
            return retVal;
        }

        // One argument slot per entry, filled in the iteration order of the collection so that
        // each slot lines up with its "?" placeholder.
        String[] selectionArgs = new String[size];
        StringBuilder buf = new StringBuilder();
        buf.append("account");
        buf.append("='");
        buf.append(accountId);
        buf.append("' AND (");
        int entryIndex = 0;
        for (RosterEntry rosterEntry : rosterEntries) {
            buf.append("username").append("=?");
            // " OR " goes between placeholders but not after the last one, so the group closes
            // cleanly with ')'.
            if (entryIndex < size - 1) {
                buf.append(" OR ");
            }

            selectionArgs[entryIndex] = rosterEntry.getUser();
            entryIndex++;
        }
        buf.append(')');

        try {
            String selection = buf.toString();
            if (LogTag.sVerbose) {
                log("deleteContacts: selection="+selection);
                for (int i=0; i<selectionArgs.length; i++) {
                    log("  selectionArg["+i+"]="+ selectionArgs[i]);
                }
            }
            retVal = resolver.delete(Im.Contacts.CONTENT_URI,
                    selection, selectionArgs);
        } catch (SQLException e) {
            Log.e("GTalkService", "deleteContact caught ", e);
        }

        return retVal;
    }

    /**
     * Stores the roster etag in the "etag" column of the account's etag row through setEtag's
     * update-or-insert.
     */
    public static void setRosterEtag(ContentResolver resolver, long accountId, String rosterEtag) {
        setEtag(resolver, "etag", accountId, rosterEtag);
    }

    /**
     * Builds "account='<id>'" and, when contact is not null, adds " AND username=" with the
     * contact escaped as an SQL string literal. For example, account 7 and a'b@x give "account='7'
     * AND username='a''b@x'".
     */
    private static String constructWhereClause(String contact, long providerId, long accountId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("account");
        whereClause.append("='");
        whereClause.append(accountId);
        whereClause.append("'");

        if (contact != null) {
            whereClause.append(" AND ");
            whereClause.append("username");
            whereClause.append("=");
            DatabaseUtils.appendEscapedSQLString(whereClause, contact);
        }
        return whereClause.toString();
    }

    /**
     * True when at least one presence row has this contact_id. A null projection asks for all
     * columns, even though only the row's existence is checked.
     */
    public static boolean presenceHasUser(ContentResolver resolver, long contactId) {
        boolean retVal = false;

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("contact_id").append("=").append(contactId);

        Cursor c = resolver.query(Im.Presence.CONTENT_URI, null, whereClause.toString(),
                null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    retVal = true;
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("presenceHasUser");
        }

        return retVal;
    }

    /**
     * Returns the mode of the first row at the caller-given uri with this contact_id, or 0 when
     * there is no row or the cursor is null.
     */
    public static int getPresence(ContentResolver resolver, Uri uri, long contactId) {
        int retVal = 0;

        String selection = new StringBuilder("contact_id")
                .append("=").append(contactId).toString();

        Cursor c = resolver.query(uri,
                new String[] { "mode" },
                selection,
                null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    retVal = c.getInt(0);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getPresence");
        }
        return retVal;
    }

    /**
     * Upsert: the update runs first, and only when it changes no row is the same set of values
     * inserted. That is why contact_id is included in the values as well as in the where clause.
     */
    public static void setPresence(ContentResolver resolver, Uri uri, long contactId, int status) {

        ContentValues presenceValues = new ContentValues();
        presenceValues.put("contact_id", contactId);
        presenceValues.put("mode", status);

        try {
            int rowsChanged = resolver.update(uri,
                    presenceValues,
                    "contact_id=" + contactId, null);

            if (rowsChanged < 1) {
                // need to insert a row instead of updating
                resolver.insert(uri, presenceValues);
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "setPresence caught ", e);
        }

    }

    /**
     * Writes with insert only, with no update attempted first.
     */
    public static void setAccountStatus(ContentResolver resolver, long accountId,
            int presenceStatus, int connStatus) {
        Uri uri = Im.AccountStatus.CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put("account", Long.valueOf(accountId));
        values.put("presenceStatus", Integer.valueOf(presenceStatus));
        values.put("connStatus", Integer.valueOf(connStatus));

        try {
            resolver.insert(uri, values);
        } catch (SQLException e) {
            Log.e("GTalkService", "setAccountStatus caught ", e);
        }
    }

    /**
     * Deletes every contact row of the account. Account id 0 returns without touching the table.
     * Unlike most methods here, the log line is not guarded by a LogTag flag.
     */
    static final void clearStoredRoster(ContentResolver resolver, long accountId) {
        if (accountId == 0) {
            return;
        }

        log("clearStoredRoster for account = " + accountId);
        StringBuilder buf = new StringBuilder("account");
        buf.append('=').append(accountId);

        try {
            resolver.delete(Im.Contacts.CONTENT_URI, buf.toString(), null);
        } catch (SQLException e) {
            Log.e("GTalkService", "clearStoredRoster caught ", e);
        }
    }

    /**
     * Deletes only the account's contacts whose type is 2, for example "account=7 AND type=2".
     * Account id 0 returns without doing anything.
     */
    static final void deleteGroupchatContacts(ContentResolver resolver, long accountId) {
        if (accountId == 0) {
            return;
        }

        if (LogTag.sDebug) {
            log("deleteGroupchatContacts for account = " + accountId);
        }
        StringBuilder where = new StringBuilder("account");
        where.append('=').append(accountId);
        // type 2 marks group chat contacts
        where.append(" AND ").append("type").append('=').append(2);

        try {
            resolver.delete(Im.Contacts.CONTENT_URI, where.toString(), null);
        } catch (SQLException e) {
            Log.e("GTalkService", "deleteGroupchatContacts caught ", e);
        }
    }

    /**
     * Adds groupMember to the group's member list unless a row with that nickname already exists
     * under the group's URI. It returns true when no existing row was found; that decision is made
     * before the insert, whose SQLException is only logged. A null cursor gives false and no
     * insert.
     */
    static final boolean insertGroupMember(ContentResolver resolver, long groupId, String groupMember) {
        boolean groupMemberAdded = false;

        String selection = "nickname" + "=?";
        String[] selectionArgs = new String[] { groupMember };

        Uri uri = ContentUris.withAppendedId(Im.GroupMembers.CONTENT_URI, groupId);
        Cursor c = resolver.query(uri, GROUP_MEMBERS_PROJECTION,
                selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.getCount() == 0) {
                    groupMemberAdded = true;
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("insertGroupMember");
        }

        if (groupMemberAdded) {
            // The group id travels in the URI built above, so only the nickname needs to go in the
            // values.
            ContentValues values = new ContentValues(2);

            values.put("nickname", groupMember);

            try {
                resolver.insert(uri, values);
            } catch (SQLException e) {
                Log.e("GTalkService", "insertGroupMember caught ", e);
            }
        }

        return groupMemberAdded;
    }

    /**
     * Deletes the group's member rows with this nickname and returns true only when at least one
     * row was removed.
     */
    static final boolean deleteGroupMember(ContentResolver resolver,
        long groupId, String groupMember) {
        boolean groupMemberDeleted = false;

        String selection = "nickname" + "=?";
        String[] selectionArgs = new String[] { groupMember };

        Uri uri = ContentUris.withAppendedId(Im.GroupMembers.CONTENT_URI, groupId);

        try {
            int result = resolver.delete(uri, selection, selectionArgs);
            if (result > 0) {
                groupMemberDeleted = true;
            }

        } catch (SQLException e) {
            Log.e("GTalkService", "deleteGroupMember caught ", e);
        }

        return groupMemberDeleted;
    }

    /**
     * Returns every nickname in the group's member rows, in cursor order. The list is empty, not
     * null, when there are no rows or the cursor is null.
     */
    static final List<String> getGroupMemberList(ContentResolver resolver, long groupId) {
        Uri uri = ContentUris.withAppendedId(Im.GroupMembers.CONTENT_URI, groupId);
        Cursor c = resolver.query(uri,
                GROUP_MEMBERS_PROJECTION,
                null, null, null);
        List<String> result = new ArrayList<String>();

        if (c != null) {
            try {
                int nicknameCol = c.getColumnIndex("nickname");

                while (c.moveToNext()) {
                    String nickname = c.getString(nicknameCol);
                    result.add(nickname);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getGroupMemberList");
        }

        return result;
    }

    /**
     * A null where clause and null arguments select every chat under the account's URI.
     */
    static final void clearAllChatsForAccount(ContentResolver resolver, long accountId) {
        clearChatsForAccount(resolver, accountId, null, null);
    }

    /**
     * The account id is appended to the by-account chats URI, and where/whereArgs can narrow the
     * delete further within that account.
     */
    static final void clearChatsForAccount(ContentResolver resolver, long accountId,
            String where, String[] whereArgs) {
        Uri uri = ContentUris.withAppendedId(Im.Chats.CONTENT_URI_BY_ACCOUNT, accountId);

        try {
            resolver.delete(uri, where, whereArgs);
        } catch (SQLException e) {
            Log.e("GTalkService", "clearChatsForAccount caught ", e);
        }
    }

    /**
     * Deletes all rows under the account's OTR-messages URI, with no further selection.
     */
    static final void clearOtrMessagesForAccount(ContentResolver resolver,
            long accountId) {
        Uri uri = Im.Messages.getOtrMessagesContentUriByAccount(accountId);

        try {
            resolver.delete(uri, null, null);
        } catch (SQLException e) {
            Log.e("GTalkService", "clearOtrMessagesForAccount caught ", e);
        }
    }

    /**
     * True only when the account row exists and its last_login_state is greater than 0. A missing
     * row or a null cursor gives false.
     */
    static boolean isAccountLastOnline(ContentResolver resolver, long accountId) {
        boolean online = false;
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("_id").append("=").append(accountId);

        Cursor cursor = resolver.query(Im.Account.CONTENT_URI, ACCOUNT_PROJECTION,
                whereClause.toString(), null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int connState = cursor.getInt(
                            cursor.getColumnIndexOrThrow("last_login_state"));

                    online = (connState > 0) ? true : false;
                }
            } finally {
                cursor.close();
            }
        } else {
            logEmptyCursor("isAccountLastOnline");
        }
        return online;
    }

    /**
     * Update the OffTheRecord flag for a set of contacts of one account.
     *
     * @param account account id
     * @param offTheRecord the new state of the OTR flag
     * @param selection the selection clause for which rows to update; empty for all of them
     * @param selectionArgs the selection args for the selection clause
     */
    static void updateOtrForContacts(ContentResolver cr,
            long account,
            final int offTheRecord,
            String selection,
            String[] selectionArgs) {
        // selectionArgs is iterated here and copied below regardless of selection, so callers must
        // pass a non-null array, which may be empty when selection is empty.
        if (LogTag.sVerbose) {
            log("updateOtrForContacts:");
            log("    selection=" + selection);
            log("    selectionArgs:");
            for (String arg : selectionArgs) {
                log(arg);
            }
        }

        ContentValues values = new ContentValues(1);
        values.put("otr", offTheRecord);
        // The account placeholder comes first in the final clause, so its value takes slot 0 and
        // the caller's arguments shift by one. For example, selection "username=?" with {"bob"}
        // becomes "account=? AND (username=?)" with {"7", "bob"}.
        String[] args = new String[selectionArgs.length + 1];
        args[0] = String.valueOf(account);
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        try {
            // The caller's selection is wrapped in parentheses so that an OR inside it cannot
            // widen the update beyond this account.
            int numRows = cr.update(Im.Contacts.CONTENT_URI, values, TextUtils.isEmpty(selection)
                    ? "account=?" : "account=? AND (" + selection + ")", args);
            if (LogTag.sVerbose) {
                log("updateOtrForContacts for value="
                        + offTheRecord
                        + ", "
                        + numRows + " updated");
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "updateOtrForContacts caught ", e);
        }
    }

    /**
     * Look up in Im.Contacts to see if messages from the given account
     * and username are encrypted.
     *
     * @param cr ContentResolver to access contacts db
     * @param account account id
     * @param username username of the contact
     * @return true if messages are to be encrypted
     */
    static boolean isOffTheRecordWithContact(ContentResolver cr,
            long account,
            String username) {
        // True when the contact's otr column holds any nonzero value. No row, or a null cursor,
        // gives false.
        boolean retVal = false;
        Cursor cursor = getOffTheRecordCursor(cr, account, username);
        if (cursor != null) {
            try {
                // Cursor has either 1 or 0 entrie(s), username is unique in
                // one account
                int otr = cursor.moveToFirst() ? cursor.getInt(OTR_COLUMN) : 0;
                retVal = otr == 0 ? false : true;
            } finally {
                cursor.close();
            }
        } else {
            logEmptyCursor("isOffTheRecordWithContact");
        }
        return retVal;
    }

    /**
     * Both account and username are bound as arguments. The cursor's columns follow
     * OTR_PROJECTION, and the caller must close it; it may be null.
     */
    static Cursor getOffTheRecordCursor(ContentResolver cr, long account, String username) {
        StringBuilder selection = new StringBuilder();
        selection.append("account").append("=?").append(" AND ");
        selection.append("username").append("=?");

        String[] selectionArgs = { String.valueOf(account), username };

        Cursor cursor = cr.query(Im.Contacts.CONTENT_URI_CONTACTS_BAREBONE,
                OTR_PROJECTION,
                selection.toString(),
                selectionArgs,
                null);
        return cursor;
    }

    /**
     * Stores the OTR etag in the "otr_etag" column through the same update-or-insert that the
     * roster etag uses.
     */
    public static void setOtrEtag(ContentResolver cr, long account, String otrEtag) {
        setEtag(cr, "otr_etag", account, otrEtag);
    }

    /**
     * Update-or-insert of one etag column in the account's ContactsEtag row. Both the roster etag
     * and the OTR etag use this, with etag holding the value for either column.
     */
    private static void setEtag(ContentResolver cr,
            String column,
            long account, String etag) {
        if (LogTag.sDebug) {
            log("update or insert " + column + " '" + etag + "' to db");
        }

        // The account is put in the values so that a fallback insert creates a row tied to that
        // account. On update it just rewrites the same value.
        ContentValues values = new ContentValues(2);
        values.put(column, etag);
        values.put("account", account);
        try {
            int rows = cr.update(Im.ContactsEtag.CONTENT_URI,
                    values,
                    "account=" + account,
                    null);
            // Zero rows updated means the account has no etag row yet. An insert of the same
            // values creates it.
            if (rows < 1) {
                // need to insert a row instead of updating
                cr.insert(Im.ContactsEtag.CONTENT_URI, values);
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "setEtag caught ", e);
        }
    }

    /**
     * Deletes all of the account's chats first, then its group-chat contacts (type 2).
     */
    public static final void clearAllChats(ContentResolver contentResolver, long accountId) {
        clearAllChatsForAccount(contentResolver, accountId);

        deleteGroupchatContacts(contentResolver, accountId);
    }

    /**
     * Deletes the account's chats whose last_message_date is older than timeStamp. For those that
     * were group chats, it also deletes the matching rows from the contacts table by _id.
     */
    public static final void pruneChats(ContentResolver contentResolver, long accountId,
            long timeStamp) {
        Uri uriChatsByAccount = ContentUris.withAppendedId(Im.Chats.CONTENT_URI_BY_ACCOUNT,
                accountId);

        // To prune the groupchats from the contacts, we must store the contact ids.
        List<Long> groupchatContactIds = new ArrayList<Long>();

        StringBuilder where = new StringBuilder();
        where.append("groupchat").append("=1");
        where.append(" AND ");
        where.append("last_message_date").append("<").append(timeStamp);

        // The contact ids must be collected before the delete below, because once the chat rows
        // are gone the group chats can no longer be found.
        Cursor cursorScratch = contentResolver.query(uriChatsByAccount,
                new String[] { "contact_id" },
                where.toString(), null, null);
        if (cursorScratch != null) {
            try {
                while (cursorScratch.moveToNext()) {
                    int columnIndex = cursorScratch.getColumnIndexOrThrow("contact_id");
                    long contactId = cursorScratch.getLong(columnIndex);

                    groupchatContactIds.add(contactId);
                }
            } finally {
                cursorScratch.close();
            }
        } else {
            logEmptyCursor("pruneChats");
        }

        // This delete drops every chat older than timeStamp, group or not; only the contact
        // cleanup is limited to group chats.
        try {
            where = new StringBuilder();

            where.append("last_message_date");
            where.append("<");
            where.append(timeStamp);

            contentResolver.delete(uriChatsByAccount, where.toString(), null);

            // Okay, now that we know the chats, prune the contact table
            if (groupchatContactIds.size() > 0) {
                where.delete(0, where.length()); // Recycle the other String
                                                 // Builder

                for (Long contactId : groupchatContactIds) {
                    // Builds one OR chain over the collected ids; for example, ids 3 and 9 give
                    // "_id=3 OR _id=9".
                    if (where.length() > 0) {
                        where.append(" OR ");
                    }
                    where.append("_id");
                    where.append("=");
                    where.append(contactId);
                }
                contentResolver.delete(Im.Contacts.CONTENT_URI, where.toString(), null);
            }
        } catch (SQLException e) {
            Log.e("GTalkService", "pruneChats caught ", e);
        }
    }

    /** Logging **/

    private static final void log(String msg) {
        // Debug-level output under the "GTalkService" tag with a "[DbHelper]" prefix. Most callers
        // guard it with LogTag flags.
        Log.d("GTalkService", "[DbHelper] " + msg);
    }

    private static final void logEmptyCursor(String caller) {
        // Logged at error level whenever a query returns a null cursor. The caller then continues
        // with its empty default result.
        Log.e("GTalkService", "[DbHelper] " + caller + ": empty cursor, possibly low memory");
    }
}
