/*
 * Keeps an XMPP connection alive with an ELAPSED_REALTIME_WAKEUP alarm whose broadcast comes back
 * to this same receiver. Each firing sends a heartbeat and re-arms with the shorter ack timeout.
 * Any received packet, reported through markPacketReception, clears the wait and re-arms with the
 * normal interval. If the alarm fires while the ack is still outstanding, the connection is reset
 * and the alarm is torn down. The normal interval is chosen from presence and auto-sync, then
 * capped by the server value and by the wifi value. startAlarm registers the receiver and pending
 * intent and clearAlarm undoes both; setConnection must supply the connection before a firing can
 * send anything.
 */
package com.google.android.gtalkservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import org.jivesoftware.smack.XMPPConnection;

public class GTalkHeartbeatAlarm extends BroadcastReceiver {
    
    /**
     * The four classes that computeHeartbeatType chooses from, each mapped to its own account
     * interval.
     */
    enum HeartbeatType {ACTIVE, IDLE, SYNC, NOSYNC};
    
    private static final String HEARTBEAT_INTENT_ACTION =
        "com.google.android.intent.action.GTALK_HEARTBEAT";

    private AlarmManager mAlarmManager;
    private Intent mHeartbeatAlarmIntent;
    private XMPPConnection mConnection; // the connection associated with the alarm
    private Context mContext;
    private long mHeartbeatInterval;       // heartbeat interval, in millisecs
    private boolean mUseWifiHeartbeatInterval;

    /**
     * True from sending a heartbeat until the next received packet. It decides both which delay
     * setAlarm arms and whether onReceive resets the connection.
     */
    private boolean mWaitingForAck;        // are we waiting for a heartbeat ack from server
    private PendingIntent mHeartbeatAlarmSender;

    private GTalkConnection mGTalkConnection;
    
    /**
     * Elapsed realtime of the last heartbeat-timeout reset, or 0 when none has happened since
     * startAlarm. Only dump reads it.
     */
    private long mResetConnectionTs;
    /**
     * The delay most recently armed: either the heartbeat interval or the ack timeout.
     */
    private long mTimer;
    /**
     * Absolute elapsed-realtime trigger time of the armed alarm, or 0 after cancelAlarm.
     */
    private long mNextAlarmTime;

    public GTalkHeartbeatAlarm(Context context, AlarmManager alarmManager,
            GTalkConnection connection) {
        mContext = context;
        mAlarmManager = alarmManager;
        mGTalkConnection = connection;
    }

    public void setConnection(XMPPConnection connection) {
        mConnection = connection;
    }

    /**
     * A non-null mHeartbeatAlarmIntent marks the alarm as started, so a second call returns early,
     * though it still zeroes mResetConnectionTs.
     */
    public void startAlarm() {
        mResetConnectionTs = 0;
        if (mHeartbeatAlarmIntent != null) {
            if (LogTag.sDebugConnection) {
                log("startAlarm: already started, bail");
            }
            return;
        }

        if (LogTag.sDebugConnection) {
            log("startAlarm");
        }
        synchronized (this) {
            mWaitingForAck = false;
            // The receiver is registered before the alarm is armed, so the first broadcast has
            // somewhere to go.
            mContext.registerReceiver(this,
                    new IntentFilter(HEARTBEAT_INTENT_ACTION));
            mHeartbeatAlarmIntent = new Intent(HEARTBEAT_INTENT_ACTION);
            mHeartbeatAlarmSender = PendingIntent.getBroadcast(mContext, 0, mHeartbeatAlarmIntent, 0);

            setAlarm();
        }
    }

    /**
     * Example: when not waiting and the computed interval is 1,680,000 ms, the alarm fires 28
     * minutes from now. Once sendHeartbeatToServer sets the wait flag, the ack timeout is armed
     * instead, and mHeartbeatInterval keeps the last normal interval for dump and the reset log.
     */
    private void setAlarm() {
        long oldTimer = mTimer;
        if (mWaitingForAck) {
            mTimer = getHeartbeatAckInterval();
        } else {
            mTimer = mHeartbeatInterval = computeHeartbeatInterval();
            mGTalkConnection.getHeartbeatStat().interval = mHeartbeatInterval;
        }
        if (LogTag.sDebugConnection && (oldTimer != mTimer)) {
            log("setAlarm: " + mTimer / 1000 + "s from now");
        }

        // Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes, and
        // the WAKEUP type wakes the device when the alarm is due.
        mNextAlarmTime = SystemClock.elapsedRealtime() + mTimer;
        // AlarmManager.set replaces any alarm already scheduled for the same PendingIntent, so
        // only one heartbeat alarm is ever pending.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                mNextAlarmTime, mHeartbeatAlarmSender);
    }

