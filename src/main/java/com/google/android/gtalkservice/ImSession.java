package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Im;
import android.util.Log;

import com.google.android.gtalkservice.extensions.SharedStatus;
import com.google.android.gtalkservice.service.ChatSessionWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.GoogleExtensions;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PresenceCapability;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An IM session of one provider on a GTalkConnection; the default "GTalk" session is created by
 * GTalkConnection.init. It holds the connection state machine and the user's presence, and hands
 * each IImSession call to the connection's manager that does the work.
 */
public class ImSession {
    private static final String GTALK_PROVIDER_NAME = "GTalk";

    private final GTalkConnectionContext mConnectionContext;
    private final long mProviderId;

    protected String mUsername;
    protected String mPassword;

    private final Object mStateLock = new Object();
    private int mState = ConnectionState.IDLE;
    private int mError = ConnectionError.NONE;

    /**
     * mIntendedPresence is what the user asked for and picks the online or offline batch query
     * at connect; mPresence is what was last set or sent; mSharedPresence is the shared status
     * the server last reported.
     */
    private final Object mPresenceLock = new Object();
    private Presence mPresence;
    private Presence mIntendedPresence;
    private Presence mSharedPresence;

    private final ArrayList<IConnectionStateListener> mConnectionStateListeners =
            new ArrayList<IConnectionStateListener>();
    private final RemoteListenerCallback<IConnectionStateListener> mConnectionStateCallback =
            new RemoteListenerCallback<IConnectionStateListener>();

    /**
     * Keyed by the participant's bare address, so a client asking twice gets the same binder.
     */
    private final Map<String, ChatSessionWrapper> mChatSessionWrappers =
            new HashMap<String, ChatSessionWrapper>();

    private final PacketListener mSharedStatusListener = new PacketListener() {
        public void processPacket(Packet packet) {
            if (packet instanceof SharedStatus) {
                onSharedStatus((SharedStatus) packet);
            }
        }
    };

    /**
     * Runs before the connection context's managers are init-ed; the presence starts as the one
     * the host connection's init read from the account's last login state.
     */
    public ImSession(GTalkConnectionContext connectionContext, long providerId) {
        mConnectionContext = connectionContext;
        mProviderId = providerId;
        mPresence = getHostConnection().getPresence();
        mIntendedPresence = mPresence;
    }

    /**
     * Returns the session for the "GTalk" provider, or null: no other provider has a session
     * class.
     */
    public static ImSession createImSession(String providerName, long providerId,
            GTalkConnectionContext connectionContext) {
        if (!GTALK_PROVIDER_NAME.equals(providerName)) {
            Log.e("GTalkService", "[ImSession] no session for provider " + providerName);
            return null;
        }
        ImSession session = new ImSession(connectionContext, providerId);
        session.setUsername(connectionContext.getGTalkConnection().getUsername());
        return session;
    }

    public long getServiceProviderId() {
        return mProviderId;
    }

    public long getAccountId() {
        return mConnectionContext.getGtalkAccountId();
    }

    public String getUsername() {
        return mUsername;
    }

    protected void setUsername(String username) {
        mUsername = username;
    }

    protected String getPassword() {
        return mPassword;
    }

    protected void setPassword(String password) {
        mPassword = password;
    }

    protected GTalkConnectionContext getHostConnectionContext() {
        return mConnectionContext;
    }

    protected GTalkConnection getHostConnection() {
        return mConnectionContext.getGTalkConnection();
    }

    private ContentResolver getContentResolver() {
        return mConnectionContext.getContext().getContentResolver();
    }

    // ---- login / logout

    /**
     * The default session signs in with the connection's auth token, so username and password
     * are not used. Signed in at the server: asks for the roster and goes online; otherwise the
     * presence is recorded for the batch query and the connection logs in unless it is already
     * connecting (its socket is open before the login request goes, which must come first).
     */
    public void login(String username, String password, boolean keepSignedIn) {
        if (LogTag.sDebug) {
            log("login: " + username + ", keepSignedIn=" + keepSignedIn);
        }
        setLastLoginState(keepSignedIn);
        Presence available = new Presence(true, Presence.Show.NONE, null);
        GTalkConnection host = getHostConnection();
        if (host.isConnected()
                && getConnectionState().getState() >= ConnectionState.AUTHENTICATED) {
            // The online batch query goes out once per connection; after a logout on the same
            // connection, the presence has to be sent on its own.
            boolean queried = mConnectionContext.getRosterManager().hasRequestedRoster();
            host.requestRoster();
            if (queried) {
                sendPresence(available);
            }
        } else {
            setPresence(available);
            if (getConnectionState().getState() != ConnectionState.CONNECTING) {
                host.login();
            }
        }
    }

