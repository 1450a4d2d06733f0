/*
 * Stand-in for android.provider.Im, the contract of the device's IM content provider (authority
 * com.google.android.providers.talk), which the SDK 35 host lacks. It holds only the URIs,
 * constants and helpers that this service uses; the data behind them lives in stubs.ImProvider.
 */
package android.provider;

import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public final class Im {
    private static final String BASE = "content://com.google.android.providers.talk/";

    private Im() {
    }

    /** Reads the first column of the first row as text, or null when there is none. */
    private static String queryString(ContentResolver cr, Uri uri, String column,
            String selection, String[] selectionArgs) {
        Cursor c = cr.query(uri, new String[] { column }, selection, selectionArgs, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static long queryLong(ContentResolver cr, Uri uri, String column,
            String selection, String[] selectionArgs) {
        String value = queryString(cr, uri, column, selection, selectionArgs);
        return value == null ? 0 : Long.parseLong(value);
    }

    /** The IM services, one row each. */
    public static final class Provider {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "providers");
        public static final String _ID = "_id";
        public static final String NAME = "name";
        public static final String FULLNAME = "fullname";
        public static final String CATEGORY = "category";

        /** The id of the provider with this name, or 0 when there is none. */
        public static long getProviderIdForName(ContentResolver cr, String name) {
            return queryLong(cr, CONTENT_URI, _ID, NAME + "=?", new String[] { name });
        }

        public static String getProviderNameForId(ContentResolver cr, long providerId) {
            return queryString(cr, CONTENT_URI, NAME, _ID + "=?",
                    new String[] { String.valueOf(providerId) });
        }
    }

    /** Per-provider settings: rows of provider, name and value, one per provider and name. */
    public static final class ProviderSettings {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "providerSettings");

        /** The settings of one provider, kept up to date when keepUpdated is set. */
        public static class QueryMap extends ContentQueryMap {
            private final ContentResolver mResolver;
            private final long mProviderId;

            public QueryMap(ContentResolver resolver, long providerId, boolean keepUpdated,
                    Handler handlerForUpdateNotifications) {
                super(resolver.query(CONTENT_URI, new String[] { "name", "value" },
                        "provider=?", new String[] { String.valueOf(providerId) }, null),
                        "name", keepUpdated, handlerForUpdateNotifications);
                mResolver = resolver;
                mProviderId = providerId;
            }

            private String getString(String name, String defaultValue) {
                ContentValues row = getValues(name);
                String value = row == null ? null : row.getAsString("value");
                return value == null ? defaultValue : value;
            }

            private boolean getBoolean(String name, boolean defaultValue) {
                return Boolean.parseBoolean(getString(name, String.valueOf(defaultValue)));
            }

            /**
             * The service writes settings on several threads, and each write requeries on its
             * own thread; two requeries at once could leave the map empty.
             */
            @Override
            public synchronized void requery() {
                super.requery();
            }

            private void put(String name, String value) {
                ContentValues values = new ContentValues();
                values.put("provider", mProviderId);
                values.put("name", name);
                values.put("value", value);
                mResolver.insert(CONTENT_URI, values);
                // Reads that follow see the new value before the change notification arrives.
                requery();
            }

            public boolean getShowMobileIndicator() {
                return getBoolean("mobile_indicator", true);
            }

            public boolean getAutomaticallyConnectToGTalkServer() {
                return getBoolean("gtalk_auto_connect", true);
            }

            public boolean getShowAwayOnIdle() {
                return getBoolean("show_away_on_idle", true);
            }

            public boolean getUploadHeartbeatStat() {
                return getBoolean("upload_heartbeat_stat", false);
            }

            public void setUploadHeartbeatStat(boolean uploadStat) {
                put("upload_heartbeat_stat", String.valueOf(uploadStat));
            }

            /** The interval the server asked for in ms, or 0 when it gave none. */
            public long getHeartbeatInterval() {
                return Long.parseLong(getString("heartbeat_interval", "0"));
            }

            public void setHeartbeatInterval(long interval) {
                put("heartbeat_interval", String.valueOf(interval));
            }

            public String getJidResource() {
                return getString("jid_resource", null);
            }

            public void setJidResource(String jidResource) {
                put("jid_resource", jidResource);
            }

            public boolean getEnableNotification() {
                return getBoolean("global_notification", true);
            }

            public String getRingtoneURI() {
                return getString("ringtone", null);
            }

            public boolean getVibrate() {
                return getBoolean("vibrate", false);
            }
        }
    }

    public static final class Account {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "accounts");
    }

    /** One row per account; an insert replaces the account's row. */
    public static final class AccountStatus {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "accountStatus");
    }

    public static final class Contacts {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "contacts");
        /** The contact rows alone, for lookups by username and account. */
        public static final Uri CONTENT_URI_CONTACTS_BAREBONE = Uri.parse(BASE + "contactsBarebone");
        /** Insert and update of many contacts at once from parallel string lists. */
        public static final Uri BULK_CONTENT_URI = Uri.parse(BASE + "bulk_contacts");

        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_BLOCKED = 3;
        public static final int TYPE_HIDDEN = 4;
        public static final int TYPE_PINNED = 5;

        public static final int SUBSCRIPTION_STATUS_NONE = 0;
        public static final int SUBSCRIPTION_STATUS_SUBSCRIBE_PENDING = 1;
        public static final int SUBSCRIPTION_STATUS_UNSUBSCRIBE_PENDING = 2;

        public static final int SUBSCRIPTION_TYPE_NONE = 0;
        public static final int SUBSCRIPTION_TYPE_REMOVE = 1;
        public static final int SUBSCRIPTION_TYPE_TO = 2;
        public static final int SUBSCRIPTION_TYPE_FROM = 3;
        public static final int SUBSCRIPTION_TYPE_BOTH = 4;
    }

    /** The roster and off-the-record etags, one row per account. */
    public static final class ContactsEtag {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "contactsEtag");

        public static String getRosterEtag(ContentResolver cr, long accountId) {
            return queryString(cr, CONTENT_URI, "etag", "account=?",
                    new String[] { String.valueOf(accountId) });
        }

        public static String getOtrEtag(ContentResolver cr, long accountId) {
            return queryString(cr, CONTENT_URI, "otr_etag", "account=?",
                    new String[] { String.valueOf(accountId) });
        }
    }

    /** Chats; CONTENT_URI/<contactId> is the chat with that contact. */
    public static final class Chats {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "chats");
        /** CONTENT_URI_BY_ACCOUNT/<accountId>: the chats of that account. */
        public static final Uri CONTENT_URI_BY_ACCOUNT = Uri.parse(BASE + "chats/account");
    }

    /**
     * Messages, addressed by thread (the contact id of the chat), by account and contact, or by
     * account; the off-the-record ones are kept apart.
     */
    public static final class Messages {
        public static Uri getContentUriByThreadId(long threadId) {
            return Uri.parse(BASE + "messagesByThreadId/" + threadId);
        }

        public static Uri getContentUriByContact(long accountId, String username) {
            return Uri.parse(BASE + "messagesByAcctAndContact/" + accountId + "/"
                    + Uri.encode(username));
        }

        public static Uri getContentUriByAccount(long accountId) {
            return Uri.parse(BASE + "messagesByAccount/" + accountId);
        }

        public static Uri getOtrMessagesContentUriByThreadId(long threadId) {
            return Uri.parse(BASE + "otrMessagesByThreadId/" + threadId);
        }

        public static Uri getOtrMessagesContentUriByContact(long accountId, String username) {
            return Uri.parse(BASE + "otrMessagesByAcctAndContact/" + accountId + "/"
                    + Uri.encode(username));
        }

        public static Uri getOtrMessagesContentUriByAccount(long accountId) {
            return Uri.parse(BASE + "otrMessagesByAccount/" + accountId);
        }
    }

    public static final class Presence {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "presence");
        /** An insert on SEED_PRESENCE_BY_ACCOUNT_CONTENT_URI/<accountId> resets its presence. */
        public static final Uri SEED_PRESENCE_BY_ACCOUNT_CONTENT_URI =
                Uri.parse(BASE + "seed_presence/account");

        public static final int OFFLINE = 0;
        public static final int AWAY = 2;
        public static final int IDLE = 3;
        public static final int DO_NOT_DISTURB = 4;
        public static final int AVAILABLE = 5;

        public static final int CLIENT_TYPE_DEFAULT = 0;
        public static final int CLIENT_TYPE_MOBILE = 1;
        public static final int CLIENT_TYPE_ANDROID = 2;
    }

    /** CONTENT_URI/<groupId>: the members of that group chat. */
    public static final class GroupMembers {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "groupMembers");
    }

    /** CONTENT_URI_AVATARS_BY/<providerId>/<accountId>: one avatar per contact. */
    public static final class Avatars {
        public static final Uri CONTENT_URI_AVATARS_BY = Uri.parse(BASE + "avatarsBy");
    }

    public static final class OutgoingRmq {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "outgoingRmqMessages");

        /** The highest queued rmq id, or 0 when the queue is empty. */
        public static long queryHighestRmqId(ContentResolver cr) {
            return queryLong(cr, CONTENT_URI, "max(rmq_id)", null, null);
        }
    }

    /** The last rmq id, kept when the outgoing queue drains. */
    public static final class LastRmqId {
        private static final Uri CONTENT_URI = Uri.parse(BASE + "lastRmqId");

        public static long queryLastRmqId(ContentResolver cr) {
            return queryLong(cr, CONTENT_URI, "rmq_id", null, null);
        }

        public static void saveLastRmqId(ContentResolver cr, long rmqId) {
            ContentValues values = new ContentValues();
            values.put("_id", 1);
            values.put("rmq_id", rmqId);
            cr.insert(CONTENT_URI, values);
        }
    }

    public static final class ServerToDeviceRmqIds {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "s2dRmqIds");
    }
}
