/*
 * Keeps server-to-device ids as rows of a content provider table, reached through a
 * ContentResolver, with each row holding one rmq_id value. Reads turn a query cursor into a list,
 * adds insert a single row, and deletes build one OR selection over bound arguments; clearing
 * deletes every row.
 */
package com.google.android.gtalkservice.rmq;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Im;
import android.util.Log;

import com.google.android.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class Rmq2Server2DeviceIdStoreImpl implements Rmq2Server2DeviceIdStore {

    /**
     * Index of rmq_id within S2D_IDS_PROJECTION, which has that one column only.
     */
    private static final int RMQ_ID_COLUMN = 0;

    private static final String[] S2D_IDS_PROJECTION = {"rmq_id"};

    private ContentResolver mResolver;

    public Rmq2Server2DeviceIdStoreImpl(ContentResolver resolver) {
        mResolver = resolver;
    }

    public List<String> getS2dIds() {
        ArrayList<String> retVal = Lists.newArrayList();
        Cursor c = mResolver.query(
                Im.ServerToDeviceRmqIds.CONTENT_URI, S2D_IDS_PROJECTION, null, null, null);
        // A null cursor yields an empty list rather than an exception; the failure is only logged.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String id = c.getString(RMQ_ID_COLUMN);
                    retVal.add(id);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getS2dIds");
        }
        return retVal;
    }

    public void addS2dId(String id) {
        // Null ids are skipped, so no row is inserted for them.
        if (id != null) {
            ContentValues values = new ContentValues();
            values.put("rmq_id", id);
            mResolver.insert(Im.ServerToDeviceRmqIds.CONTENT_URI, values);
        }
    }

    public void deleteS2dIds(List<String> ids) {
        int numIds = ids.size();
        // Returning early avoids calling delete with an empty selection string.
        if (numIds == 0) return;

        StringBuilder buf = new StringBuilder();
        String[] selectionArgs = new String[numIds];
        int i = 0;
        for (String id : ids) {
            if (i > 0) {
                buf.append(" OR ");
            }
            // Each id adds one placeholder, so three ids give "rmq_id=? OR rmq_id=? OR rmq_id=?"
            // with the ids bound in list order.
            buf.append("rmq_id").append("=?");
            selectionArgs[i++] = id;
        }
        mResolver.delete(Im.ServerToDeviceRmqIds.CONTENT_URI, buf.toString(), selectionArgs);
    }

    public void clearAll() {
        mResolver.delete(Im.ServerToDeviceRmqIds.CONTENT_URI, null, null);
    }

    private void logEmptyCursor(String function) {
        Log.e("GTalkService", "[Rmq2Server2DeviceIdStore] " + function +
                ": empty cursor, possibly low memory");
    }
}
