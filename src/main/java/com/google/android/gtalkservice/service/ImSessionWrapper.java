/*
 * Exposes one ImSession to remote clients as an IImSession binder stub. Nearly every method
 * forwards its arguments to the session and returns its result unchanged. setPresence maps to
 * setAndSendPresence, and goOffRecordWithContacts casts its list before passing it on. login and
 * logout run under this process's identity by clearing the binder calling identity around the
 * session call and restoring it afterwards. Service code reaches the session directly through
 * getSessionImpl or the package-visible field.
 */
package com.google.android.gtalkservice.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.util.Log;

import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.IChatListener;
import com.google.android.gtalkservice.IChatSession;
import com.google.android.gtalkservice.IConnectionStateListener;
import com.google.android.gtalkservice.IGroupChatInvitationListener;
import com.google.android.gtalkservice.IImSession;
import com.google.android.gtalkservice.IRosterListener;
import com.google.android.gtalkservice.ImSession;
import com.google.android.gtalkservice.Presence;

import java.util.ArrayList;
import java.util.List;

public class ImSessionWrapper extends IImSession.Stub {

    /**
     * Package-private, so classes in this package can read or replace the session directly;
     * nothing here checks it for null.
     */
    ImSession mSession;

    public ImSessionWrapper(ImSession session) {
        mSession = session;
    }

    public ImSession getSessionImpl() {
        return mSession;
    }

    /**
     * The ids and username come from the session on every call; the wrapper caches nothing.
     */
    public long getServiceProviderId() {
        return mSession.getServiceProviderId();
    }

    public long getAccountId() {
        return mSession.getAccountId();
    }

    public String getUsername() {
        return mSession.getUsername();
    }

    @Override
    public void login(String username, String password, boolean keepSignedIn) {
        // While the identity is cleared, permission checks made during login see this process
        // rather than the remote caller; the returned token must be passed back to restore it.
        final long origId = Binder.clearCallingIdentity();
        try {
            mSession.login(username, password, keepSignedIn);
        } catch (NullPointerException ex) {
            Log.e("GTalkService", "[ImSessionWrapper] login: caught ", ex);
        }
        Binder.restoreCallingIdentity(origId);
    }

    public void logout() {
        // This uses the same clear and restore as login, but with no exception handling around
        // logout.
        final long origId = Binder.clearCallingIdentity();
        mSession.logout();
        Binder.restoreCallingIdentity(origId);
    }

    public ConnectionState getConnectionState() {
        return mSession.getConnectionState();
    }

    public void addConnectionStateListener(IConnectionStateListener listener) {
        mSession.addConnectionStateListener(listener);
    }

    public void removeConnectionStateListener(IConnectionStateListener listener) {
        mSession.removeConnectionStateListener(listener);
    }

    public void setPresence(Presence presence) {
        // Forwards to setAndSendPresence rather than to a plain setter.
        mSession.setAndSendPresence(presence);
    }

    public Presence getPresence() {
        return mSession.getPresence();
    }

    public void uploadAvatar(Bitmap avatar) {
        mSession.uploadAvatar(avatar);
    }

    public void uploadAvatarFromDb() {
        mSession.uploadAvatarFromDb();
    }

    public void addContact(String contact, String nickname, String[] groups) {
        mSession.addContact(contact, nickname, groups);
    }

    public void editContact(String contact, String nickname, String[] groups) {
        mSession.editContact(contact, nickname, groups);
    }

    public void removeContact(String contact) {
        mSession.removeContact(contact);
    }

    public void blockContact(String contact) {
        mSession.blockContact(contact);
    }

    public void pinContact(String contact) {
        mSession.pinContact(contact);
    }

    public void hideContact(String contact) {
        mSession.hideContact(contact);
    }

    public void clearContactFlags(String contact) {
        mSession.clearContactFlags(contact);
    }

    public void approveSubscriptionRequest(String contact, String nickname, String[] groups) {
        mSession.approveSubscriptionRequest(contact, nickname, groups);
    }

    public void declineSubscriptionRequest(String contact) {
        mSession.declineSubscriptionRequest(contact);
    }

    public IChatSession createChatSession(String participant) {
        // The IChatSession from the session is returned as is; whether one is created or only
        // looked up is decided inside ImSession.
        return mSession.createChatSession(participant);
    }

    public IChatSession getChatSession(String participant) {
        return mSession.getChatSession(participant);
    }

    public void createGroupChatSession(String nickname, String[] contacts) {
        mSession.createGroupChatSession(nickname, contacts);
    }

    public void joinGroupChatSession(String roomAddress, String nickname, String password) {
        mSession.joinGroupChatSession(roomAddress, nickname, password);
    }

    public void declineGroupChatInvitation(String roomAddress, String inviter) {
        mSession.declineGroupChatInvitation(roomAddress, inviter);
    }

    public void addGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        mSession.addGroupChatInvitationListener(listener);
    }

    public void removeGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        mSession.removeGroupChatInvitationListener(listener);
    }

    public void addRemoteChatListener(IChatListener listener) {
        mSession.addRemoteChatListener(listener);
    }

    public void removeRemoteChatListener(IChatListener listener) {
        mSession.removeRemoteChatListener(listener);
    }

    public void addRemoteRosterListener(IRosterListener listener) {
        mSession.addRemoteRosterListener(listener);
    }

    public void removeRemoteRosterListener(IRosterListener listener) {
        mSession.removeRemoteRosterListener(listener);
    }

    public void goOffRecordWithContacts(List recipients, boolean off) {
        // The raw List is cast to ArrayList, so passing any List that is not an ArrayList throws
        // ClassCastException here.
        mSession.goOffRecordWithContact((ArrayList)recipients, off);
    }

    public void goOffRecordInRoom(String roomAddress, boolean off) {
        mSession.goOffRecordInRoom(roomAddress, off);
    }

    public boolean isOffRecordWithContact(String contact) {
        return mSession.isOffRecordWithContact(contact);
    }

    public void closeAllChatSessions() {
        mSession.closeAllChatSessions();
    }

    public void pruneOldChatSessions(long duration) {
        // The duration is passed through unchanged; its unit and meaning are set by
        // ImSession.pruneOldChatSessions.
        mSession.pruneOldChatSessions(duration);
    }
}
