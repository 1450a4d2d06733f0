/*
 * Keeps outgoing reliable messages as rows of the OutgoingRmq provider table through a
 * ContentResolver, each row holding an id, Base64 packet data and the packet's protobuf tag. The
 * counter mRmqId is seeded at construction from the highest stored id, or from the saved last id
 * when that is 0, and each new id is one above it. Rows of type 0 are rmq1 packets, cleared
 * cumulatively by removeMessagesUntil, which also saves the counter. All other rows are rmq2
 * packets, deleted by explicit id. Both reads return rows in ascending id order.
 */
package com.google.android.gtalkservice.rmq;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Im;
import android.util.Log;

import com.google.android.gtalkservice.LogTag;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Stores a list of persistent queued messages.
 */
public class PersistentMessageQueue implements ReliableMessageQueue {
    private ContentResolver mResolver;
    /**
     * Highest id known to be in use; the next id issued is this plus one.
     */
    private long mRmqId;
    
    /**
     * Columns returned for both packet lists, in this order.
     */
    private String[] RMQ_PROJECTION =
    {
            "rmq_id",
            "data",
            "type",
    };
    
    public PersistentMessageQueue(ContentResolver resolver) {
        mResolver = resolver;
        
        initializeRmqId();
    }
    
    private void initializeRmqId() {
        mRmqId = Im.OutgoingRmq.queryHighestRmqId(mResolver);
        
        // A highest id of 0 is taken as an empty table; falling back to the value saved by
        // removeMessagesUntil keeps ids from restarting after every row has been deleted.
        if (mRmqId == 0) {
            if (LogTag.sDebugRmq) {
                log("initializeRmqId: nothing in OutgoingRmq table, query lastRmqId table");
            }
            
            // still nothing in the table, query LastRmqId table
            mRmqId = Im.LastRmqId.queryLastRmqId(mResolver);
        }
        
        if (LogTag.sDebugRmq) {
            log("initializeRmqId: " + mRmqId);
        }
    }
    
    public long getNextRmqId() {
        // Pre-increment stores and returns the new value; for example, 41 becomes 42, and 42 is
        // returned.
        return ++mRmqId;
    }
    
    public String generateNewRmq2Id() {
        // rmq2 ids draw on the same counter, as decimal text such as "43", which is what
        // removeMessagesByRmq2Ids matches against rmq_id.
        return String.valueOf(getNextRmqId());
    }
    
    public void enqueueMessage(long rmqId, RmqPacket msg) {
        if (LogTag.sDebugRmq) {
            log("enqueueMessage rmqId=" + rmqId);
        }
        
        ContentValues values = new ContentValues();
        
        values.put("rmq_id", rmqId);
        values.put("data", StringUtils.encodeBase64(msg.getData()));
        // A tag of 0 marks the row as rmq1 for the queries below.
        values.put("type", msg.getProtoBufTag());
        
        mResolver.insert(Im.OutgoingRmq.CONTENT_URI, values);
    }
    
    public void removeMessagesUntil(long rmqId) {
        StringBuilder buf = new StringBuilder();
        // For rmqId 57 the condition is "rmq_id<=57 AND type=0", dropping every rmq1 row up to and
        // including 57 and leaving rmq2 rows alone.
        buf.append("rmq_id").append("<=").append(rmqId);
        buf.append(" AND ").append("type").append("=0");
        
        int deletedRows = mResolver.delete(Im.OutgoingRmq.CONTENT_URI,
                buf.toString(), null);
        
        if (LogTag.sDebugRmq) {
            log("removeMessagesUntil " + rmqId + ", removed " + deletedRows);
        }
        
        // The counter only moves up: an acknowledged 60 while mRmqId is 55 makes the next id 61.
        if (mRmqId < rmqId) {
            mRmqId = rmqId;
        }
        
        // Update the LastRmqId table
        Im.LastRmqId.saveLastRmqId(mResolver, mRmqId);
    }
    
    public int removeMessagesByRmq2Ids(List<String> rmq2Ids) {
        int deletedRows = 0;
        
        // A null or empty list deletes nothing and returns 0.
        if (rmq2Ids != null && rmq2Ids.size() != 0) {
            if (LogTag.sDebugRmq) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("remove rmq2 messages: ");
                for (String rmq2Id : rmq2Ids) {
                    logBuf.append(rmq2Id).append(',');
                }
                
                log(logBuf.toString());
            }
            
            StringBuilder buf = new StringBuilder();
            String args[] = new String[rmq2Ids.size()];
            
            int ix = 0;
            // Builds one "rmq_id=?" per id, joined by OR, with ids bound as arguments; ["5","9"]
            // gives "rmq_id=? OR rmq_id=?" with {"5","9"}. There is no type condition here.
            for (String rmq2Id : rmq2Ids) {
                if (ix > 0) {
                    buf.append(" OR ");
                }
                
                buf.append("rmq_id").append("=?");
                args[ix++] = rmq2Id;
            }
            
            deletedRows = mResolver.delete(Im.OutgoingRmq.CONTENT_URI,
                    buf.toString(), args);
        }
        
        return deletedRows;
    }
    
    public RmqPacketList getRmq1Packets() {
        StringBuilder buf = new StringBuilder();
        buf.append("type").append("=0");
        
        Cursor cursor = mResolver.query(Im.OutgoingRmq.CONTENT_URI, RMQ_PROJECTION,
                buf.toString(), null, "rmq_id" + " ASC");
        return new RmqPacketCursorList(cursor);
    }
    
    public RmqPacketList getRmq2Packets() {
        StringBuilder buf = new StringBuilder();
        buf.append("type").append("!=0");
        
        Cursor cursor = mResolver.query(Im.OutgoingRmq.CONTENT_URI, RMQ_PROJECTION,
                buf.toString(), null, "rmq_id" + " ASC");
        return new RmqPacketCursorList(cursor);
    }
    
    private void log(String msg) {
        Log.d("Rmq", "[pmq] " + msg);
    }
}