    /**
     * Goes offline and clears the session's chats; the connection stays up only for other work
     * (GTalkConnection.logoutIfNotUsed).
     */
    public void logout() {
        if (LogTag.sDebug) {
            log("logout");
        }
        setLastLoginState(false);
        Presence offline = new Presence(false, Presence.Show.NONE, null);
        synchronized (mPresenceLock) {
            mIntendedPresence = offline;
        }
        sendPresence(offline);

        long accountId = getAccountId();
        ContentResolver resolver = getContentResolver();
        mConnectionContext.getChatManager().onLogout(accountId);
        synchronized (mChatSessionWrappers) {
            mChatSessionWrappers.clear();
        }
        DatabaseHelper.clearOtrMessagesForAccount(resolver, accountId);
        mConnectionContext.getVCardManager().onLogout();
        RosterListenerImpl.clearStoredPresence(resolver, accountId, getUsername());

        GTalkConnection host = getHostConnection();
        if (getConnectionState().getState() == ConnectionState.ONLINE) {
            host.setConnectionState(ConnectionState.AUTHENTICATED);
        }
        host.onImSessionLoggedOut();
    }

    /**
     * Called for a session whose own login has completed. The default session is brought online
     * by its GTalkConnection, so there is nothing more to do here.
     */
    protected void onLoggedIn() {
    }

    /**
     * Writes Im.Account last_login_state, which keepSignedIn reads at the next start.
     */
    protected void setLastLoginState(boolean loggedIn) {
        ContentValues values = new ContentValues(1);
        values.put("last_login_state", loggedIn ? 1 : 0);
        try {
            getContentResolver().update(Im.Account.CONTENT_URI, values, "_id=?",
                    new String[] { String.valueOf(getAccountId()) });
        } catch (SQLException e) {
            Log.e("GTalkService", "[ImSession] setLastLoginState caught ", e);
        }
    }

    /**
     * Registers the session's packet listeners on a connection that is going online.
     */
    public void initConnection(XMPPConnection connection) {
        // The server may have given a different form of the address at login.
        setUsername(getHostConnection().getUsername());
        connection.addPacketListener(mSharedStatusListener,
                new PacketTypeFilter(SharedStatus.class));
    }

    public void loadVCard() {
        VCardMgr vcardMgr = mConnectionContext.getVCardManager();
        String username = getUsername();
        vcardMgr.addToNotificationMap(username);
        vcardMgr.loadAvatarForUser(username, vcardMgr.getStoredAvatarHashForContact(username));
    }

    /**
     * Run on the connection's worker thread (asyncUpdateAccountStatus).
     */
    public void updateAccountStatus() {
        DatabaseHelper.setAccountStatus(getContentResolver(), getAccountId(),
                toImPresenceStatus(getPresence()), getConnectionState().getState());
    }

    private static int toImPresenceStatus(Presence presence) {
        if (presence == null || !presence.isAvailable()) {
            return Im.Presence.OFFLINE;
        }
        // The same mapping RosterListenerImpl uses for contacts: away is IDLE, xa is AWAY.
        switch (presence.getShow()) {
            case AWAY:
                return Im.Presence.IDLE;
            case EXTENDED_AWAY:
                return Im.Presence.AWAY;
            case DND:
                return Im.Presence.DO_NOT_DISTURB;
            default:
                return Im.Presence.AVAILABLE;
        }
    }

    // ---- connection state

    public ConnectionState getConnectionState() {
        synchronized (mStateLock) {
            return new ConnectionState(mState);
        }
    }

    public ConnectionError getConnectionError() {
        synchronized (mStateLock) {
            return new ConnectionError(mError);
        }
    }

