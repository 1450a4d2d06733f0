/*
 * Writes and deletes contact presence rows in the platform contacts provider's status-update
 * table. Each row is keyed by protocol, IM handle and account. Single updates insert one row built
 * by buildContactPresenceValues, and bulk updates take arrays of the same values. Both removal
 * helpers delete by those three keys and match the account as the decimal string the builder
 * stores, so the ids used for writing and for removing must agree.
 */
package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.StatusUpdates;
import android.util.Log;

/**
 * This class contains the contact presence database utility functions.
 */
public class ContactPresence {

    public static ContentValues buildContactPresenceValues(long accountId, String username,
            int presence, String customStatus) {
        ContentValues values = new ContentValues();
        // Every row gets the same fixed protocol constant, which both delete selections also match
        // on.
        values.put(StatusUpdates.PROTOCOL, Im.PROTOCOL_GOOGLE_TALK);
        values.put(StatusUpdates.IM_HANDLE, username);
        // The account id is stored as text, so id 7 becomes "7". The removal methods convert
        // providerId the same way so that their selection argument matches.
        values.put(StatusUpdates.IM_ACCOUNT, String.valueOf(accountId));
        values.put(StatusUpdates.PRESENCE, presence);
        values.put(StatusUpdates.STATUS, customStatus);
        return values;
    }

    public static void updateContactPresence(ContentResolver contentResolver,
            long accountId, String username, int presence, String customStatus) {
        if (LogTag.sDebugPresence) {
            log("updateContactPresence for " + username + ", presence=" + presence +
                    ", status=" + customStatus);
        }

        ContentValues presenceValues = buildContactPresenceValues(accountId, username,
                                                                  presence, customStatus);
        contentResolver.insert(StatusUpdates.CONTENT_URI, presenceValues);
    }

    public static void bulkUpdateContactPresences(ContentResolver contentResolver,
            ContentValues[] presenceValues) {
        if (LogTag.sDebugPresence) {
            log("bulkUpdateContactPresences, count=" + presenceValues.length);
        }

        // bulkInsert returns how many rows the provider accepted. A shortfall is only logged in
        // presence-debug mode; it is neither retried nor reported to the caller.
        int nUpdated = contentResolver.bulkInsert(StatusUpdates.CONTENT_URI, presenceValues);
        if (LogTag.sDebugPresence && nUpdated != presenceValues.length) {
            log("bulkUpdateContactPresences: only updated " + nUpdated
                    + " out of " + presenceValues.length);
        }
    }

    public static void removeAllContactsPresence(ContentResolver contentResolver,
            long providerId, String ignoreAddress) {

        StringBuilder selection = new StringBuilder();
        // Builds "protocol=? AND account=? AND handle!=?" with the values bound as selection
        // arguments. For example, providerId 3 and ignoreAddress "me@host" delete every presence
        // row of account "3" except the one with handle "me@host".
        selection.append(StatusUpdates.PROTOCOL).append("=? AND ")
                .append(StatusUpdates.IM_ACCOUNT).append("=? AND ")
                .append(StatusUpdates.IM_HANDLE).append("!=?");

        if (LogTag.sDebug) {
            log("delete all presence from Contacts db, acct=" + providerId);
        }
        // Remove presence for every contact under this account except ignoreAddress
        int nremoved = contentResolver.delete(
                StatusUpdates.CONTENT_URI,
                selection.toString(),
                new String[] {
                        String.valueOf(Im.PROTOCOL_GOOGLE_TALK),
                        String.valueOf(providerId),
                        ignoreAddress
                });

        if (LogTag.sDebugPresence) {
            log("removeAllContactsPresence: removed " + nremoved);
        }
    }

    public static void removeContactPresenceFor(ContentResolver contentResolver,
            long providerId, String username) {

        StringBuilder selection = new StringBuilder();
        // Uses the same selection but with an exact handle match, so only the rows of one handle
        // under one account are deleted. The count of deleted rows is not checked.
        selection.append(StatusUpdates.PROTOCOL).append("=? AND ")
                .append(StatusUpdates.IM_ACCOUNT).append("=? AND ")
                .append(StatusUpdates.IM_HANDLE).append("=?");

        if (LogTag.sDebug) {
            log("removeContactPresenceFor " + username);
        }

        contentResolver.delete(
                StatusUpdates.CONTENT_URI,
                selection.toString(),
                new String[] {
                        String.valueOf(Im.PROTOCOL_GOOGLE_TALK),
                        String.valueOf(providerId),
                        username
                });
    }

    private static void log(String msg) {
        Log.d("GTalkService", "[ContactPresence] " + msg);
    }
}
