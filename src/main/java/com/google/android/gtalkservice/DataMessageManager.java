/*
 * Bridges XMPP data messages and Android intents in both directions. Incoming DataMessage packets
 * reach processPacket through the listener registered in initConnection and become ordered
 * REMOTE_INTENT broadcasts carrying the message's category and app data. A reference-counted
 * partial wake lock is taken for each broadcast and dropped by the BroadcastDoneReceiver that ends
 * it. Outgoing intents are wrapped in DataMessage packets with a process-unique token and sent
 * over the connection, or fed straight back into processPacket when addressed to the connection's
 * own username. init must run first, since it sets the context and creates the wake lock used by
 * every other path.
 */
package com.google.android.gtalkservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DataMessage;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This class handles incoming and outgoing Data Messaging traffic over an XMPP
 * connection.
 *
 */
public class DataMessageManager implements PacketListener {

    /**
     * While true, a message addressed to this connection's own username is not sent over the
     * network but broadcast locally as if it had been received.
     */
    private static final boolean TEST_LOCAL_DATA_MESSAGING = true;

    private static final String WAKELOCK_KEY = "GOOGLE_DATA_MESSAGING";

    /**
     * The random part is chosen once per process load, so tokens from separate runs are unlikely
     * to collide even though the counter restarts at zero.
     */
    private static String TOKEN_PREFIX = StringUtils.randomString(5) + "-";
    /**
     * This counter is appended to TOKEN_PREFIX and is only read and advanced inside the
     * synchronized nextToken.
     */
    private static long sToken = 0;

    /**
     * These are extras the manager writes itself. App data using any of these keys is dropped
     * during parsing, so an incoming message cannot replace the account, sender, trust flag or
     * token.
     */
    private static final HashSet<String> RESERVED_INTENT_KEYS = Sets.newHashSet();
    static {
        RESERVED_INTENT_KEYS.add("account");
        RESERVED_INTENT_KEYS.add("from");
        RESERVED_INTENT_KEYS.add("android.intent.extra.from_trusted_server");
        RESERVED_INTENT_KEYS.add(Intent.EXTRA_REMOTE_INTENT_TOKEN);
    }

    private Context mContext;
    /**
     * Stays null when init gets no connection context. Sending then does nothing, and received
     * messages are not reported to the connection.
     */
    private GTalkConnection mGTalkConnection;
    /**
     * The ordered broadcast's final receiver runs on this handler's thread; null lets the platform
     * use the main thread.
     */
    private Handler mHandler;
    /**
     * Serializes acquire and release calls on the wake lock between the packet thread and the
     * broadcast-result thread.
     */
    private Object mLockObject = new Object();
    private PowerManager.WakeLock mWakeLock;

    /**
     * This class contains a parsing result of an incoming DataMessage packet.
     */
    private static class DataMessageParsingResult {
        public Intent intent;
        public String permission;

        DataMessageParsingResult(Intent i, String p) {
            intent = i;
            permission = p;
        }
    }

    // connCtx may be null
    public void init(Context context, GTalkConnectionContext connCtx,
            Handler handler) {
        mContext = context;
        mHandler = handler;
        if (connCtx != null) {
            mGTalkConnection = connCtx.getGTalkConnection();
        }
        // init wake lock used to broadcast intents
        PowerManager pm = (PowerManager) mContext.getSystemService(
                Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                WAKELOCK_KEY);
        // Each broadcast acquires once and its result receiver releases once, so the lock stays
        // held while any broadcast is still in flight.
        mWakeLock.setReferenceCounted(true);
    }

    public PowerManager.WakeLock getWakeLock() {
        return mWakeLock;
    }

    public void acquireWakeLock() {
        synchronized (mLockObject) {
            mWakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        synchronized (mLockObject) {
            mWakeLock.release();
        }
    }

    /**
     * Called when an XMPP connection has been established.
     * @param connection The established connection.
     */
    public void initConnection(XMPPConnection connection) {
        if (LogTag.sDebug) {
            log("initConnection: set up data message packet listener");
        }
        PacketFilter dataMsgFilter = new PacketTypeFilter(DataMessage.class);
        // The type filter lets only DataMessage packets reach processPacket. The listener is
        // registered on this one connection object, so each new connection needs its own call.
        connection.addPacketListener(this, dataMsgFilter);
    }

    /**
     * Checks to see if a receiver exists for the Intent on the device.
     *
     * @param intent the Intent to broadcast.
     * @return whether at least one receiver exists for the Intent.
     */
    public boolean findReceiverForIntent(Intent intent) {
        PackageManager pm = mContext.getPackageManager();
        long ts = SystemClock.elapsedRealtime();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0 /* no intent flags */);
        if (LogTag.sDebug) {
            log("findReceiverForIntent: queryBroadcastReceivers took " +
                    (SystemClock.elapsedRealtime() - ts) + "ms");
        }
        // Called after a cancelled broadcast to tell a missing receiver apart from receivers that
        // simply left the result cancelled.
        return receivers.size() != 0;
    }

