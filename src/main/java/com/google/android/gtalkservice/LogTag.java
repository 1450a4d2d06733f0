package com.google.android.gtalkservice;

import android.util.EventLog;
import android.util.Log;

public class LogTag {

    public static final String TAG = "GTalkService";
    public static final String CONN_TAG = "GTalkService/c";
    public static final String PRESENCE_TAG = "GTalkService/p";
    public static final String RMQ_TAG = "Rmq";
    public static final String WAKELOCK_TAG = "GTalkService/wake";
    
    /** Is debugging turned on specifically for GTalkService? */
    public static boolean sDebug = false;
    /** Is verbose logging turned on? */
    public static boolean sVerbose = false;
    /** Should we debug presence? */
    public static boolean sDebugPresence = false;
    /** Should we debug the connection? */
    public static boolean sDebugConnection = false;
    /** Should we debug the data rmq? */
    public static boolean sDebugRmq = false;
    /** Should we debug the wake lock? */
    public static boolean sDebugWakeLock = false;

    /**
     * Check all appropriate logging levels to decide what should be logged.
     */
    public static void queryLoggingLevel() {
        // Each flag follows its own tag's level, so connection debugging can be on while general
        // debugging is off. The flags change only when this is called again.
        sDebug = Log.isLoggable(TAG, Log.DEBUG);
        sVerbose = Log.isLoggable(TAG, Log.VERBOSE);
        sDebugConnection = Log.isLoggable(CONN_TAG, Log.DEBUG);
        sDebugPresence = Log.isLoggable(PRESENCE_TAG, Log.DEBUG);
        sDebugRmq = Log.isLoggable(RMQ_TAG, Log.DEBUG);
        sDebugWakeLock = Log.isLoggable(WAKELOCK_TAG, Log.DEBUG);
    }

    // Event logging
    //
    public static final int EVENT_LOG_GTALKSERVICE = 2800;
    public static final int EVENT_LOG_CONNECTION = 2801;

    public static final int EVENT_TYPE_CREATE_CONNECTION = 0;
    public static final int EVENT_TYPE_LOGIN = 1;
    public static final int EVENT_TYPE_LOGOUT = 2;
    public static final int EVENT_TYPE_ON_CREATE = 3;
    public static final int EVENT_TYPE_ON_DESTROY = 4;
    public static final int EVENT_TYPE_ON_UNBIND = 5;
    public static final int EVENT_TYPE_DEVICE_STORAGE_LOW = 6;
    public static final int EVENT_TYPE_DEVICE_STORAGE_OK = 7;
    public static final int EVENT_TYPE_CLEAR_WAKELOCK_ALARM_FIRED = 8;
    public static final int EVENT_TYPE_ANDROID_ID_ZERO = 9;

    /**
     * Special connection event types.
     */
    public static final int CONNECTION_EVENT_TYPE_STATE = 0;
    public static final int CONNECTION_EVENT_TYPE_ATTEMPT_FAILED = 1;

    /**
     * Log an GTalkService event to the event log.
     */
    public static void logEvent(int eventType) {
        EventLog.writeEvent(EVENT_LOG_GTALKSERVICE, eventType);
    }

    /**
     * Log a connection event to the event log, with the event type, state, error
     * and network type packed into a single int.
     */
    public static void logConnectionEvent(int eventType, int state, int error, int networkType) {
        // Each field gets 8 bits. Example: event 1, state 2, error 3, network 1 gives 0x01020301 =
        // 16909057. Values over 255 in a lower field spill into the next field.
        int packed = (eventType << 24) + (state << 16) + (error << 8) + networkType;
        EventLog.writeEvent(EVENT_LOG_CONNECTION, packed);
    }

    public static final int EVENT_LOG_CONNECTION_CLOSE = 4000;

    public static void logConnectionClosed(int error, int networkType, int connectionDuration) {
        // The error takes the low 8 bits and the network type sits above them; error 6 on network
        // 1 gives 262.
        int error_and_networkType = (networkType << 8) + error;
        EventLog.writeEvent(EVENT_LOG_CONNECTION_CLOSE, error_and_networkType, connectionDuration);
    }

    public static final int EVENT_LOG_HEARTBEAT_RESET = 4001;

    public static void logHeartbeatReset(int interval, int networkType, String srcAddress) {
        // The interval takes the low 16 bits and the network type sits above them. For example,
        // 1680 s on network 1 gives 65536 + 1680 = 67216, and intervals of 65536 s or more run
        // into the network field.
        int interval_and_nt = (networkType << 16) + interval;
        EventLog.writeEvent(EVENT_LOG_HEARTBEAT_RESET, Integer.valueOf(interval_and_nt), srcAddress);
    }
}
