package com.google.android.gtalkservice;

/**
 * Why an IM session's connection was lost or could not be made.
 */
public class ConnectionError {
    public static final int NONE = 0;
    public static final int NO_NETWORK = 1;
    public static final int CONNECTION_FAILED = 2;
    public static final int UNKNOWN_HOST = 3;
    public static final int AUTH_FAILED = 4;
    public static final int AUTH_EXPIRED = 5;
    public static final int HEARTBEAT_TIMEOUT = 6;
    public static final int SERVER_FAILED = 7;
    /** The service logged out to sign in again with changed connection settings. */
    public static final int RELOGIN_FOR_NEW_SETTINGS = 9;
    public static final int UNKNOWN = 10;

    private final int mError;

    public ConnectionError(int error) {
        mError = error;
    }

    public int getError() {
        return mError;
    }

    @Override
    public String toString() {
        return toString(mError);
    }

    public static String toString(int error) {
        switch (error) {
            case NONE: return "NONE";
            case NO_NETWORK: return "NO_NETWORK";
            case CONNECTION_FAILED: return "CONNECTION_FAILED";
            case UNKNOWN_HOST: return "UNKNOWN_HOST";
            case AUTH_FAILED: return "AUTH_FAILED";
            case AUTH_EXPIRED: return "AUTH_EXPIRED";
            case HEARTBEAT_TIMEOUT: return "HEARTBEAT_TIMEOUT";
            case SERVER_FAILED: return "SERVER_FAILED";
            case RELOGIN_FOR_NEW_SETTINGS: return "RELOGIN_FOR_NEW_SETTINGS";
            case UNKNOWN: return "UNKNOWN";
            default: return "UNKNOWN(" + error + ")";
        }
    }

    /** Authentication errors are not cured by retrying with the same credentials. */
    public static boolean isAuthenticationError(int error) {
        return error == AUTH_FAILED || error == AUTH_EXPIRED;
    }
}
