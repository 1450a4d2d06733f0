/*
 * Tracks one-to-one and group (multi-user) chat sessions for an XMPP connection and routes
 * incoming packets to them. One-to-one sessions are keyed by bare JID and group sessions by room
 * address. After init and initConnection register this object as a packet listener, processPacket
 * sends presences, messages, and chat closed or read notices to the matching ChatSession, creating
 * sessions when needed. Joining a room takes two steps: joinGroupChatSession records a pending
 * "room/nickname" request, and possibly a one-to-one session to convert, before it sends presence;
 * handleGroupChatPresence completes the join when the room echoes that address. Remote chat and
 * invitation listeners are kept once per binder and dropped when a call to them throws
 * RemoteException, and each shared map or list is guarded by synchronizing on itself.
 */
package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Im;
import stubs.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gtalkservice.extensions.ChatClosed;
import com.google.android.gtalkservice.extensions.ChatRead;
import com.google.android.gtalkservice.extensions.DataMessageExtension;
import com.google.android.gtalkservice.service.StatusBarNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCUser;

public class ChatMgr implements PacketListener {
    private static final boolean DBG = false;
    
    /**
     * Fallback of ten minutes (1000 ms × 60 × 10 = 600,000 ms), used when the settings lookup in
     * initConnection finds no "gtalk_use_barejid_timeout_ms" value.
     */
    private static final long DEFAULT_USE_BARE_JID_TIMEOUT_MS = 1000 * 60 * 10;
    
    private Context mContext;
    private ContentResolver mResolver;
    private Handler mHandler;
    private GTalkConnectionContext mGTalkConnectionContext;
    
    /**
     * One-to-one sessions are keyed by bare JID and group sessions by room address; every access
     * synchronizes on this map.
     */
    private Map<String, ChatSession> mChatSessions = new HashMap<String, ChatSession>();
    /**
     * Set only in initConnection, so it stays zero until then; exposed through
     * getUserBareJidTimeout and not read elsewhere in this class.
     */
    private long mUseBareJidTimeoutMs;
    
    /**
     * Registered chat listeners, at most one per binder; guarded by synchronizing on the list
     * itself.
     */
    private ArrayList<IChatListener> mChatListeners = new ArrayList<IChatListener>();
    public RemoteListenerCallback<IChatListener> mChatListenerCallback =
        new RemoteListenerCallback<IChatListener>();

    private ArrayList<IGroupChatInvitationListener> mGroupChatInvitationListeners =
        new ArrayList<IGroupChatInvitationListener>();

    private RemoteListenerCallback<IGroupChatInvitationListener>
        mGroupChatInvitationListenerCallback =
    new RemoteListenerCallback<IGroupChatInvitationListener>();
    
    /**
     * Invitations not yet acted on, keyed by room address. Joining or declining a room removes its
     * entry, and each new invitation listener is replayed whatever is stored here.
     */
    private Map<String, GroupChatInvitation> mGroupChatInvitations =
        new HashMap<String, GroupChatInvitation>();
    
    // "room/nickname" addresses of pending join requests, mapped to the room password.
    private Map<String, String> mPendingGroupChatRequests = new HashMap<String, String>();
    /**
     * One-to-one sessions waiting to become group chats, keyed by room address; an entry is added
     * before the join presence is sent and consumed in handleGroupChatPresence.
     */
    private Map<String, ChatSession> mPendingGroupChatConversions = new HashMap<String, ChatSession>();
    
    /**
     * The fields must be assigned before removeOldGroupchatsFromDb runs, because that method reads
     * mContext and mGTalkConnectionContext.
     */
    public void init(Context context, ContentResolver resolver,
            GTalkConnectionContext gtalkConnectionContext, Handler handler) {
        mContext = context;
        mGTalkConnectionContext = gtalkConnectionContext;
        mResolver = resolver;
        mHandler = handler;
        
        removeOldGroupchatsFromDb();
    }
    
    /**
     * One listener is registered for five packet types, and processPacket tells them apart with
     * instanceof. The bare-JID timeout is read here rather than in init, so it is refreshed on
     * each new connection.
     */
    void initConnection(XMPPConnection connection) {
        if (LogTag.sDebug) {
            log("initConnection: set up message packet listeners");
        }
        
        PacketFilter filter = new PacketTypeFilter(org.jivesoftware.smack.packet.Presence.class);
        connection.addPacketListener(this, filter);

        filter = new PacketTypeFilter(BatchPresence.class);
        connection.addPacketListener(this, filter);
        
        filter = new PacketTypeFilter(Message.class);
        connection.addPacketListener(this, filter);

        filter = new PacketTypeFilter(ChatClosed.class);
        connection.addPacketListener(this, filter);
        
        filter = new PacketTypeFilter(ChatRead.class);
        connection.addPacketListener(this, filter);
        
        mUseBareJidTimeoutMs = Settings.Gservices.getLong(mResolver,
                "gtalk_use_barejid_timeout_ms", DEFAULT_USE_BARE_JID_TIMEOUT_MS);
    }