    public void setConnectionError(int error) {
        synchronized (mStateLock) {
            mError = error;
        }
    }

    /**
     * Returns true, and tells the listeners, only when the state really changes.
     */
    public boolean setConnectionState(int state) {
        synchronized (mStateLock) {
            if (mState == state) {
                return false;
            }
            mState = state;
        }
        notifyConnectionListeners();
        getHostConnection().asyncUpdateAccountStatus();
        return true;
    }

    public void setConnectionStateAndError(int state, int error, boolean broadcast) {
        boolean changed;
        synchronized (mStateLock) {
            changed = mState != state;
            mState = state;
            mError = error;
        }
        if (broadcast) {
            notifyConnectionListeners();
        }
        if (changed) {
            getHostConnection().asyncUpdateAccountStatus();
        }
    }

    /**
     * Called for every session but the default one when the host connection's state changes. A
     * session that is signed in or signing in follows the host down; its own login brings it up.
     */
    public void hostSessionConnectionStateChanged(int state, int error) {
        if (state < ConnectionState.AUTHENTICATED
                && getConnectionState().getState() != ConnectionState.IDLE) {
            setConnectionStateAndError(state, error, true);
        }
    }

    public void addConnectionStateListener(IConnectionStateListener listener) {
        IBinder b = listener.asBinder();
        synchronized (mConnectionStateListeners) {
            for (IConnectionStateListener l : mConnectionStateListeners) {
                if (l.asBinder() == b) {
                    return;
                }
            }
            mConnectionStateListeners.add(listener);
        }
    }

    public void removeConnectionStateListener(IConnectionStateListener listener) {
        IBinder b = listener.asBinder();
        synchronized (mConnectionStateListeners) {
            for (IConnectionStateListener l : mConnectionStateListeners) {
                if (l.asBinder() == b) {
                    mConnectionStateListeners.remove(l);
                    break;
                }
            }
        }
    }

    protected void notifyConnectionListeners() {
        final ConnectionState state;
        final int error;
        synchronized (mStateLock) {
            state = new ConnectionState(mState);
            error = mError;
        }
        mConnectionStateCallback.call(mConnectionStateListeners,
                new RemoteListenerCallback.Callable<IConnectionStateListener>() {
                    public boolean call(IConnectionStateListener listener) {
                        try {
                            listener.connectionStateChanged(state, error);
                            return true;
                        } catch (RemoteException e) {
                            Log.w("GTalkService", "[ImSession] connectionStateChanged caught "
                                    + e + ", removing listener " + listener);
                            synchronized (mConnectionStateListeners) {
                                mConnectionStateListeners.remove(listener);
                            }
                        }
                        return false;
                    }
                });
    }

    // ---- presence

    public Presence getPresence() {
        synchronized (mPresenceLock) {
            return mPresence;
        }
    }

    public Presence getIntendedPresence() {
        synchronized (mPresenceLock) {
            return mIntendedPresence;
        }
    }

    public Presence getSharedPresence() {
        synchronized (mPresenceLock) {
            return mSharedPresence;
        }
    }

    /**
     * Records the presence without sending it.
     */
    public void setPresence(Presence presence) {
        synchronized (mPresenceLock) {
            mPresence = presence;
            mIntendedPresence = presence;
        }
        presenceChanged();
    }

    public void setAndSendPresence(Presence presence) {
        // A null from a client is offline, as GTalkConnection.sendRosterRequestIfAsked reads it.
        if (presence == null) {
            presence = new Presence();
        }
        synchronized (mPresenceLock) {
            mIntendedPresence = presence;
        }
        sendPresence(presence);
    }

    /**
     * Sends the presence and records it as the current one; the intended presence stays.
     * Presence is not kept in RMQ: after a reconnect GTalkConnection.sendRosterRequestIfAsked
     * sends the intended one again, after the batch query.
     */
    public void sendPresence(Presence presence) {
        synchronized (mPresenceLock) {
            mPresence = presence;
        }
        getHostConnection().sendPacket(createPresencePacket(presence), false);
        presenceChanged();
    }

