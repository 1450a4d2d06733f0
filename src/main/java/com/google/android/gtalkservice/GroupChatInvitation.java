/*
 * Holds the room address, inviter, reason, password and group contact id of one group chat
 * invitation. It flattens them into a Parcel so the invitation can reach listeners in other
 * processes. All fields are final and set only in the constructor, so an instance never changes
 * after it is built.
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An invitation to a group chat room, handed to the invitation listeners.
 */
public class GroupChatInvitation implements Parcelable {
    private final String mRoomAddress;
    private final String mInviter;
    private final String mReason;
    private final String mPassword;
    private final long mGroupContactId;

    public GroupChatInvitation(String roomAddress, String inviter, String reason,
            String password, long groupContactId) {
        mRoomAddress = roomAddress;
        mInviter = inviter;
        mReason = reason;
        mPassword = password;
        mGroupContactId = groupContactId;
    }

    public String getRoomAddress() {
        return mRoomAddress;
    }

    public String getInviter() {
        return mInviter;
    }

    public String getReason() {
        return mReason;
    }

    public String getPassword() {
        return mPassword;
    }

    public long getGroupContactId() {
        return mGroupContactId;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel carries no field names, so this write order (four strings, then the long) must
     * match the read order in createFromParcel; swapping two writes would silently swap the
     * values.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRoomAddress);
        dest.writeString(mInviter);
        dest.writeString(mReason);
        dest.writeString(mPassword);
        dest.writeLong(mGroupContactId);
    }

    public static final Parcelable.Creator<GroupChatInvitation> CREATOR =
            new Parcelable.Creator<GroupChatInvitation>() {
        public GroupChatInvitation createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four readString calls return the room
            // address, inviter, reason and password in the order they were written. Null strings
            // survive the round trip.
            return new GroupChatInvitation(source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readLong());
        }

        public GroupChatInvitation[] newArray(int size) {
            return new GroupChatInvitation[size];
        }
    };
}
