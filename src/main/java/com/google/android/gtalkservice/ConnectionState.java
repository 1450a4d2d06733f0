/*
 * Wraps one connection state code so it can be handed across processes as a Parcelable. ImSession
 * builds a fresh instance from its locked state field each time a caller asks or listeners are
 * told. Only the int goes into the parcel, so both ends must share these constants.
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of an IM session's connection to the server, as handed to clients.
 */
public class ConnectionState implements Parcelable {
    /**
     * The values rise as the connection progresses, and ImSession compares them by order (state >=
     * AUTHENTICATED means signed in at the server), so any new state must keep that order.
     */
    public static final int IDLE = 0;
    public static final int RECONNECTION_SCHEDULED = 1;
    public static final int CONNECTING = 2;
    public static final int AUTHENTICATED = 3;
    public static final int ONLINE = 4;

    private final int mState;

    public ConnectionState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    public boolean isOnline() {
        return mState == ONLINE;
    }

    public boolean isPendingReconnect() {
        return mState == RECONNECTION_SCHEDULED;
    }

    @Override
    public String toString() {
        return toString(mState);
    }

    public static String toString(int state) {
        switch (state) {
            case IDLE: return "IDLE";
            case RECONNECTION_SCHEDULED: return "RECONNECTION_SCHEDULED";
            case CONNECTING: return "CONNECTING";
            case AUTHENTICATED: return "AUTHENTICATED";
            case ONLINE: return "ONLINE";
            // Codes outside the five constants print with their number; for example, 7 gives
            // UNKNOWN(7).
            default: return "UNKNOWN(" + state + ")";
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mState);
    }

    public static final Parcelable.Creator<ConnectionState> CREATOR =
            new Parcelable.Creator<ConnectionState>() {
        public ConnectionState createFromParcel(Parcel source) {
            // Any int read is kept as it is, since the constructor does not check the range.
            return new ConnectionState(source.readInt());
        }

        public ConnectionState[] newArray(int size) {
            return new ConnectionState[size];
        }
    };
}