    private int getHeartbeatAckInterval() {
        Account account = mGTalkConnection.getAccount();
        return account.getHeartbeatAckTimeout();
    }

    /**
     * Available with show AWAY or EXTENDED_AWAY gives IDLE, and available with any other show
     * gives ACTIVE. Unavailable gives SYNC or NOSYNC depending on whether auto-sync is on.
     */
    private HeartbeatType computeHeartbeatType() {
        ImSession imSession = mGTalkConnection.getDefaultImSessionImpl();
        Presence presence = imSession.getPresence();

        HeartbeatType retVal;
        if (presence.isAvailable()) {
            Presence.Show show = presence.getShow();
            if (show == Presence.Show.AWAY || show == Presence.Show.EXTENDED_AWAY) {
                retVal = HeartbeatType.IDLE;
            } else {
                retVal = HeartbeatType.ACTIVE;
            }
        } else if (mGTalkConnection.getGTalkService().isAutoSyncEnabled()) {
            retVal = HeartbeatType.SYNC;
        } else {
            retVal = HeartbeatType.NOSYNC;
        }

        return retVal;
    }

    /**
     * Example: an ACTIVE account interval of 1,680,000 with a server cap of 900,000 gives 900,000.
     * On wifi with a wifi interval of 600,000 the result is 600,000 and the wifi flag becomes
     * true. A server value of 0 means no cap applies.
     */
    private long computeHeartbeatInterval() {
        Account account = mGTalkConnection.getAccount();

        long retVal;
        HeartbeatType type = computeHeartbeatType();

        switch (type) {
        case ACTIVE:
            retVal = account.getActiveHeartbeatInterval();
            break;

        case IDLE:
            retVal = account.getIdleHeartbeatInterval();
            break;

        case SYNC:
            retVal = account.getSyncHeartbeatInterval();
            break;

        default:
            retVal = account.getNosyncHeartbeatInterval();
            break;
        }

        // the heartbeat interval from the server, if set, caps the configured interval
        long maxIntervalFromServer = mGTalkConnection.getGTalkService().getHeartbeatInterval();
        if (maxIntervalFromServer > 0 && retVal > maxIntervalFromServer) {
            retVal = maxIntervalFromServer;
        }

        // if the connection is over wifi, we should use a shorter interval
        mUseWifiHeartbeatInterval = false;
        if (mGTalkConnection.getLastBroadcastNetworkType() == ConnectivityManager.TYPE_WIFI) {
            int wifiHeartbeatInterval = account.getWifiHeartbeatInterval();
            if (retVal > wifiHeartbeatInterval) {
                retVal = wifiHeartbeatInterval;
                mUseWifiHeartbeatInterval = true;
                if (LogTag.sDebugConnection) {
                    log("use wifi heartbeat interval");
                }
            }
        }

        return retVal;
    }

    /**
     * Zeroing mNextAlarmTime makes dump report that no alarm is set.
     */
    private void cancelAlarm() {
        mAlarmManager.cancel(mHeartbeatAlarmSender);
        mNextAlarmTime = 0;
    }

