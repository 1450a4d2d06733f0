/*
 * Mutable value for a user's own presence: the available and invisible flags, a show mode and a
 * status text, sent over binder as a Parcelable. ImSession stores the same instance as both its
 * current and intended presence, so changing it through a setter changes what both report.
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's own presence in an IM session, as set and read by clients.
 */
public class Presence implements Parcelable {
    /**
     * The parcel carries the ordinal, so reordering or inserting values changes what a sent value
     * means at the other end. ImSession treats NONE and AVAILABLE alike as plain available.
     */
    public enum Show {
        NONE, AVAILABLE, AWAY, EXTENDED_AWAY, DND
    }

    private boolean mAvailable;
    /**
     * No constructor sets this, so it starts false; ImSession sets it only for the server's shared
     * status.
     */
    private boolean mInvisible;
    private Show mShow;
    private String mStatus;

    /** An unavailable presence. */
    public Presence() {
        this(false, Show.NONE, null);
    }

    public Presence(boolean available, Show show, String status) {
        mAvailable = available;
        mShow = show;
        mStatus = status;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        mAvailable = available;
    }

    public boolean isInvisible() {
        return mInvisible;
    }

    public void setInvisible(boolean invisible) {
        mInvisible = invisible;
    }

    public Show getShow() {
        return mShow;
    }

    public void setShow(Show show) {
        mShow = show;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    @Override
    public String toString() {
        // An unavailable presence prints only UNAVAILABLE, hiding show and status.
        if (!mAvailable) {
            return "UNAVAILABLE";
        }
        StringBuilder buf = new StringBuilder(mInvisible ? "INVISIBLE" : "AVAILABLE");
        buf.append(", show=").append(mShow);
        if (mStatus != null) {
            buf.append(", status=").append(mStatus);
        }
        return buf.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAvailable ? 1 : 0);
        dest.writeInt(mInvisible ? 1 : 0);
        // mShow must be non-null when parceling, since its ordinal is what gets written.
        dest.writeInt(mShow.ordinal());
        dest.writeString(mStatus);
    }

    public static final Parcelable.Creator<Presence> CREATOR = new Parcelable.Creator<Presence>() {
        public Presence createFromParcel(Parcel source) {
            // Fields are read in the written order. Invisible is applied after construction
            // because no constructor takes it.
            boolean available = source.readInt() != 0;
            boolean invisible = source.readInt() != 0;
            Presence presence = new Presence(available, Show.values()[source.readInt()],
                    source.readString());
            presence.setInvisible(invisible);
            return presence;
        }

        public Presence[] newArray(int size) {
            return new Presence[size];
        }
    };
}