    public long getUserBareJidTimeout() {
        return mUseBareJidTimeoutMs;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Replaces any session already stored under the same key, without closing it.
     */
    private void addChatSession(String toAddress, ChatSession chatSession) {
        synchronized (mChatSessions) {
            mChatSessions.put(toAddress, chatSession);
        }
    }

    private ChatSession internalGetChatSession(String toAddr) {
        synchronized (mChatSessions) {
            return mChatSessions.get(toAddr);
        }
    }
    
    /**
     * Rebuilds the key the session was added under: the full room address for group chats and the
     * bare JID otherwise, so a one-to-one to-address that carries a resource still finds its
     * entry. A missing entry is only logged.
     */
    void removeChatSession(ChatSession session) {
        String toAddress = session.getToAddress();
        // FIXME: move this into ChatSession
        if (!session.isGroupChat())
            toAddress = StringUtils.parseBareAddress(toAddress);
        synchronized (mChatSessions) {
            if (mChatSessions.remove(toAddress) == null) {
                Log.w("GTalkService", "removeChatSession: failed for " + toAddress);
            }
        }
    }

    /**
     * Each session is closed with closeChat(false), and the map is emptied under the same lock, so
     * no session can be added between the two steps.
     */
    private void closeAllChatSessions() {
        synchronized (mChatSessions) {
            for (ChatSession cs : mChatSessions.values()) {
                cs.closeChat(false);
            }
            mChatSessions.clear();
        }
    }
    
    /**
     * Close the chat sessions for the given account which do not have unread messages and
     * have not received any messages since the given time. If time <= 0, close all chats
     * and clear them from the database.
     * @param accountId the account id to which the chat sessions belong to.
     * @param time delete the chat session before this time (exclusive).
     */
    public void closeChatSessions(long accountId, long time) {
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            if (time > 0) {
                log("closeChatSessions: prune chats before " + time + " for " + accountId);
            } else {
                log("closeChatSessions: close all chats for " + accountId);
            }
        }
        // Matches are collected under the lock and removed afterwards, because removing from the
        // map while iterating its values would throw ConcurrentModificationException.
        List<ChatSession> chatsToClose = new ArrayList<ChatSession>();
        synchronized (mChatSessions) {
            for (ChatSession chatSession : mChatSessions.values()) {
                // Example: with time = 5000, a session of this account last messaged at 4000 with
                // no unread messages is closed, but one at 4000 with unread messages, or one at
                // 5000, stays. With time = 0, every session of the account is closed.
                if (chatSession.getAccountId() == accountId &&
                        (time <= 0 || (chatSession.getLastMessageTimestamp() < time &&
                                    !chatSession.hasUnreadMessage()))) {
                    chatSession.prepareToClose();
                    chatsToClose.add(chatSession);
                }
            }
        }
        
        for (ChatSession chat : chatsToClose) {
            removeChatSession(chat);
        }
        
        // The database is pruned by the same cutoff, or cleared entirely for the account when time
        // <= 0.
        if (time > 0) {
            DatabaseHelper.pruneChats(mResolver, accountId, time);
            notifyChatClosed(mGTalkConnectionContext.getGtalkProviderId(), null);
        } else {
            DatabaseHelper.clearAllChats(mResolver, accountId);
        }
    }
    
    /**
     * The session is keyed by the bare form of its to-address, so "a@b/res" and "a@b" share one
     * entry; an earlier session for that contact is replaced.
     */
    public ChatSession createChatSession(String username, String contact, long providerId,
            long accountId) {
        ChatSession chatSession = new ChatSession(this, mContext, mResolver,
                mGTalkConnectionContext.getGTalkConnection(), providerId, accountId,
                username, contact);
        addChatSession(StringUtils.parseBareAddress(chatSession.getToAddress()), chatSession);
        return chatSession;
    }
    
    /**
     * Uses the bare JID as the key. A room address without a resource is already bare, which is
     * how processIncomingMessage and handleGroupChatPresence also find group sessions through this
     * method.
     */
    public ChatSession getChatSession(String jid) {
        return internalGetChatSession(StringUtils.parseBareAddress(jid));
    }
    
    /**
     * Builds a group session with our nickname and the room password, records the other party's
     * nickname, and registers it under the room address.
     */
    private ChatSession createGroupChatSession(String username,
                                               String room,
                                               String myNickname,
                                               String groupChatNickname,
                                               String password,
                                               long providerId, 
                                               long accountId) {
        ChatSession chatSession =
            new ChatSession(this,
                            mContext,
                            mResolver,
                            mGTalkConnectionContext.getGTalkConnection(),
                            providerId,
                            accountId,
                            username,
                            room,
                            myNickname,
                            password);
        
        //Record the other party's nickname
        chatSession.setGroupChatNickname(groupChatNickname);
        addGroupChatSession(chatSession);
        return chatSession;
    }

    /**
     * Group sessions use their to-address, the room, unchanged as the map key.
     */
    private void addGroupChatSession(ChatSession chatSession) {
        addChatSession(chatSession.getToAddress(), chatSession);
    }
    