    /**
     * Sends the current presence again, with the capability that the mobile indicator setting
     * now selects.
     */
    public void sendPresenceCapability() {
        Presence presence = getPresence();
        if (presence.isAvailable()) {
            getHostConnection().sendPacket(createPresencePacket(presence), false);
        }
    }

    private org.jivesoftware.smack.packet.Presence createPresencePacket(Presence presence) {
        org.jivesoftware.smack.packet.Presence packet =
                new org.jivesoftware.smack.packet.Presence(presence.isAvailable()
                        ? org.jivesoftware.smack.packet.Presence.Type.AVAILABLE
                        : org.jivesoftware.smack.packet.Presence.Type.UNAVAILABLE);
        packet.setStatus(presence.getStatus());
        if (presence.isAvailable()) {
            packet.setMode(toMode(presence.getShow()));
            // The same node the service advertises: caps, or caps2 without the mobile indicator.
            String node = mConnectionContext.getService().getShowMobileIndicator()
                    ? GoogleExtensions.ANDROID_CAPABILITY_NODE_DEFAULT
                    : GoogleExtensions.ANDROID_CAPABILITY_NODE_NO_MOBILE_INDICATOR;
            PresenceCapability caps = new PresenceCapability(node);
            caps.setVersion(GoogleExtensions.ANDROID_CAPABILITY_VERSION);
            caps.setExtension(GoogleExtensions.ANDROID_CAPABILITY_EXT_MUC);
            packet.addExtension(caps);
        }
        return packet;
    }

    private static org.jivesoftware.smack.packet.Presence.Mode toMode(Presence.Show show) {
        switch (show) {
            case AWAY:
                return org.jivesoftware.smack.packet.Presence.Mode.AWAY;
            case EXTENDED_AWAY:
                return org.jivesoftware.smack.packet.Presence.Mode.EXTENDED_AWAY;
            case DND:
                return org.jivesoftware.smack.packet.Presence.Mode.DO_NOT_DISTURB;
            default:
                return org.jivesoftware.smack.packet.Presence.Mode.AVAILABLE;
        }
    }

    /**
     * Keeps the server's shared status as the shared presence.
     */
    private void onSharedStatus(SharedStatus status) {
        Presence shared = new Presence(true,
                status.isDnd() ? Presence.Show.DND : Presence.Show.NONE, status.getStatus());
        shared.setInvisible(status.isInvisible());
        synchronized (mPresenceLock) {
            mSharedPresence = shared;
        }
        mConnectionContext.getRosterHandler().notifySelfPresenceChanged();
    }

    private void presenceChanged() {
        mConnectionContext.getRosterHandler().notifySelfPresenceChanged();
        getHostConnection().asyncUpdateAccountStatus();
    }

    // ---- avatar

    public void uploadAvatar(Bitmap avatar) {
        mConnectionContext.getVCardManager().uploadAvatar(avatar);
    }

    public void uploadAvatarFromDb() {
        mConnectionContext.getVCardManager().uploadAvatarFromDb(getUsername());
    }

    // ---- roster and subscriptions

    public void addContact(String contact, String nickname, String[] groups) {
        mConnectionContext.getRosterManager().createContact(contact, nickname, groups, true);
    }

    /**
     * A roster update without a subscription request.
     */
    public void editContact(String contact, String nickname, String[] groups) {
        mConnectionContext.getRosterManager().createContact(contact, nickname, groups, false);
    }

    public void removeContact(String contact) {
        mConnectionContext.getRosterManager().removeContact(getAccountId(), contact);
    }

    public void blockContact(String contact) {
        mConnectionContext.getRosterManager().blockContact(getAccountId(), contact);
    }

    public void pinContact(String contact) {
        mConnectionContext.getRosterManager().pinContact(getAccountId(), contact);
    }

    public void hideContact(String contact) {
        mConnectionContext.getRosterManager().hideContact(getAccountId(), contact);
    }

    public void clearContactFlags(String contact) {
        mConnectionContext.getRosterManager().clearContactFlags(getAccountId(), contact);
    }

    public void approveSubscriptionRequest(String contact, String nickname, String[] groups) {
        mConnectionContext.getSubscriptionManager().acceptRequestForUser(getServiceProviderId(),
                getAccountId(), contact, nickname, groups);
    }

