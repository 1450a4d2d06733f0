/*
 * Stand-in for two members of the platform's android.provider.Settings that the SDK 35 host
 * lacks and that a separate class cannot add to it: Settings.Gservices (the server-side settings
 * of the device, rows of name and value) and Settings.getGTalkDeviceId(long). The rows live in
 * stubs.GservicesProvider, which points them at the stand-ins on this machine.
 */
package stubs;

import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

public final class Settings {
    private Settings() {
    }

    /** The device id that the chat server knows this device by, made from its Android id. */
    public static String getGTalkDeviceId(long androidId) {
        return "android-" + Long.toHexString(androidId);
    }

    public static final class Gservices {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + GservicesProvider.AUTHORITY + "/gservices");

        private Gservices() {
        }

        /** The value of the named setting, or null when there is none. */
        public static String getString(ContentResolver resolver, String name) {
            Cursor c = resolver.query(CONTENT_URI, new String[] { "value" }, "name=?",
                    new String[] { name }, null);
            if (c == null) {
                return null;
            }
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }

        public static int getInt(ContentResolver resolver, String name, int defaultValue) {
            return (int) getLong(resolver, name, defaultValue);
        }

        public static long getLong(ContentResolver resolver, String name, long defaultValue) {
            try {
                return Long.parseLong(getString(resolver, name));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        /** The rows of a cursor on CONTENT_URI keyed by name, each holding its "value". */
        public static class QueryMap extends ContentQueryMap {
            public QueryMap(ContentResolver resolver, Cursor cursor, boolean keepUpdated,
                    Handler handlerForUpdateNotifications) {
                super(cursor, "name", keepUpdated, handlerForUpdateNotifications);
            }

            public String getString(String name) {
                ContentValues row = getValues(name);
                return row == null ? null : row.getAsString("value");
            }
        }
    }
}
