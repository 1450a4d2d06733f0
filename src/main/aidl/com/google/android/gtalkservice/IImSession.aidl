package com.google.android.gtalkservice;

import android.graphics.Bitmap;
import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.IChatListener;
import com.google.android.gtalkservice.IChatSession;
import com.google.android.gtalkservice.IConnectionStateListener;
import com.google.android.gtalkservice.IGroupChatInvitationListener;
import com.google.android.gtalkservice.IRosterListener;
import com.google.android.gtalkservice.Presence;

/**
 * An IM session of one service provider on a connection.
 */
interface IImSession {
    long getServiceProviderId();
    long getAccountId();
    String getUsername();
    void login(String username, String password, boolean keepSignedIn);
    void logout();
    ConnectionState getConnectionState();
    void addConnectionStateListener(IConnectionStateListener listener);
    void removeConnectionStateListener(IConnectionStateListener listener);
    void setPresence(in Presence presence);
    Presence getPresence();
    void uploadAvatar(in Bitmap avatar);
    void uploadAvatarFromDb();
    void addContact(String contact, String nickname, in String[] groups);
    void editContact(String contact, String nickname, in String[] groups);
    void removeContact(String contact);
    void blockContact(String contact);
    void pinContact(String contact);
    void hideContact(String contact);
    void clearContactFlags(String contact);
    void approveSubscriptionRequest(String contact, String nickname, in String[] groups);
    void declineSubscriptionRequest(String contact);
    IChatSession createChatSession(String participant);
    IChatSession getChatSession(String participant);
    void createGroupChatSession(String nickname, in String[] contacts);
    void joinGroupChatSession(String roomAddress, String nickname, String password);
    void declineGroupChatInvitation(String roomAddress, String inviter);
    void addGroupChatInvitationListener(IGroupChatInvitationListener listener);
    void removeGroupChatInvitationListener(IGroupChatInvitationListener listener);
    void addRemoteChatListener(IChatListener listener);
    void removeRemoteChatListener(IChatListener listener);
    void addRemoteRosterListener(IRosterListener listener);
    void removeRemoteRosterListener(IRosterListener listener);
    /** recipients: the contacts' addresses (strings). */
    void goOffRecordWithContacts(in List recipients, boolean off);
    void goOffRecordInRoom(String roomAddress, boolean off);
    boolean isOffRecordWithContact(String contact);
    void closeAllChatSessions();
    void pruneOldChatSessions(long duration);
}
