/*
 * Keeps the last server-to-device RMQ id as text in the IM provider settings. It lives in a row
 * named last_rmq_rec, scoped to the GTalk provider id that is resolved at construction. A read
 * parses the stored text back into a long. It returns 0 when the query yields no cursor, when no
 * row matches, or when the text is not a number.
 */
package com.google.android.gtalkservice.rmq;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Im;
import android.util.Log;

/**
 * a class to provide 'last rmq_id received from server' info,
 * stored in the provider settings.
 */
public class RmqServer2DeviceIdStoreImpl implements RmqServer2DeviceIdStore {
    private String[] SETTING_PROJECTION = new String[] {
            "value"
    };
    private String SETTING_SELECTION =
            "name = 'last_rmq_rec'";
    private ContentResolver mResolver;
    private long mProviderId;

    public RmqServer2DeviceIdStoreImpl(ContentResolver resolver) {
        mResolver = resolver;
        // The provider id is resolved once; every query filters by it and every insert is tagged
        // with it.
        mProviderId = Im.Provider.getProviderIdForName(mResolver,
                "GTalk");
    }


    @Override
    public long getLastReceivedRmqIdFromServer() {
        // The result stays 0 whenever no value can be read.
        long retVal = 0;

        Cursor cursor = mResolver.query(Im.ProviderSettings.CONTENT_URI, SETTING_PROJECTION,
                SETTING_SELECTION + " AND provider=" +
                mProviderId, null, null);

        if (null != cursor) {
            try {
                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    String value = cursor.getString(
                            cursor.getColumnIndexOrThrow("value"));
                    try {
                        // A non-numeric value is logged, and the result stays at 0.
                        retVal = Long.parseLong(value);
                    } catch (NumberFormatException ex) {
                        Log.e("GTalkService", "getLastReceivedRmqIdFromServer caught " + ex);
                    }

                }
            } finally {
                // The cursor is closed even if reading the column throws.
                cursor.close();
            }
        } else {
            logEmptyCursor("getLastReceivedRmqIdFromServer");
        }
        return retVal;
    }

    @Override
    public void setLastReceivedRmqIdFromServer(long id) {
        ContentValues values = new ContentValues();

        values.put("name", "last_rmq_rec");
        // Both the id and the provider id are written as strings, e.g. id 1234 is stored as
        // "1234".
        values.put("value", Long.toString(id));
        values.put("provider", Long.toString(mProviderId));
        mResolver.insert(Im.ProviderSettings.CONTENT_URI, values);
    }

    private void logEmptyCursor(String function) {
        Log.e("GTalkService", "[RmqServer2DeviceIdStoreImpl] " +
                function + ": empty cursor, possibly low memory");
    }

}
