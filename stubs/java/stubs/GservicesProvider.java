/*
 * Stand-in for the device's store of server-side settings behind Settings.Gservices (see
 * stubs.Settings): rows of name and value in SQLite, an insert replacing the row of that name.
 * The rows start pointing at the stand-ins on this machine (settings.properties): gtalk_hostname
 * and gtalk_secure_port at the chat server, push_messaging_registration_url at its registration
 * endpoint; any "gservices.<name> = value" line of settings.properties adds a row. The device
 * stand-in registers it:
 * Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Map;

public class GservicesProvider extends ContentProvider {
    public static final String AUTHORITY = "stubs.gservices";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "gservices.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE gservices (_id INTEGER PRIMARY KEY,"
                        + " name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)");
                String host = StubConfig.setting("server.host", "localhost");
                put(db, "gtalk_hostname", host);
                put(db, "gtalk_secure_port", StubConfig.setting("server.port", "5228"));
                put(db, "push_messaging_registration_url", "http://" + host + ":"
                        + StubConfig.setting("registration.port", "5229") + "/register");
                for (Map.Entry<String, String> e : StubConfig.settings().entrySet()) {
                    if (e.getKey().startsWith("gservices.")) {
                        put(db, e.getKey().substring("gservices.".length()), e.getValue());
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static void put(SQLiteDatabase db, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        db.insert("gservices", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query("gservices", projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), Settings.Gservices.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert("gservices", null, values);
        notifyChange();
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("gservices", values, selection,
                selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete("gservices", selection, selectionArgs);
        notifyChange();
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Settings.Gservices.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
