/*
 * Presents the rows of a database cursor as RmqPackets and builds each packet only when
 * getPacketAt asks for it. The column positions of data, type and rmq_id are looked up once in the
 * constructor. A null cursor behaves as an empty list.
 */
package com.google.android.gtalkservice.rmq;

import android.database.Cursor;
import android.os.Base64Utils;

import org.jivesoftware.smack.packet.Packet;

/**
 * RmqPacketList implementation using a Cursor.
 *
 * This is a lazy list. RmqPacket instances are created on demand by {@link #getPacketAt}
 * method.
 */
public class RmqPacketCursorList extends RmqPacketList {
    /**
     * Cursor to the persistent store.
     */
    private final Cursor mCursor;
    private int mDataColumnIndex;
    private int mProtobufTagIndex;
    private int mRmqIdColumnIndex;

    public RmqPacketCursorList(Cursor cursor) {
        mCursor = cursor;
        if (mCursor != null) {
            mDataColumnIndex = mCursor.getColumnIndex("data");
            mProtobufTagIndex = mCursor.getColumnIndex("type");
            mRmqIdColumnIndex = mCursor.getColumnIndex("rmq_id");
        }
    }

    @Override
    public int size() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public Packet getPacketAt(int position) {
        if (mCursor == null) {
            return null;
        }

        // Each call moves the cursor to the requested row before reading its columns.
        mCursor.moveToPosition(position);
        long rmqId = mCursor.getLong(mRmqIdColumnIndex);
        int protobufTag = mCursor.getInt(mProtobufTagIndex);
        String base64StreamData = mCursor.getString(mDataColumnIndex);

        // A row with no data yields null rather than a packet.
        if (base64StreamData == null) {
            return null;
        }

        // The stored payload is Base64 text; the decoded bytes become the packet data, and the
        // type column is narrowed to a byte tag.
        byte[] base64Data = Base64Utils.decodeBase64(base64StreamData);
        return new RmqPacket(rmqId, (byte) protobufTag, base64Data);
    }

    @Override
    public void close() {
        if (mCursor != null) {
            mCursor.close();
        }
    }
}