    // ****************** receiving ******************

    /**
     * This is the callback for a received Packet.
     *
     * @param packet the received XMPP packet
     */
    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof DataMessage) {
            DataMessage dataMsg = (DataMessage) packet;
            // parse (on this thread)
            DataMessageParsingResult result = parseDataMessageIntent(dataMsg);
            if (result == null) {
                // A message without a category produces no broadcast and takes no wake lock.
                return;
            }
            // The start time is taken here so that the done receiver can log how long the
            // broadcast took.
            processDataMessageIntent(result.intent, result.permission,
                    new BroadcastDoneReceiver(this, result.intent, packet.getFrom(),
                            SystemClock.uptimeMillis()));
        }
    }

    public static class BroadcastDoneReceiver extends BroadcastReceiver {
        /**
         * Holds the result code left by the last receiver of the ordered broadcast, kept for
         * getResult.
         */
        protected int mResult;

        private Intent mBroadcastIntent;
        private String mFrom;
        private long mBroadcastStartTime;
        private DataMessageManager mDataMessageManager;
        
        public BroadcastDoneReceiver(DataMessageManager dataMessageManager,
                Intent intent, String from, long timestamp) {
            mDataMessageManager = dataMessageManager;
            mBroadcastIntent = intent;
            mFrom = from;
            mBroadcastStartTime = timestamp;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            long broadcastTime = SystemClock.uptimeMillis() - mBroadcastStartTime;
            mResult = getResultCode();
            if (LogTag.sVerbose) {
                DataMessageManager.log("broadcast done: timeElapsed=" + broadcastTime
                        + "ms, resultCode=" + mResult
                        + ", data=" + getResultData()
                        + ", extras=" + getResultExtras(false));
            }
            // The broadcast starts with code 0, which equals RESULT_CANCELED. This branch
            // therefore also runs whenever no receiver set another code, including when none
            // matched.
            if (mResult == Activity.RESULT_CANCELED) {
                Log.w("GTalkService", "[DataMsgMgr] broadcast intent callback: result="
                        + "CANCELLED for" + mBroadcastIntent);
                if (!mDataMessageManager.findReceiverForIntent(mBroadcastIntent)) {
                    mDataMessageManager.reportNoReceiverError(mBroadcastIntent, mFrom);
                }
            }
            // Balances the acquire made in processDataMessageIntent. It runs on every outcome;
            // skipping it would keep the device awake.
            mDataMessageManager.releaseWakeLock();
        }

        public int getResult() {
            return mResult;
        }
    }

    public void processDataMessageIntent(Intent intent, String permission,
            BroadcastReceiver receiver) {
        if (intent == null) {
            Log.e("GTalkService", "parseDataMessageIntent() returned null intent!");
            return;
        }
        if (LogTag.sVerbose) {
            log("broadcast " + intent);

            // dump extras:
            Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                log("extras: " + extras.toString());
            }
        }
        // held until the result receiver releases it
        acquireWakeLock();
        if (LogTag.sDebug) {
            log("send ordered broadcast for " + intent +
                    (permission == null ? "" : (" with permission=" + permission)));
        }
        // The receiver passed in must call releaseWakeLock exactly once, as BroadcastDoneReceiver
        // does, or the count taken above is never returned. A null permission lets any matching
        // receiver get the intent.
        mContext.sendOrderedBroadcast(intent, permission, receiver, mHandler,
                0 /* initial code */, null /* initial data */, null /* extras */);
    }

    /**
     * Parses an Intent from a DataMessage packet.
     *
     * @param dataMsg the DataMessage packet.
     * @return a DataMessageParsingResult containing the parsed Intent and its
     *         associated permission, or null if the message has no category.
     */
    private DataMessageParsingResult parseDataMessageIntent(DataMessage dataMsg) {
        String from = dataMsg.getFrom();
        // The bare address drops any resource, so "user@host/res" becomes "user@host" in the
        // account extra.
        String to = StringUtils.parseBareAddress(dataMsg.getTo());
        boolean fromTrustedServer = dataMsg.isFromTrustedServer();
        if (LogTag.sVerbose) {
            log("parseDataMessageIntent: from=" + from);
        }
        String category = dataMsg.getCategory();
        if (TextUtils.isEmpty(category)) {
            Log.e("GTalkService", "[DataMsgMgr] found msg w/o category, dropping");
            return null;
        }
        if (mGTalkConnection != null) {
            // Reached only after the category check, so dropped messages are not counted as
            // received.
            mGTalkConnection.notifyLastDataMessageReceived();
        }

        Intent intent = new Intent("android.intent.action.REMOTE_INTENT");
        intent.addCategory(category);
        intent.putExtra("account", to);

        Iterator<DataMessage.AppData> itor = dataMsg.getAppDataIterator();
        while (itor.hasNext()) {
            DataMessage.AppData appData = itor.next();
            String key = appData.getKey();
            String value = appData.getValue();

            if (RESERVED_INTENT_KEYS.contains(key)) {
                Log.w("GTalkService", "[DataMsgMgr] parseDataMessageIntent: not including app "
                        + "data -- key is reserved: " + key + ", " + value);
                continue;
            }

            if (LogTag.sVerbose) {
                log("parse intent data: " + key + ", " + value);
            }
            intent.putExtra(key, value);
        }
        // Written after the app data loop. The reserved-key check also keeps app data from setting
        // this key.
        intent.putExtra("from", from);
        intent.putExtra("android.intent.extra.from_trusted_server", fromTrustedServer);

        String token = dataMsg.getToken();
        if (!TextUtils.isEmpty(token)) {
            // With no token this extra is left unset, which is why app data may not supply this
            // key either.
            intent.putExtra(Intent.EXTRA_REMOTE_INTENT_TOKEN, token);
        }
        if (LogTag.sVerbose) {
            log("parse intent, category=" + category + ", token=" + token);
        }
        // The message's permission, possibly null, is later required of broadcast receivers.
        return new DataMessageParsingResult(intent, dataMsg.getPermission());
    }

    // ****************** sending ******************

    private synchronized static String nextToken() {
        // Yields the prefix followed by 0, 1, 2 and so on. It is synchronized on the class, so
        // concurrent senders never get the same number.
        return TOKEN_PREFIX + Long.toString(sToken++);
    }

    public void sendDataMessage(String to, Intent intent) {
        // Clears the binder caller's identity so the work here runs as this process. The finally
        // block restores it even on the early return or an exception.
        long ident = Binder.clearCallingIdentity();
        try {
            if (to == null) {
                Log.w("GTalkService", "sendDataMessage: to==null, failed to send message!");
                return;
            }
            internalSendDataMessage(to, intent);
        } catch (Exception ex) {
            Log.e("GTalkService", "sendDataMessage: caught ", ex);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    private void internalSendDataMessage(String jid, Intent intent) {
        if (mGTalkConnection == null) {
            // Without a connection the message is silently dropped.
            return;
        }

        String token = nextToken();

        if (LogTag.sDebug) {
            log("send data message: JID: " + jid + "; intent: " + intent);
        }

        DataMessage dataMsg = DataMessage.create(jid, token, intent);

        if (TEST_LOCAL_DATA_MESSAGING &&
                jid.equals(mGTalkConnection.getUsername())) {
            // we're sending to ourself - use local loopback
            log("Testing local data messaging intent broadcast: " + dataMsg.toXML());
            // The loopback message goes through the same parse and broadcast path as a received
            // one, including the wake lock.
            processPacket(dataMsg);
        } else {
            // normal case where we send the data message over the wire
            try {
                mGTalkConnection.sendPacket(dataMsg);
            } catch (IllegalStateException ex) {
                // A send rejected with IllegalStateException is logged, and the message is dropped
                // without a retry.
                Log.w("GTalkService", "internalSendDataMessage caught " + ex);
            }
        }
    }

    private void reportNoReceiverError(Intent intent, String from) {
        Log.w("GTalkService", "TODO: implement reportNoReceiverError!");
    }

    private static void log(String msg) {
        Log.d("GTalkService", "[DataMsgMgr] " + msg);
    }
}