    private ChatSession getGroupChatSession(String room) {
        return internalGetChatSession(room);
    }

    /**
     * Create a group chat room with random room name for the specified contacts.
     * @param nickname name of the self.
     * @param invitees user name of invitees.
     * @return the room ID.
     */
    public String createGroupChatSession(String nickname, String[] invitees) {
        return createGroupChatSession(nickname, invitees, null);
    }

    private String createGroupChatSession(String nickname, String[] invitees,
            ChatSession convert) {
        // A fresh random room has no session yet, so joinGroupChatSession always records this join
        // as pending; the conversion is queued first so the echo can find it.
        String room = createGroupChatRoomName();
        if (convert != null) {
            prepareConvertToGroupChat(room, convert);
        }
        joinGroupChatSession(room, nickname, null);
        GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection(); 
        // Invitations go out right after the join presence, without waiting for the room to
        // confirm it, and each one uses an empty reason.
        for (String invitee : invitees) {
            XmppUtils.sendGroupChatInvitationTo(conn, room, invitee, "");
        }
        return room;
    }
    
    /**
     * Create a group chat room for an existing one-to-one chat session.
     * @param chatSession existing one-to-one chat session to convert
     * @param nickname name of the self.
     * @param invitees user name of invitees.
     */
    void convertToGroupChatSession(ChatSession chatSession,
                                   String nickname,
                                   String[] invitees) {
        // The conversion is registered under the new room before the join goes out, and looked up
        // when the room confirms our join presence.
        createGroupChatSession(nickname, invitees, chatSession);
    }
    
    /**
     * A second invitation to the same room replaces the first.
     */
    private void addGroupChatInvitation(String room, GroupChatInvitation invitation) {
        synchronized (mGroupChatInvitations) {
            mGroupChatInvitations.put(room, invitation);
        }
    }
    
    private void removeGroupChatInvitation(String room) {
        synchronized (mGroupChatInvitations) {
            mGroupChatInvitations.remove(room);
        }
    }
    
    GroupChatInvitation getGroupChatInvitation(String room) {
        synchronized(mGroupChatInvitations) {
            return mGroupChatInvitations.get(room);
        }
    }

    /**
     * The stored invitation is dropped first, so it is no longer replayed to new listeners. If
     * doHandleInvitation already made a session for the room, that session sends the decline and
     * leaves; without a session, nothing is sent.
     */
    public void declineGroupChatInvitation(String room, String inviter) {
        // we haven't gone to server to join the group chat
        removeGroupChatInvitation(room);
        ChatSession chatSession = getGroupChatSession(room);
        if (chatSession != null) {
            chatSession.declineGroupChatInvitation(room, inviter);
//          Close the group chat from our side
            chatSession.leave();}
    }
    
    private String pickNicknameUsingConvention(String accountJid) {
        String nickname;
        int atIndex = accountJid.lastIndexOf('@');
        if (atIndex >= 0) {
            nickname = accountJid.substring(0, atIndex) + "_" +
                       accountJid.substring(atIndex+1);
        } else {
            nickname = accountJid;
        }
        return nickname;
    }
    
    /**
     * Sends an available presence to "room/nickname" with a MUC initial-presence extension that
     * carries the password, if one is given. If a session for the room already exists, only its
     * nickname is updated and no pending request is stored.
     */
    public void joinGroupChatSession(String room,
                                     String nickname,
                                     String password) {
        GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
        if (TextUtils.isEmpty(nickname)) {
            // Derive a nickname from the account JID.
            nickname = pickNicknameUsingConvention(conn.getUsername());
        }
        
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("joinGroupChatSession: room=" + room + ", nick=" + nickname);
        }

        // Record our user nickname with the group chat session
        ChatSession sess = getGroupChatSession(room);
        if (sess != null) {
            sess.setMyGroupChatNickname(nickname);
        }
        