    public void declineSubscriptionRequest(String contact) {
        mConnectionContext.getSubscriptionManager().declineRequestForUser(getServiceProviderId(),
                getAccountId(), contact);
    }

    public void addRemoteRosterListener(IRosterListener listener) {
        mConnectionContext.getRosterHandler().addRemoteRosterListener(listener);
    }

    public void removeRemoteRosterListener(IRosterListener listener) {
        mConnectionContext.getRosterHandler().removeRemoteRosterListener(listener);
    }

    // ---- chat

    /**
     * Returns the existing session with the participant, or starts one.
     */
    public IChatSession createChatSession(String participant) {
        ChatMgr chatMgr = mConnectionContext.getChatManager();
        ChatSession chatSession = chatMgr.getChatSession(participant);
        if (chatSession == null) {
            chatSession = chatMgr.createChatSession(getUsername(), participant,
                    getServiceProviderId(), getAccountId());
        }
        return wrapChatSession(participant, chatSession);
    }

    public IChatSession getChatSession(String participant) {
        return wrapChatSession(participant,
                mConnectionContext.getChatManager().getChatSession(participant));
    }

    private IChatSession wrapChatSession(String participant, ChatSession chatSession) {
        if (chatSession == null) {
            return null;
        }
        String key = StringUtils.parseBareAddress(participant);
        synchronized (mChatSessionWrappers) {
            ChatSessionWrapper wrapper = mChatSessionWrappers.get(key);
            // A closed session is replaced in ChatMgr by a new one, which gets a new wrapper.
            if (wrapper == null || wrapper.getChatSessionImpl() != chatSession) {
                wrapper = new ChatSessionWrapper(chatSession);
                mChatSessionWrappers.put(key, wrapper);
            }
            return wrapper;
        }
    }

    public void closeAllChatSessions() {
        mConnectionContext.getChatManager().closeChatSessions(getAccountId(), 0);
        synchronized (mChatSessionWrappers) {
            mChatSessionWrappers.clear();
        }
    }

    /**
     * Closes the read chats with no message in the last duration milliseconds.
     */
    public void pruneOldChatSessions(long duration) {
        mConnectionContext.getChatManager().closeChatSessions(getAccountId(),
                System.currentTimeMillis() - duration);
    }

    public void addRemoteChatListener(IChatListener listener) {
        mConnectionContext.getChatManager().addRemoteChatListener(listener);
    }

    public void removeRemoteChatListener(IChatListener listener) {
        mConnectionContext.getChatManager().removeRemoteChatListener(listener);
    }

    public void createGroupChatSession(String nickname, String[] contacts) {
        mConnectionContext.getChatManager().createGroupChatSession(nickname, contacts);
    }

    public void joinGroupChatSession(String roomAddress, String nickname, String password) {
        mConnectionContext.getChatManager().joinGroupChatSession(roomAddress, nickname, password);
        removeInvitationNotification(roomAddress);
    }

    public void declineGroupChatInvitation(String roomAddress, String inviter) {
        mConnectionContext.getChatManager().declineGroupChatInvitation(roomAddress, inviter);
        removeInvitationNotification(roomAddress);
    }

    private void removeInvitationNotification(String roomAddress) {
        mConnectionContext.getService().getStatusBarNotifier()
                .removeGroupChatInvitationNotificationFor(roomAddress, getServiceProviderId());
    }

    public void addGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        mConnectionContext.getChatManager().addGroupChatInvitationListener(listener);
    }

    public void removeGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        mConnectionContext.getChatManager().removeGroupChatInvitationListener(listener);
    }

    // ---- off the record

    public void goOffRecordWithContact(ArrayList<String> recipients, boolean off) {
        mConnectionContext.getOtrManager().goOffRecordWithContact(recipients, off);
    }

    public void goOffRecordInRoom(String roomAddress, boolean off) {
        mConnectionContext.getOtrManager().goOffRecordInRoom(roomAddress, off);
    }

    public boolean isOffRecordWithContact(String contact) {
        return DatabaseHelper.isOffTheRecordWithContact(getContentResolver(), getAccountId(),
                contact);
    }

    private void log(String msg) {
        Log.d("GTalkService", "[ImSession] " + msg);
    }
}