    /**
     * Reverses startAlarm and also drops the connection, so setConnection is needed again before a
     * later firing can send. Clearing mHeartbeatAlarmIntent lets startAlarm arm again.
     */
    public void clearAlarm() {
        synchronized (this) {
            if (mHeartbeatAlarmIntent != null) {
                if (LogTag.sDebugConnection) {
                    log("clearAlarm");
                }
                cancelAlarm();
                mContext.unregisterReceiver(this);
                mHeartbeatAlarmIntent = null;
                mHeartbeatAlarmSender.cancel();
                mHeartbeatAlarmSender = null;
                mConnection = null;
                mWaitingForAck = false;
            } else {
                if (LogTag.sDebugConnection) {
                    log("clearAlarm: alarm not set!");
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock covers the whole handler and is released in finally, even on the early
        // return.
        mGTalkConnection.acquireSimpleWakeLock();
        try {
            // No alarm is re-armed on this path, so no further heartbeats fire from here.
            if (mConnection == null || !mConnection.isConnected()) {
                Log.w("GTalkService",
                                "Ignoring attempt to send heartbeat on dead connection.");
                return;
            }
            // An ack still outstanding at firing time means the full ack timeout passed with no
            // packet received.
            if (mWaitingForAck) {
                if (LogTag.sDebugConnection) {
                    log("reset connection, heartbeat timeout!");
                }
                mGTalkConnection.setConnectionError(ConnectionError.HEARTBEAT_TIMEOUT);
                mGTalkConnection.addConnectionEvent(new GTalkConnection.SpecialConnectionEvent(
                        GTalkConnection.SpecialConnectionEvent.HEARTBEAT_TIMEOUT_EVENT));
                LogTag.logHeartbeatReset((int) mHeartbeatInterval / 1000,
                                mGTalkConnection.mLastBroadcastNetworkType,
                                mConnection.getHostIpAddress());
                mGTalkConnection.getHeartbeatStat().timeout = true;
                mConnection.resetConnection(new IOException(
                        "GTalkHeartbeatAlarm timed out waiting for ack"));
                // Recorded so that dump can show how long ago the reset happened.
                mResetConnectionTs = SystemClock.elapsedRealtime();
                clearAlarm();
                mWaitingForAck = false;
            } else {
                // Normal path: send a heartbeat and re-arm with the ack timeout.
                sendHeartbeatToServer();
                
                // send the idle status message if we haven't sent anything
                // for a while
                mGTalkConnection.sendDeviceIdleIfInactive();
            }
        } finally {
            mGTalkConnection.releaseSimpleWakeLock();
        }
    }

    public void sendHeartbeatToServer() {
        if (LogTag.sDebugConnection) {
            log("sent heartbeat to server");
        }
        // Set before the ping goes out, so that an ack arriving at once clears it, and before the
        // re-arm so that setAlarm picks the ack timeout.
        mWaitingForAck = true;
        mConnection.maybeSendHeartbeat(0);
        // Because the wait flag is already true, setAlarm arms the ack timeout rather than the
        // interval.
        resetHeartbeatTimer();
    }

    /**
     * Cancels before setting so the pending trigger is replaced and mNextAlarmTime stays accurate.
     */
    private void resetHeartbeatTimer() {
        cancelAlarm();
        setAlarm();
    }

    /**
     * Ignored unless the alarm is started. Any inbound packet counts as an ack and pushes the next
     * heartbeat a full interval out. The interval is recomputed each time, so presence or network
     * changes take effect on the next packet.
     */
    public void markPacketReception() {
        if (mHeartbeatAlarmIntent != null) {
            if (mWaitingForAck) {
                mWaitingForAck = false;
            }
            resetHeartbeatTimer();
            
            // send the idle status message if we haven't sent anything
            // for a while
            mGTalkConnection.sendDeviceIdleIfInactive();
        }
    }

    /**
     * Outgoing traffic leaves the timer unchanged; only reception re-arms it.
     */
    public void markPacketTransmission() {
    }

    public void dump(PrintWriter out) {
        out.println("Heartbeat");
        out.println("---------");
        out.println("Heartbeat interval: "
                + DateUtils.formatElapsedTime(mHeartbeatInterval / 1000));
        out.println("heartbeat type: " + (mUseWifiHeartbeatInterval ? "wifi" : "cell"));
        out.println("Current timer: " + DateUtils.formatElapsedTime(mTimer / 1000));
        out.println("WaitingForAck: " + mWaitingForAck);

        long now = SystemClock.elapsedRealtime();
        // Integer seconds, so a past time or a time less than one second away prints "No heartbeat
        // alarm set".
        long nextAlarmDiff = (mNextAlarmTime - now) / 1000;
        if (nextAlarmDiff > 0) {
            out.println("Next heartbeat alarm will trigger in "
                    + DateUtils.formatElapsedTime(nextAlarmDiff));
        } else {
            out.println("No heartbeat alarm set");
        }
        if (mResetConnectionTs > 0) {
            out.println("Heartbeat reset connection "
                    + DateUtils.formatElapsedTime((now - mResetConnectionTs) / 1000) + " ago");
        }
    }

    private void log(String msg) {
        Log.d("GTalkService/c", "[HeartbeatAlarm] " + msg);
    }
}
