/*
 * Runs an IM account whose login and logout travel as IQ packets over a host GTalk connection
 * instead of a connection of its own. login(user, pw, keep) stores the credentials, creates or
 * updates the account row, asks the host for its roster when needed, and then either sends the
 * login packet at once or registers as a delayed-login callback on the host. The no-argument
 * login() sends the packet and marks the session CONNECTING, and onLoggedIn later makes it ONLINE.
 * Subclasses build both login and logout packets through createLoginPacket. A non-null username
 * marks a session in progress, and it is checked and set under the object's lock.
 */
package com.google.android.gtalkservice;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gtalkservice.extensions.ProxiedImServiceLoginStatus;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public abstract class ProxiedImSession extends ImSession 
        implements PacketListener, DelayedLogin {
    private static final boolean DBG = true;
    /**
     * Set by createAccount. It keeps its value after logout, so the next login can tell whether
     * the account changed.
     */
    private long mAccountId;
    private boolean mLoginPending;

    public ProxiedImSession(GTalkConnectionContext connectionContext,
            long providerId) {
        super(connectionContext, providerId);
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof ProxiedImServiceLoginStatus) {
        }
    }

    @Override
    public long getAccountId() {
        return mAccountId;
    }

    @Override
    public void login(String username, String password, boolean keepSignedIn) {
        // Empty credentials are only logged, and the session state is left unchanged.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Log.e("GTalkService", "[ProxiedImSession] login: empty username or pw");
            return;
        }
        // Checking and claiming the username under one lock lets only one of two concurrent logins
        // proceed; the other returns until logout clears it.
        synchronized (this) {
            String currentUsername = getUsername();
            if (currentUsername != null) {
                Log.w("GTalkService", "[ProxiedImSession] login " +
                        "already attempted with username " +
                        currentUsername + ". Need to logout first!");
                return;
            }
            setUsername(username);
        }
        setPassword(password);

        // Read before createAccount overwrites it; 0 means this object has not created an account
        // yet.
        long lastAccountId = getAccountId();
        createAccount();
        setLastLoginState(true);
        
        // clear roster if the IM account changed
        if (lastAccountId != 0 && getAccountId() != lastAccountId) {
            // For example, if the last id was 5 and the new id is 7, the stored roster for account
            // 5 is cleared.
            log("login: clear roster for old account " + lastAccountId);
            DatabaseHelper.clearStoredRoster(
                    getHostConnectionContext().getContext().getContentResolver(), lastAccountId);
        }

        GTalkConnection hostConnection = getHostConnection();
        int hostState = hostConnection.getConnectionState().getState();
        int hostError = hostConnection.getConnectionError();
        log("login: " + username + ", hostConnection.connectState = "
                + ConnectionState.toString(hostState) + ", hostConnection.error=" 
                + ConnectionError.toString(hostError));

        boolean requestHostSessionRoster = false;
        boolean delayLogin = false;

        switch (hostState) {
            // In ONLINE, the state onLoggedIn sets, the host roster is not requested and login is
            // sent at once.
            case ConnectionState.ONLINE:
                break;
            
            // The host's IDLE state and error are mirrored and broadcast. The host roster is
            // requested, and login is still sent at once because delayLogin stays false.
            case ConnectionState.IDLE:
                setConnectionStateAndError(hostState, hostError, true);
                requestHostSessionRoster = true;
                break;
            case ConnectionState.RECONNECTION_SCHEDULED:
            case ConnectionState.CONNECTING:
                // Only RECONNECTION_SCHEDULED starts the host connection; CONNECTING is already on
                // its way, so only the error is reset.
                if (hostState == ConnectionState.RECONNECTION_SCHEDULED) {
                    // bring the host connection up first
                    if (!hostConnection.connect()) {
                        // If connect fails, the session copies the host's actual state and error
                        // rather than assuming CONNECTING.
                        hostState = hostConnection.getConnectionState().getState();
                        hostError = hostConnection.getConnectionError();
                    } else {
                        hostState = ConnectionState.CONNECTING;
                        hostError = ConnectionError.NONE;
                    }
                } else {
                    hostError = ConnectionError.NONE;
                }
                setConnectionStateAndError(hostState, hostError, true);
                // Login waits for the host: the session registers through addDelayedLoginCallback,
                // and the no-argument login() is its DelayedLogin entry point.
                delayLogin = true;
                // fall through
            default:
                // Any other host state only requests the host roster and sends login at once.
                requestHostSessionRoster = true;
                break;
        }

        if (requestHostSessionRoster) {
            // we must ensure the host has gotten its own roster
            hostConnection.requestRoster();
        }

        if(delayLogin) {
            hostConnection.addDelayedLoginCallback(this);
        } else {
            login();
        }
    }

    /**
     * Uses the credentials stored by login(user, pw, keep), so it runs only after them, either
     * directly or later through the host callback.
     */
    @Override
    public void login() {
        if (LogTag.sDebug) {
            log("login (maybe delayed) ...");
        }
        mLoginPending = true;

        // send login iq
        SendLoginHandler sendLogin = new SendLoginHandler(getUsername(), getPassword());
        sendLogin.send();

        // Marked as CONNECTING without a broadcast; onLoggedIn later sets ONLINE and notifies.
        setConnectionStateAndError(ConnectionState.CONNECTING,
                                       ConnectionError.NONE,
                                       false/* do not broadcast*/);
        // The roster request is marked pending for this account as soon as the login IQ is sent,
        // before any reply.
        getHostConnectionContext().getRosterManager().setRosterRequestPendingForAccount(mAccountId, true);
    }

    /**
     * Reads the mUsername and mPassword fields, so it must follow setUsername and setPassword. The
     * returned id replaces mAccountId.
     */
    private void createAccount() {
        mAccountId = DatabaseHelper.addOrUpdateAccount(
                getHostConnectionContext().getContext().getContentResolver(),
                getServiceProviderId(), mUsername, mPassword, false);
    }

    /**
     * Presence is set and sent before the state becomes ONLINE and listeners are told; the vCard
     * is loaded last.
     */
    @Override
    protected void onLoggedIn() {
        // set client presence
        setAndSendPresence(new Presence(true, Presence.Show.NONE, null));
        setConnectionState(ConnectionState.ONLINE);
        notifyConnectionListeners();

        // request for VCard
        loadVCard();
    }

    @Override
    public void logout() {
        // Runs before the guard, so a repeated logout still clears the last login state.
        setLastLoginState(false);

        synchronized (this) {
            String username = getUsername();
            if (username == null) {
                Log.w("GTalkService", "[ProxiedImSession] logout already called");
                return;
            }

            // Clearing the credentials under the lock makes any later logout return early and lets
            // a new login claim the username.
            setUsername(null);
            setPassword(null);
        }
        
        // send logout iq for this account
        SendLogoutHandler sendLogout = new SendLogoutHandler();
        sendLogout.send();

        // The local presence and IDLE state are set right after the logout IQ is queued, without
        // waiting for a reply.
        setPresence(new Presence(false, Presence.Show.NONE, null));
        setConnectionState(ConnectionState.IDLE);
        notifyConnectionListeners();
    }
    
    @Override
    public void createGroupChatSession(String nickName, String[] invitees) {
        Log.e("GTalkService", "createGroupChatSession not supported");
    }

    @Override
    public void joinGroupChatSession(String roomAddress, String nickName,
            String password) {
        Log.e("GTalkService", "joinGroupChatSession not supported");
    }

    @Override
    public void declineGroupChatInvitation(String roomAddress, String reason) {
        Log.e("GTalkService", "declineGroupChatInvitation not supported");
    }

    @Override
    public void addGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        Log.e("GTalkService", "addGroupChatInvitationListener not supported");
    }

    @Override
    public void removeGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        Log.e("GTalkService", "removeGroupChatInvitationListener not supported");
    }

    private void log(String msg) {
        Log.d("GTalkService", "[ProxiedImSession] " + msg);
    }

    private void logw(String msg) {
        Log.w("GTalkService", "[ProxiedImSession] " + msg);
    }

    private void logw(String msg, Exception e) {
        Log.w("GTalkService", "[ProxiedImSession] " + msg, e);
    }

    /**
     * login calls this with the credentials and true, and logout calls it with null credentials
     * and false, so implementations must handle both.
     */
    public abstract IQ createLoginPacket(String username, String password,
            boolean enabled);

    private class SendLoginHandler implements IQPacketHandler {
        private final IQ mLoginPacket;

        SendLoginHandler(String username, String password) {
            // The packet is built in the constructor, so it holds the credentials as they were
            // when login() ran.
            mLoginPacket = createLoginPacket(username, password, true);
        }

        void send() {
            getHostConnectionContext().getIQPacketManager().sendPacket(mLoginPacket, this, false);
        }

        @Override
        public void handlePacket(IQ packet) {
        }
    }

    private class SendLogoutHandler implements IQPacketHandler {
        private final IQ mLogoutPacket;

        SendLogoutHandler() {
            mLogoutPacket = createLoginPacket(null /* username */,
                    null /* password */, false /* disabled */);
        }

        void send() {
            getHostConnectionContext().getIQPacketManager().sendPacket(mLogoutPacket, this, false);
        }

        @Override
        public void handlePacket(IQ packet) {
        }
    }
}