        org.jivesoftware.smack.packet.Presence presence =
            new org.jivesoftware.smack.packet.Presence(
                    org.jivesoftware.smack.packet.Presence.Type.AVAILABLE);
        // Example: room "r@conf" and nickname "me" give "r@conf/me". This full address is what the
        // room echoes back and the key that handleGroupChatPresence looks up.
        StringBuilder strBuf = new StringBuilder(room);
        strBuf.append('/').append(nickname);
        String toStr = strBuf.toString();
        presence.setTo(toStr);
        MUCInitialPresence mucPres = new MUCInitialPresence();
        if (password != null) {
            mucPres.setPassword(password);
        }
        presence.addExtension(mucPres);
        // The pending request is recorded before the presence goes out, as the room's echo can
        // come back at once. If sendPacket throws IllegalStateException, the invitation is kept.
        try {
            // Remember the pending join request and its password.
            if (getGroupChatSession(room) == null) {
                synchronized (mPendingGroupChatRequests) {
                    // A null password is stored as "", so the entry still reads as a pending join.
                    // handleGroupChatPresence tests for a non-null value.
                    mPendingGroupChatRequests.put(toStr, password != null ? password : "");
                }
                // For a new room only: if a stored invitation comes from a contact with an open
                // one-to-one session, that session is queued for conversion.
                checkConvertExistingChatSession(room);
            }
            conn.sendPacket(presence);
            removeGroupChatInvitation(room);
        } catch (IllegalStateException e) {
            // not logged in, ignore the error.
            Log.w("GTalkService", "joinGroupChatSession caught " + e);
        }
    }
    
    /**
     * Names are "private-chat-" followed by a random UUID and a fixed group chat domain, so each
     * call yields a distinct room.
     */
    private String createGroupChatRoomName() {
        StringBuilder strBuf = new StringBuilder("private-chat-");
        strBuf.append(UUID.randomUUID().toString()).append("@groupchat.google.com");
        return strBuf.toString();
    }

    /**
     * The inviter is matched against one-to-one sessions by bare JID. Any match is queued to
     * become the group chat once the join is confirmed.
     */
    private void checkConvertExistingChatSession(String room) {
        GroupChatInvitation invitation = getGroupChatInvitation(room);
        if (invitation != null) {
            String inviter = invitation.getInviter();
            ChatSession chatSession = getChatSession(inviter);
            if (chatSession != null) {
                prepareConvertToGroupChat(room, chatSession);
            }
        }
    }
    
    /**
     * A later call for the same room overwrites the earlier pending conversion.
     */
    private void prepareConvertToGroupChat(String room, ChatSession chatSession) {
        synchronized(mPendingGroupChatConversions) {
            mPendingGroupChatConversions.put(room, chatSession);
        }
    }
    
    /**
     * Force rejoin the rooms for group chat sessions.
     */
    void rejoinRoomsForGroupChats() {
        // The map lock is held across each join; joinGroupChatSession re-enters the same lock,
        // which Java monitors allow. Because every session here already exists, no pending request
        // is recorded, and only the presence and nickname are re-sent.
        synchronized (mChatSessions) {
            for (String key : mChatSessions.keySet()) {
                ChatSession session = mChatSessions.get(key);
                if (session.isGroupChat()) {
                    joinGroupChatSession(session.getToAddress(),
                                         session.getGroupChatNickname(),
                                         session.getGroupChatPassword());
                }
            }
        }
    }
    
    /**
     * Non-room presences make handleGroupChatPresence return false and are otherwise ignored here.
     */
    private void processPresence(org.jivesoftware.smack.packet.Presence presence) {
        // Check if this is a group chat call to process
        handleGroupChatPresence(presence);
    }

    /**
     * Presences, whether single or batched, go one by one to handleGroupChatPresence. Messages
     * pass through filters in order: errors, headline data messages, invitations and messages from
     * the server address are each consumed before processIncomingMessage. ChatClosed and ChatRead
     * carrying an error are only logged.
     */
    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof org.jivesoftware.smack.packet.Presence) {
            org.jivesoftware.smack.packet.Presence presence =
                (org.jivesoftware.smack.packet.Presence) packet;
            processPresence(presence);
        } else if (packet instanceof BatchPresence) {
            BatchPresence batchPresence = (BatchPresence) packet;
            for (org.jivesoftware.smack.packet.Presence presence :
                 batchPresence.getPresenceStanzaList()) {
                processPresence(presence);
            }
        } else if (packet instanceof Message) {
            Message message = (Message) packet;
            Message.Type messageType = message.getType();
            // Error replies only annotate stored messages and never create a session.
            if (messageType == Message.Type.ERROR) {
                handleErrorMessage(message);
                return;
            }
            // Headline messages with the data extension stop here, so they never create or feed a
            // chat session.
            if (messageType == Message.Type.HEADLINE && isDataMessagePacket(message)) {
                // It could be a data message
                return;
            }
            if (handleGroupChatInvitation(message)) return;
    
            // Ignore messages sent from the server
            String fromJid = mGTalkConnectionContext.getGTalkConnection()
                    .getServerAddress();
            // Messages whose sender equals the connection's server address are dropped; a null
            // server address disables this check.
            if (fromJid != null && fromJid.equals(message.getFrom())) {
                return;
            }

            processIncomingMessage(message);
        } else if (packet instanceof ChatClosed) {
            XMPPError error = packet.getError();
            if (error != null) {
                Log.e("GTalkService", "doProcessPacket: received ChatClosed, error=" + error);
                return;
            }
            ChatClosed chatClosed = (ChatClosed) packet;
            String user = chatClosed.getUser();
            // The user is matched by bare JID; a notice for a user with no session is ignored.
            ChatSession session = getChatSession(user);
            if (session != null) {
                session.closeChat(true);
                session.notifyChatClosed(user);
            }
        } else if (packet instanceof ChatRead) {
            XMPPError error = packet.getError();
            if (error != null) {
                Log.w("GTalkService", "doProcessPacket: received ChatRead, error=" + error);
                return;
            }
            ChatRead chatRead = (ChatRead) packet;
            String user = chatRead.getUser();
            // The session is marked read with markAsRead(false) before listeners are told; unknown
            // users are ignored.
            ChatSession session = getChatSession(user);
            if (session != null) {
                session.markAsRead(false);
                session.notifyChatRead(user);
            }
        }

    }
    
    /**
     * Finds the stored outgoing message by packet id and records the error code and text on it. An
     * error without a sender or packet id cannot be matched and is dropped. Group chat rows are
     * addressed by the session's group contact thread, and one-to-one rows by account and the
     * sender's bare JID.
     */
    private void handleErrorMessage(Message message) {
        String from = message.getFrom();
        String packetId = message.getPacketID();
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(packetId)) {
            if (LogTag.sDebug) log("handleErrorMessage: from=" + from
                    + ", has no packet id, bail");
            return;
        }
        XMPPError error = message.getError();
        int errorCode = error.getCode();
        String errorMsg = error.getMessage();
        if (LogTag.sDebug) {
            log("ERROR Message: from=" + from + ", packetId=" + packetId
                    + ", code=" + errorCode + ", errMsg=" + errorMsg);
        }
        ChatSession session = getChatSession(from);
        if (session != null) {
            Uri msgUri = null;
            if (session.isGroupChat()) {
                msgUri = Im.Messages.getContentUriByThreadId(session.getGroupContactId());
            } else {
                String to = StringUtils.parseBareAddress(from);
                GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
                ImAccountInfo acctInfo = ImAccountInfo.getAccountInfoForConnection(conn);
                msgUri = Im.Messages.getContentUriByContact(acctInfo.accountId, to);
            }
            final String where = "packet_id=?";
            String[] selectionArgs = new String[] { packetId };
            ContentValues values = new ContentValues();
            values.put("err_code", errorCode);
            values.put("err_msg", errorMsg);
            int rows = mResolver.update(msgUri, values, where, selectionArgs);
            // TODO: Display error message or insert a new one if it does not exist
            if (rows == 0) {
            }
        }
        
    }
    
    /**
     * Matches only the "data" element in the "google:mobile:data" namespace, and only when the
     * parsed extension is a DataMessageExtension.
     */
    private boolean isDataMessagePacket(Message message) {
        PacketExtension ext = message.getExtension("data", "google:mobile:data");
        if (ext != null && ext instanceof DataMessageExtension) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for any message carrying a MUC user extension with an invite, after passing the
     * room (the message sender), the inviter, the reason and the password to doHandleInvitation.
     */
    private boolean handleGroupChatInvitation(Message message) {
        boolean isGroupChatInvitation = false;
        MUCUser mucUser = (MUCUser) message.getExtension("x",
                "http://jabber.org/protocol/muc#user");
        if (mucUser != null && mucUser.getInvite() != null) {
            isGroupChatInvitation = true;
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                log("handleGroupChatInvitation: " + mucUser.toString());
            }
            doHandleInvitation(message.getFrom(), 
                               mucUser.getInvite().getFrom(),
                               mucUser.getInvite().getReason(),
                               mucUser.getPassword());
        }
        return isGroupChatInvitation;
    }
    
    /**
     * Closes and forgets every session in memory, whatever account it belongs to, then clears only
     * the given account's chats from the database.
     */
    public void onLogout(long accountId) {
        closeAllChatSessions();
        DatabaseHelper.clearAllChatsForAccount(mResolver, accountId);
    }
    
    /**
     * Group messages for rooms without a session are dropped. Other messages from unknown senders
     * create a one-to-one session, unless they are invitations.
     */
    private void processIncomingMessage(Message message) {
        String fromAddress = message.getFrom();
        String grpChatNickname = null;
        ChatSession chatSession = null;
        Message.Type messageType = message.getType();
        if (messageType == Message.Type.GROUP_CHAT) {
            // The last '/' splits the group sender: "r@conf/bob" gives room "r@conf" and nickname
            // "bob". Without a slash, the address is kept whole and the nickname stays null.
            int slashIdx = fromAddress.lastIndexOf('/');
            if (slashIdx >= 0) {
                grpChatNickname = fromAddress.substring(slashIdx+1); 
                fromAddress = fromAddress.substring(0, slashIdx);
            }
        }
        
        chatSession = getChatSession(fromAddress);
        if (chatSession == null) {
            if (message.getType() == Message.Type.GROUP_CHAT) {
                Log.w("GTalkService", "processIncomingMessage: cannot find group"
                        + " chat session for " + fromAddress);
                return;
            }
            
            // Do not create a new chat session for group chat invitation
            if (isGroupChatInvitation(message)) {
                return; 
            }
            
            // The message may come with a resource.
            StringUtils.parseBareAddress(fromAddress);
            GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
            ImAccountInfo acctInfo = ImAccountInfo.getAccountInfoForConnection(conn);
            // The new session uses the current connection's account info; createChatSession keys
            // it by bare JID, so a resource in fromAddress does not split sessions.
            chatSession = createChatSession(acctInfo.username, fromAddress,
                    acctInfo.providerId, acctInfo.accountId);
        }
        if (messageType == Message.Type.GROUP_CHAT) {
            chatSession.onReceiveGroupMessage(message,
                                              fromAddress,
                                              grpChatNickname);
        } else {
            chatSession.onReceiveMessage(message);
        }
    }
    
    /**
     * Runs the same invite test as handleGroupChatInvitation, but has no side effects.
     */
    private boolean isGroupChatInvitation(Message message) {
        boolean isInvitation = false;
        MUCUser mucUser = (MUCUser) message.getExtension("x",
                "http://jabber.org/protocol/muc#user");
        if (mucUser != null && mucUser.getInvite() != null) {
            isInvitation = true;
        }
        return isInvitation;
    }

    /**
     * Listeners are compared by binder identity, so one remote object reached through different
     * proxies is added only once; duplicates return silently.
     */
    public void addRemoteChatListener(IChatListener listener) {
        IBinder b = listener.asBinder();
        synchronized (mChatListeners) {
            for (IChatListener cl : mChatListeners) {
                if (cl.asBinder() == b) {
                    return;
                }
            }
            mChatListeners.add(listener);
        }
    }

    /**
     * Removes only the first entry whose binder matches, then stops iterating, so the list is not
     * changed during further iteration.
     */
    public void removeRemoteChatListener(IChatListener listener) {
        IBinder b = listener.asBinder();
        synchronized (mChatListeners) {
            for (IChatListener cl : mChatListeners) {
                if (cl.asBinder() == b) {
                    mChatListeners.remove(cl);
                    break;
                }
            }
        }
    }
    
    /**
     * Each callable returns true only when delivery succeeds; a listener whose call throws
     * RemoteException is unregistered and yields false.
     */
    void notifyChat(final String from, final String message) {
        mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                @Override
                public boolean call(IChatListener listener) {
                    try {
                        listener.newMessageReceived(from, message);
                        return true;
                    } catch (RemoteException e) {
                        Log.w("GTalkService",
                            "[ChatMgr] notifyMewMessage caught "
                                    + e + ", removing listener " + listener);
                        tryRemoveChatListener(listener);
                    }
                    return false;
                }
            }
        );
    }

    /**
     * After listeners are told, the status bar notification for this sender and provider is
     * removed.
     */
    void notifyChatRead(long providerId, final String from) {
        mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                @Override
                public boolean call(IChatListener listener) {
                    try {
                        listener.chatRead(from);
                        return true;
                    } catch (RemoteException e) {
                        Log.w("GTalkService",
                            "[ChatMgr] notifyChatRead caught "
                                    + e + ", removing listener " + listener);
                        tryRemoveChatListener(listener);
                    }
                    return false;
                }
            }
        );

        removeChatNotification(providerId, from);
    }
    
    /**
     * from may be null, as closeChatSessions passes, and is forwarded unchanged to the listeners
     * and to the notifier.
     */
    void notifyChatClosed(long providerId, final String from) {
        mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener>() {
                @Override
                public boolean call(IChatListener listener) {
                    try {
                        listener.chatClosed(from);
                        return true;
                    } catch (RemoteException e) {
                        Log.w("GTalkService",
                            "[ChatMgr] notifyChatClosed caught "
                                    + e + ", removing listener " + listener);
                        tryRemoveChatListener(listener);
                    }
                    return false;
                }
            }
        );
        
        removeChatNotification(providerId, from);
    }
    
    private void removeChatNotification(long providerId, final String from) {
        StatusBarNotifier notifier = mGTalkConnectionContext.getService().getStatusBarNotifier();
        notifier.removeChatNotificationFor(from, providerId);
    }

    /**
     * Any exception from the removal is logged rather than propagated, so a failing cleanup cannot
     * escape the notification callback.
     */
    private void tryRemoveChatListener(IChatListener listener) {
        try {
            synchronized (mChatListeners) {
                mChatListeners.remove(listener);
            }
        } catch (Exception e) {
            Log.e("GTalkService",
                "tryRemoveChatListener " + listener  + " caught " + e);
        }
    }

    /**
     * Registers the listener once per binder, then replays every pending invitation to it alone; a
     * listener that is already registered gets no replay. The invitations are copied out under the
     * map lock and delivered outside it, so remote calls do not hold that lock.
     */
    public void addGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        synchronized(mGroupChatInvitationListeners) {
            for (IGroupChatInvitationListener l : mGroupChatInvitationListeners) {
                if (l.asBinder() == listener.asBinder()){
                    return;
                }
            }
            mGroupChatInvitationListeners.add(listener);
        }
        
        // Now notify the new listener with all the pending group chat invitations.
        GroupChatInvitation oneInvitation = null;
        GroupChatInvitation[] invitations = null;
        synchronized(mGroupChatInvitations) {
            int numInvitations = mGroupChatInvitations.size();
            if (numInvitations == 0) {
                return;
            }

            Collection<GroupChatInvitation> c = mGroupChatInvitations.values();
            // The single-invitation path skips allocating an array; both paths deliver the same
            // set.
            if (numInvitations == 1) {
                oneInvitation = c.iterator().next();
            } else {
                // Make a copy so it won't get changed while we are iterating it.
                invitations = c.toArray(new GroupChatInvitation[numInvitations]);
            }    
        }
        if (oneInvitation != null) {
            notifyGroupChatinvitation(listener, oneInvitation);
        } else {
            for (GroupChatInvitation invitation : invitations) {
                notifyGroupChatinvitation(listener, invitation);
            }
        }
    }

    public void removeGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        synchronized (mGroupChatInvitationListeners) {
         for (IGroupChatInvitationListener l : mGroupChatInvitationListeners) {
                if (l.asBinder() == listener.asBinder()){
                    mGroupChatInvitationListeners.remove(l);
                    break;
                }
         }
        }
    }
    
    /**
     * Delivers to every invitation listener, then always posts a status bar notification for the
     * current account's provider and account, whether or not any listener accepted the invitation.
     */
    private void notifyGroupChatInvitation(final GroupChatInvitation invitation) {
        mGroupChatInvitationListenerCallback.call(mGroupChatInvitationListeners,
                new RemoteListenerCallback.Callable<IGroupChatInvitationListener>() {
                   @Override
                public boolean call(IGroupChatInvitationListener listener) {
                       return notifyGroupChatinvitation(listener, invitation);
                    }
                }
        );
        
        StatusBarNotifier notifier = mGTalkConnectionContext.getService().getStatusBarNotifier();
        GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
        final ImAccountInfo acctInfo = ImAccountInfo.getAccountInfoForConnection(conn);
        notifier.notifyGroupChatInvitation(invitation, acctInfo.providerId, acctInfo.accountId);
    }
    
    private void tryRemoveGroupChatInvitationListener(IGroupChatInvitationListener listener) {
        try {
            synchronized (mGroupChatInvitationListeners) {
                mGroupChatInvitationListeners.remove(listener);
            }
        } catch (Exception e) {
            Log.e("GTalkService",
                "removeGroupInvitationListener " + listener  + " call " + e);
        }
    }
    
    /**
     * Returns true only when the listener reports that it handled the invitation. It returns false
     * when the listener declines or its call throws RemoteException, and only in the second case
     * is the listener unregistered.
     */
    private boolean notifyGroupChatinvitation(IGroupChatInvitationListener listener,
                                              GroupChatInvitation invitation) {
        try {        
            if (listener.onInvitationReceived(invitation)) {
                return true;
            }
        } catch (RemoteException e) {
            Log.w("GTalkService",
                "[ChatMgr] notifyGroupChatInvitation caught "
                        + e + ", removing listener " + listener);
            tryRemoveGroupChatInvitationListener(listener);
        }
        return false;
    }
    
    /**
     * Here from is the room address. The invite is ignored when an invitation for the room is
     * already stored or a join to it is pending. Otherwise the room gets a session, which is
     * either an existing session for the room, the inviter's one-to-one session converted in
     * place, or a new group session; then the invitation is stored and announced.
     */
    private void doHandleInvitation(String from, String inviter, String reason,
            String password) {
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("got muc invite from " + inviter + ", room=" + from
                    + ", reason=" + reason);
        }
        // if the group chat is not created yet, notify the UI.
        if (getGroupChatInvitation(from) == null) {
            
            // Pending keys are "room/nickname", so their bare part is compared with the room:
            // "r@conf/me" matches room "r@conf".
            synchronized(mPendingGroupChatRequests) {
                for (String pending : mPendingGroupChatRequests.keySet()) {
                    if (StringUtils.parseBareAddress(pending).equals(from)) {
                        return;
                    }
                }
            }

            // An existing session for the room is reused, and only the invitation is recorded and
            // announced.
            ChatSession sess = getGroupChatSession(from);
            if (sess == null) {
                sess = getChatSession(inviter);
                if (sess == null) {
                    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                        log("doHandleInvitation: create the group chat session");
                    }
                    GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
                    ImAccountInfo acctInfo = ImAccountInfo.getAccountInfoForConnection(conn);
                    // The account user name serves as both our username and our nickname here,
                    // while the conversion branch uses the underscore convention instead.
                    String localNickname =
                        mGTalkConnectionContext.getGTalkConnection().getUsername();
                    sess = createGroupChatSession(localNickname,
                                                  from, 
                                                  localNickname,
                                                  inviter,
                                                  password,
                                                  acctInfo.providerId, acctInfo.accountId);
                } else {
                    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                        log("doHandleInvitation: convert to group chat session");
                    }
                    // The session is removed under its old bare-JID key before conversion changes
                    // its to-address, then re-added under the room key. Removing it after
                    // conversion would look for the room key and leave the old entry behind.
                    removeChatSession(sess);
                    Runnable notifyRunnable = sess.convertToGroupChat(from, 
                            pickNicknameUsingConvention(
                                    mGTalkConnectionContext.getGTalkConnection().getUsername()),
                            password);
                    addGroupChatSession(sess);
                    // The runnable returned by convertToGroupChat runs only after the session is
                    // registered under its room key.
                    if (notifyRunnable != null) {
                        notifyRunnable.run();
                    }
                }
                // The invitation carries the group contact id of the session just found or
                // created.
                GroupChatInvitation invitation = new GroupChatInvitation(from,
                        inviter, reason, password, sess.getGroupContactId());
                addGroupChatInvitation(from, invitation);
                notifyGroupChatInvitation(invitation);
            }
        } 
    }
    
    /**
     * Handles only addresses that XmppUtils.isGroupChat accepts. Returns true when the presence
     * was used, either to complete our join or to update a participant, and false otherwise.
     */
    private boolean handleGroupChatPresence(org.jivesoftware.smack.packet.Presence presence) {
        String from = presence.getFrom();
        if (!XmppUtils.isGroupChat(from)) return false;
        
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("handleGroupChatPresence from " + from);
        }
        
        // The first '/' splits room from nickname; a slash at index 0, or no slash at all, is
        // rejected. For example, "r@conf/bob" gives room "r@conf" and nickname "bob".
        int slashIdx = from.indexOf('/');
        if (slashIdx <= 0) {
            Log.w("GTalkService", "handleGroupChatPresence: invalid from address " + from);
            return false;
        }
        String fromRoom = from.substring(0, slashIdx);
        String nickName = from.substring(slashIdx + 1);
        // Anything after a further '/' is cut from the nickname, so "bob/x" becomes "bob".
        nickName = StringUtils.parseBareAddress(nickName);
        boolean joinGroupChat = false;
        String groupChatPassword = null;
        
        // A presence whose full address matches a pending join is our own echo. The entry is
        // removed so that only the first echo completes the join, and later presences are treated
        // as participant updates.
        synchronized(mPendingGroupChatRequests) {
            String password = mPendingGroupChatRequests.get(from);
            if (password != null) {
                joinGroupChat = true;
                groupChatPassword = password;
                mPendingGroupChatRequests.remove(from);
            }
        }
        
        if (joinGroupChat) {
            // We tried to join the group chat.
            ChatSession sess = null;
            synchronized(mPendingGroupChatConversions) {
                sess = mPendingGroupChatConversions.get(fromRoom);
            }
 
            // The queued one-to-one session is re-keyed under the room, and its pending conversion
            // is cleared; the echoed nickname becomes ours.
            if (sess != null) {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("found pending muc request, convert old chat session to group chat.");
                }
                removeChatSession(sess);
                Runnable notifyRunnable = sess.convertToGroupChat(fromRoom, nickName,
                        groupChatPassword);
                synchronized(mPendingGroupChatConversions) {
                    mPendingGroupChatConversions.remove(fromRoom);
                }
                addGroupChatSession(sess);
                if (notifyRunnable != null) {
                    notifyRunnable.run();
                }
            } else {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("found pending muc request, create new group chat session.");
                }
                GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();
                ImAccountInfo acctInfo = ImAccountInfo.getAccountInfoForConnection(conn);
                // The echoed nickname is used both as our nickname and as the recorded other-party
                // nickname, with the stored password ("" when none was given).
                sess = createGroupChatSession(
                                              mGTalkConnectionContext.getGTalkConnection().getUsername(),
                                              fromRoom,
                                              nickName,
                                              nickName,
                                              groupChatPassword,
                                              acctInfo.providerId, acctInfo.accountId);
            }
        } else {
            // Presence from other members of a room with a session updates that participant;
            // fromRoom is already bare, so the lookup key is the room itself.
            ChatSession sess = getChatSession(fromRoom); 
            if (sess == null) {
                // It could be a stale presence update for a group chat we are not in.
                log("handleGroupChatPresence: drop stale presence update from " + from);
                return false;
            }
            sess.groupChatParticipantPresenceChanged(nickName, presence);
        }
        
        return true;
    }

    /**
     * Remove the group chats, their messages and their contacts left in the
     * database from a previous run.
     */
    private void removeOldGroupchatsFromDb() {
        if (LogTag.sDebug) log("removeOldGroupchatsFromDb");
        ContentResolver contentResolver = mContext.getContentResolver();
        long accountId = ImAccountInfo.getAccountId(mGTalkConnectionContext.getGTalkConnection());
        // Remove all messages where the column "is_muc" is set to 1.
        StringBuilder buf = new StringBuilder();
        // The selections are built as "is_muc=1" and then "groupchat=1" with no arguments; the
        // builder is emptied and reused between them.
        buf.append("is_muc").append('=').append(1);
        contentResolver.delete(Im.Messages.getContentUriByAccount(accountId),
                buf.toString(), null);
        // Remove all group chats
        buf.delete(0, buf.length());
        buf.append("groupchat").append('=').append(1);
        DatabaseHelper.clearChatsForAccount(contentResolver, accountId, buf.toString(), null);
        // Remove all the group chat contacts
        DatabaseHelper.deleteGroupchatContacts(contentResolver, accountId);
    }
    
    /**
     * Logs at debug level without any check; most callers gate it on LogTag.sDebug or
     * Log.isLoggable first.
     */
    private void log(String msg) {
        Log.d("GTalkService", "[ChatMgr] " + msg);
    }
}
