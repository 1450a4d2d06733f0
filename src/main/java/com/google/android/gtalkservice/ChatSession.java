/*
 * Keeps one conversation of an account, either one-to-one or a multi-user room: it stores sent,
 * received and local status messages in the Im content provider, keeps the chats row (last message
 * date, last unread message, unsent draft) current, sends packets over the connection and informs
 * registered remote IChatListener objects. The constructor first opens an observed cursor on the
 * contact's off-the-record flag and then makes sure a chats row exists; the group constructor then
 * creates the group contact. The off-the-record value decides whether each message row goes to the
 * normal or the off-the-record message URI. Closing, preparing to close and group conversion
 * release that cursor, and conversion reopens it for the room. Listener calls go through the
 * manager's callback helper, and a listener that throws RemoteException is dropped.
 */
package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Im;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.apps.gtalkservice.R;
import com.google.android.gtalkservice.extensions.ChatRead;
import com.google.android.gtalkservice.service.StatusBarNotifier;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Sessions are created for and removed from the ChatMgr passed in; mChatListeners is guarded by
 * its own monitor, while the cursor fields and the off-the-record setter lock on this object.
 */
public class ChatSession {

    private static final boolean DBG = false;
    /**
     * Bodies longer than this many characters are never sent: sendChatMessage stores a local row
     * of type 7 instead, so a 2001-character body yields only that row.
     */
    private static final int MAX_MESSAGE_LENGTH = 2000;

    private ChatMgr mChatMgr;
    private Context mContext;
    private ContentResolver mResolver;
    private GTalkConnection mGTalkConnection;
    private long mProviderId;
    private long mAccountId;
    private String mUsername; // account
    /**
     * Current peer address; it may carry a resource, is replaced by the full sender address on
     * each incoming one-to-one message, cut to the bare JID after a long silence, and set to the
     * room on conversion.
     */
    private String mTo;
    /**
     * Bare form of mTo used only to query the off-the-record cursor, so it must be updated
     * together with any reopening of that cursor.
     */
    private String mToBareJid;
    private boolean mGroupChat;
    /**
     * Own nickname in the room; presence changes and group messages carrying this nickname are
     * ignored.
     */
    private String mMyGroupChatNickname;
    /**
     * Nickname written on the rows this session sends to the room; conversion sets it to the
     * account username.
     */
    private String mGroupChatNickname;
    private String mGroupChatPassword;
    /**
     * Contact id of the group created by createGroupChatInDatabase; it stays 0 until that insert
     * returns a URI, and group rows are keyed by it.
     */
    private long mGroupContactId;
    /**
     * Elapsed-realtime stamp of the last received message; it starts at 0, so the first send goes
     * to the bare JID once device uptime exceeds the manager's cutoff.
     */
    private long mLastChatReceivedTsMs;
    private long mLastMessageTimestamp;
    /**
     * In-memory copy of the chats row's last_unread_message column; a null or empty value means
     * nothing is unread.
     */
    private String mLastUnreadMessage;
    private ArrayList<IChatListener> mChatListeners;

    /**
     * Selection and the reused one-element args array are filled in by
     * handleOffTheRecordExtension, which overwrites the single argument on each call.
     */
    private static final String UPDATE_OTR_STATUS_SELECTION = "username=?";
    private Cursor mOtrCursor;
    private ChangeObserver mOtrCursorContentObserver;

    private static final String[] LAST_UNREAD_PROJECTION = { "last_unread_message" };
    /**
     * Column index into LAST_UNREAD_PROJECTION, whose only column is last_unread_message.
     */
    private int LAST_UNREAD_COLUMN = 0;

    static final String[] UNSENT_COMPOSED_MESSAGE_PROJECTION = {
        "unsent_composed_message"
    };

    static final String[] CHATS_ID_PROJECTION = { "_id" };

    private String[] mUpdateOtrStatusSelectionArgs = new String[1];
    /**
     * Any nonzero value counts as off the record; addOffTheRecordStatusChange maps 1, 2 and 3 to
     * distinct status rows and every other value to one more.
     */
    private int mOffTheRecordValue;

    public ChatSession(ChatMgr chatMgr, Context context, ContentResolver resolver,
            GTalkConnection connection, long providerId, long accountId, String userName, String to) {
        mChatListeners = new ArrayList<IChatListener>();
        mChatMgr = chatMgr;
        mContext = context;
        mResolver = resolver;
        mGTalkConnection = connection;
        mProviderId = providerId;
        mAccountId = accountId;
        mUsername = userName;
        mTo = to;
        // Example: a to of "alice@host/phone" gives "alice@host".
        mToBareJid = StringUtils.parseBareAddress(to);
        queryOtrCursor();
        // mGroupChat is still false here, so the chats row is looked up by the bare form of to
        // even for the group constructor.
        initializeChat();
    }

    public ChatSession(ChatMgr chatMgr, Context context, ContentResolver resolver,
            GTalkConnection connection, long providerId, long accountId,
            String userName, String to, String group, String password) {
        // The one-to-one constructor runs first, so the cursor and chats row for the bare form of
        // the room address exist before the group state is set.
        this(chatMgr, context, resolver, connection, providerId, accountId, userName, to);
        mMyGroupChatNickname = group;
        setGroupChatNickname(group);
        mGroupChatPassword = password;
        // Must stay after the nickname assignment: setIsGroupChat creates the group contact and
        // passes mGroupChatNickname to notifyChat.
        setIsGroupChat(true);
    }

    private void queryOtrCursor() {
        synchronized (this) {
            // The cursor selects by account id and bare JID; its observer delivers onChange on the
            // manager's handler thread.
            mOtrCursor = DatabaseHelper.getOffTheRecordCursor(mResolver,
                    mAccountId,
                    mToBareJid);
            // Without a cursor the session stays not off the record, as for a missing contact.
            if (mOtrCursor == null) {
                return;
            }
            mOtrCursorContentObserver = new ChangeObserver(mChatMgr.getHandler());
            mOtrCursor.registerContentObserver(mOtrCursorContentObserver);
            // Loads the initial value so isOffTheRecord is correct before the first message is
            // stored.
            updateOffTheRecordFromCursor();
        }
    }

    private void requeryOtrCursor() {
        synchronized (this) {
            // After closeOtrCursor the cursor is null: a change already queued for the closed
            // session reopens nothing.
            if (mOtrCursor == null) {
                return;
            } else {
                // Refreshes the same query, then copies the new flag; ChangeObserver compares the
                // value before and after this call.
                mOtrCursor.requery();
                updateOffTheRecordFromCursor();
            }
        }
    }

    public boolean isOffTheRecord() {
        // Example: values 1, 2 and 3 all return true; only 0 returns false.
        return mOffTheRecordValue != 0;
    }

    private void updateOffTheRecordFromCursor() {
        // With no row the previous value is kept, so a contact with no row keeps the value it
        // already had, 0 for a new session.
        if (mOtrCursor.moveToFirst()) {
            if (LogTag.sVerbose) {
                String contact = mOtrCursor.getString(
                        mOtrCursor.getColumnIndexOrThrow("username"));
                log("updateOffTheRecordFromCursor for contact " + contact);
            }
            // The flag comes from the otr column of the first row only.
            mOffTheRecordValue = mOtrCursor.getInt(
                    mOtrCursor.getColumnIndexOrThrow("otr"));
        }
    }

    private void setOffTheRecordValue(int offTheRecordValue) {
        synchronized (this) {
            // Written under this object's lock, matching queryOtrCursor and requeryOtrCursor.
            mOffTheRecordValue = offTheRecordValue;
        }
    }

    private void closeOtrCursor() {
        synchronized (this) {
            if (mOtrCursor != null) {
                // The observer is unregistered before close so no further onChange reaches a
                // closed cursor; clearing both fields makes a second close do nothing.
                mOtrCursor.unregisterContentObserver(mOtrCursorContentObserver);
                mOtrCursor.close();
                mOtrCursor = null;
                mOtrCursorContentObserver = null;
            }
        }

    }

    public void addOffTheRecordStatusChange() {
        // Maps the current value to a status row type, e.g. 2 gives 11 and 0 gives 9; all four
        // types count as off-the-record types, so the row always goes to the off-the-record
        // message URI.
        int type;
        switch (mOffTheRecordValue) {
        case 1:
            type = 10;
            break;
        case 2:
            type = 11;
            break;
        case 3:
            type = 12;
            break;
        default:
            type = 9;
            break;
        }

        // Group sessions key the row by mGroupContactId, one-to-one sessions by the bare JID of
        // mTo; both rows have no body, nickname or packet id.
        if (mGroupChat) {
            addGroupMessageToDatabase(null,
                    null,
                    type);
        } else {
            addMessageToDatabase(null,
                    type);
        }
    }

    private long getProviderId() {
        return mProviderId;
    }

    public long getAccountId() {
        return mAccountId;
    }

    private String getUsername() {
        return mUsername;
    }

    public boolean isGroupChat() {
        return mGroupChat;
    }

    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    public boolean hasUnreadMessage() {
        // True only for a non-null, non-empty string, so an empty last_unread_message in the
        // database counts as read.
        return !TextUtils.isEmpty(mLastUnreadMessage);
    }

    private void setUnreadMessage(String unreadMessage) {
        mLastUnreadMessage = unreadMessage;
    }

    private String getContactBareAddress() {
        // A room address is used as is; a one-to-one address loses its resource, e.g.
        // "bob@host/laptop" becomes "bob@host".
        return (mGroupChat) ? mTo : StringUtils.parseBareAddress(mTo);
    }

    private void initializeChat() {
        // Reads the chats row for this contact; if it exists its last unread message is loaded,
        // otherwise a new row is inserted.
        String contact = getContactBareAddress();
        long contactId = DatabaseHelper.getIdForContact(mResolver, contact, getAccountId());
        final Uri chatURI = ContentUris.withAppendedId(Im.Chats.CONTENT_URI, contactId);
        boolean chatExists = false;
        Cursor c = mResolver.query(chatURI, LAST_UNREAD_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    chatExists = true;
                    setUnreadMessage(c.getString(LAST_UNREAD_COLUMN));
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("markAsRead");
        }
        if (!chatExists) {
            // Empty resource and message with outgoingMsg true, so the new row stores a null
            // last_unread_message and nothing counts as unread.
            addChatInDb(contactId, "", "", true /* outgoingMsg */, false);
        }
    }

    private void setIsGroupChat(boolean groupChat) {
        // Acts only on a real change; switching to true creates the group contact and chats row,
        // while switching to false only clears the flag.
        if (mGroupChat != groupChat) {
            mGroupChat = groupChat;
            if (mGroupChat == true) {
                createGroupChatInDatabase(mTo);
                // Sends listeners and the manager a null message with the new group id;
                // statusbarNotify false keeps the status bar quiet.
                notifyChat(mTo, mGroupChatNickname, null, null, mGroupContactId,
                        false /* statusbarNotify */);
            }
        }
    }

    void setMyGroupChatNickname(String myNickname) {
        mMyGroupChatNickname = myNickname;
    }

    String getGroupChatNickname() {
        return mGroupChatNickname;
    }

    void setGroupChatNickname(String groupNickname) {
        mGroupChatNickname = groupNickname;
    }

    String getGroupChatPassword() {
        return mGroupChatPassword;
    }

    long getGroupContactId() {
        return mGroupContactId;
    }

    public void markAsRead() {
        // Also sends the read notice to the server.
        markAsRead(true /*sendToServer*/);
    }

    private Uri getChatUri(String contact) {
        // The contact id comes from DatabaseHelper by address and account; the chats row URI is
        // that id appended to the chats URI.
        long contactId = DatabaseHelper.getIdForContact(mResolver, contact, getAccountId());
        return ContentUris.withAppendedId(Im.Chats.CONTENT_URI, contactId);
    }

    void markAsRead(final boolean sendToServer) {
        // Mark all the new messages as read.
        if (hasUnreadMessage()) {
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                log("markAsRead for " + mTo + ", sendToServer=" + sendToServer);
            }
            final ContentValues values = new ContentValues();
            values.put("last_unread_message", (String) null);
            // The in-memory value is cleared at once, before the database update, so a second call
            // made meanwhile sees nothing unread.
            setUnreadMessage(null);
            String contact = getContactBareAddress();
            final Uri uri = getChatUri(contact);

            // The provider update runs on a new thread so the caller does not wait on it; the read
            // notice below is sent without waiting for that update.
            new Thread(new Runnable() {
                public void run() {
                    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                        log("markAsRead for " + mTo + ", update db...");
                    }
                    mResolver.update(uri, values, null, null);
                }
            }).start();

            // Send chat read notification
            if (sendToServer) {
                sendChatRead(contact);
            }
        }
    }

    public void addRemoteChatListener(IChatListener listener) {
        // Duplicates are found by comparing asBinder() results by reference, so adding the same
        // remote listener twice keeps one entry.
        IBinder newBinder = listener.asBinder();
        synchronized(mChatListeners) {
            for (IChatListener l : mChatListeners) {
                if (l.asBinder() == newBinder) {
                    return;
                }
            }
            mChatListeners.add(listener);
        }

    }

    /**
     * Remove a listener previously added with {@link #addRemoteChatListener}
     */
    public void removeRemoteChatListener(IChatListener listener) {
        IBinder oldBinder = listener.asBinder();
        synchronized(mChatListeners) {
            for (IChatListener l : mChatListeners) {
                if (l.asBinder() == oldBinder) {
                    // The loop breaks right after removing, since continuing a for-each over a
                    // list just changed would throw ConcurrentModificationException.
                    mChatListeners.remove(l);
                    break;
                }
            }
        }
    }

    // Group chat

    void groupChatParticipantPresenceChanged(String participantNickname, Presence presence) {

        // Only group sessions act, and presence for the own nickname is skipped; the inner
        // mGroupChat checks repeat this outer test.
        if (mGroupChat && !participantNickname.equals(mMyGroupChatNickname)) {
            int type;
            // Unavailable removes the member and writes type 5; away or extended away writes 3 and
            // do-not-disturb 4 without touching membership; any other mode adds the member and
            // writes 2.
            if (presence.getType() == Presence.Type.UNAVAILABLE) {
                // participant has quit
                if (mGroupChat && !removeParticipant(participantNickname)) {
                    return;
                }
                type = 5;

            } else {
                Presence.Mode mode = presence.getMode();
                if (mode == Presence.Mode.AWAY
                        || mode == Presence.Mode.EXTENDED_AWAY) {
                    type = 3;
                } else if (mode == Presence.Mode.DO_NOT_DISTURB) {
                    type = 4;
                } else {
                    // participant has joined
                    if (mGroupChat && !addParticipant(participantNickname)) {
                        return;
                    }
                    type = 2;
                }
            }
            // The body is null, so the row carries only the nickname and the type.
            addGroupMessageToDatabase(participantNickname,
                    null, // body
                    type);
        }
    }

    private boolean addParticipant(String participant) {
        // Listeners are told of the join and the display name is rebuilt even when the insert
        // reports false.
        boolean added = DatabaseHelper.insertGroupMember(mResolver,
                                                         mGroupContactId,
                                                         participant);
        notifyParticipantPresence(mTo,
                                  participant,
                                  true /* joined */);
        // Update group chat display name
        updateGroupChatDisplayName();

        // Example: an empty room whose first member arrives has a list of size 1, so the group
        // contact becomes available and the roster manager is told.
        if (getParticipants().size() == 1) {
            // This is the first entry in the participants --> available
            DatabaseHelper.setPresence(mResolver,
                                       Im.Presence.CONTENT_URI,
                                       mGroupContactId,
                                       Im.Presence.AVAILABLE);
            // Inform the contact list of the change in presence
            mGTalkConnection.getSessionContext().getRosterManager().notifyPresenceChanged();
        }
        return added;
    }

    private boolean removeParticipant(String participant) {
        // remove the contact corresponding to this participant from the group chat list
        boolean removed = DatabaseHelper.deleteGroupMember(mResolver, mGroupContactId,
                participant);
        notifyParticipantPresence(mTo, participant, false);
        // Update group chat display name
        updateGroupChatDisplayName();

        // Example: when the last remaining member leaves, the list is empty and the group
        // contact's presence is set to offline.
        if (getParticipants().size() == 0) {
            // This was the last entry in the participants --> offline
            DatabaseHelper.setPresence(mResolver,
                                       Im.Presence.CONTENT_URI,
                                       mGroupContactId,
                                       Im.Presence.OFFLINE);
            // Inform the contact list of the change in presence
            mGTalkConnection.getSessionContext().getRosterManager().notifyPresenceChanged();
        }
        return removed;
    }

    public List<String> getParticipants() {
        // Queried from the provider on each call, so every caller sees current membership without
        // any cache.
        return DatabaseHelper.getGroupMemberList(mResolver, mGroupContactId);
    }

    private String getGroupChatDisplayName() {
        // Joins the short names in list order with ", "; e.g. members "alice@host" and "bob_x"
        // give "alice, bob", and no members give "".
        List<String> participants = getParticipants();
        int i = 0;
        StringBuilder buf = new StringBuilder();
        for (String participantNickname : participants) {
            String shortNickname = getGroupChatShortName(participantNickname);
            if (i++ > 0) {
                buf.append(", ");
            }
            buf.append(shortNickname);
        }
        return buf.toString();
    }


    // End Group chat

    String getToAddress() {
        return mTo;
    }

    public void declineGroupChatInvitation(String groupChatName, String from) {
        // The decline reason is the localized default_decline_reason string.
        XmppUtils.declineGroupChatInvitation(mGTalkConnection,
                                             groupChatName,
                                             mUsername,
                                             from,
                                             mContext.getText(R.string.default_decline_reason).toString());
    }

    public void inviteContact(String contact) {
        // A one-to-one chat asks the manager to convert this session, passing the current peer and
        // the new contact; a group chat sends the room invitation directly with an empty reason.
        if (!mGroupChat) {
            String[] arr = { mTo, contact};
            mChatMgr.convertToGroupChatSession(this, getUsername(), arr);
        } else {
            XmppUtils.sendGroupChatInvitationTo(mGTalkConnection, mTo, contact , "" /* reason */);
        }
    }

    public void sendChatMessage(String body) {
        // Null or empty bodies are ignored; over-long bodies yield only a local row; any other
        // body is stored first and then sent.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        if (body.length() > MAX_MESSAGE_LENGTH) {
            // The local row has type 7, holds the message_too_long text and is never sent.
            addMessageToDatabase(mContext.getString(R.string.message_too_long), 7);
        } else {
            Message msg = new Message();
            msg.setBody(body);
            // Smack assigns a packet id lazily on first getPacketID, so this call fixes the id
            // before the stored row records it.
            msg.getPacketID();

            // for non-groupchat, if we have long time no talk, send the message to bare jid
            if (!isGroupChat()) {
                long cutoffMs = mChatMgr.getUserBareJidTimeout();
                // Example: with a 10-minute cutoff and the last message received 15 minutes ago,
                // "bob@host/laptop" becomes "bob@host"; mTo stays bare until the next incoming
                // message replaces it.
                if ((SystemClock.elapsedRealtime() - mLastChatReceivedTsMs) > cutoffMs) {
                    if (LogTag.sDebug) {
                        log("sendChatMessage: it's been " + (cutoffMs / DateUtils.MINUTE_IN_MILLIS)
                                + " mins since receiving a message from "
                                + mTo + ". Use bareJid to send message");
                    }
                    mTo = StringUtils.parseBareAddress(mTo);
                }
            }
            msg.setType(mGroupChat ? Message.Type.GROUP_CHAT : Message.Type.CHAT);
            // Set after the bare-JID check so the packet goes to the address just chosen.
            msg.setTo(mTo);

            msg.setIsIncoming(false);
            // Group rows record mGroupChatNickname and its short name; one-to-one rows are keyed
            // by the bare form of mTo.
            if (mGroupChat) {
                addGroupMessageToDatabase(msg,
                        mGroupChatNickname, getGroupChatShortName(mGroupChatNickname),
                        true /* sendFromChatSession */);
            } else {
                addMessageToDatabase(msg, true /* sendFromChatSession */);
            }
            try {
                // The row is already stored, so a send failure only logs a warning and the message
                // stays in the database.
                mGTalkConnection.sendPacket(msg);
            } catch (IllegalStateException e) {
                Log.w("GTalkService", "sendChatMessage caught " + e);
            }
        }
    }

    private void sendChatRead(String contact) {
        // Send chat read notification
        ChatRead chatRead = new ChatRead(contact);
        // The read notice is addressed to the server address, with the contact inside the ChatRead
        // extension.
        chatRead.setTo(mGTalkConnection.getServerAddress());
        try {
            mGTalkConnection.sendPacket(chatRead, false);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "sendChatRead caught " + e);
        }
    }

    /**
     * Leave a groupChat
     */
    private void leaveGroupChat() {
        Presence leavePres = new Presence(Presence.Type.UNAVAILABLE);
        leavePres.setTo(mTo + "/" + mMyGroupChatNickname);
        try {
            mGTalkConnection.sendPacket(leavePres);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "leaveGroupChat caught " + e);
        }
    }

    /*========================*
     * incoming chat messages *
     *========================*/

    void onReceiveMessage(Message message) {
        // FIXME handle message error

        String from = message.getFrom();
        // Recorded before anything else so sendChatMessage measures silence from the latest
        // receipt.
        mLastChatReceivedTsMs = SystemClock.elapsedRealtime();

        String contact = StringUtils.parseBareAddress(from);

        // A message whose bare sender is the account itself is handled as outgoing: stored as
        // sent, with no status bar alert and no change of mTo.
        boolean incomingMessage = contact.equals(mGTalkConnection.getUsername()) ? false : true;
        // A null URI means the body was empty and no row was stored, so nobody is notified.
        Uri messageUri = addMessageToDatabase(message, !incomingMessage);
        if (messageUri != null) {
            boolean statusbarNotify = false;
            String nickname = null;
            if (incomingMessage) {
                boolean isRead = message.isRead();
                if (LogTag.sVerbose) {
                    log("onReceiveMessage: got incoming msg from " + from
                            + ", isRead=" + isRead);
                }

                // The row above was keyed by the previous mTo; from here on replies and later rows
                // use the sender's full address.
                mTo = from;

                nickname = DatabaseHelper.getNicknameForContact(mResolver,
                                                                contact,
                                                                mAccountId);
                // Only unread messages not addressed to another resource of this account raise a
                // status bar alert.
                if (!isRead && !messageTargetedForAnotherClient(message.getTo())) {
                    statusbarNotify = true;
                }
            } else {
                if (LogTag.sVerbose) {
                    log("onReceiveMessage: got own msg");
                }
            }
            // Group id 0 marks a one-to-one chat in the listener and status bar calls.
            notifyChat(from, nickname, message.getTo(), message.getBody(),
                    0 /* no groupId */,
                    statusbarNotify);
        }
    }

    private String getGroupChatShortName(String fullName) {
        // Example: "alice@host/x" gives "alice", "bob_host" gives "bob", "carol" stays "carol",
        // and "@x" gives "".
        if (fullName == null) {
            return null;
        }
        // short name is the part before '@', or else before the last '_'
        int index = fullName.indexOf('@');
        if (index == -1) {
            index = fullName.lastIndexOf('_');
        }
        if (index >= 0) {
            return fullName.substring(0, index);
        } else {
            return fullName;
        }
    }

    void onReceiveGroupMessage(Message message, String chatName, String nickName) {
        // FIXME handle message error
        if (mMyGroupChatNickname == null || !mMyGroupChatNickname.equals(nickName)) {
            // Runs before the row is stored so the row goes to the URI matching the updated
            // off-the-record state.
            handleOffTheRecordExtension(message, chatName);

            String shortNickName = getGroupChatShortName(nickName);
            Uri msgUri = addGroupMessageToDatabase(message, nickName, shortNickName,
                    false /* received from server */);
            if (msgUri != null) {
                // Group messages always request a status bar alert, unlike one-to-one messages.
                notifyChat(mTo,
                           shortNickName,
                           message.getTo(),
                           message.getBody(),
                           mGroupContactId,
                           true);
            }
        }
    }

    private void handleOffTheRecordExtension(Message message, String from) {
        // Only messages with the no-save extension can change the state, and only when it differs
        // from the current one.
        if (message.hasNoSave()){
            boolean newIsOtr = message.getNoSave();
            boolean oldIsOtr = isOffTheRecord();
            if (LogTag.sVerbose) {
                log("handleOffTheRecordExtension: new=" + newIsOtr
                        + ", old=" + oldIsOtr);
            }
            if (newIsOtr != oldIsOtr) {
                // Example: a session at 0 receiving a no-save message set to true moves to 1,
                // writes a type 10 status row and sets otr to 1 for contacts whose username equals
                // from.
                int newOtrValue = newIsOtr ? 1 : 0;
                setOffTheRecordValue(newOtrValue);
                addOffTheRecordStatusChange();

                mUpdateOtrStatusSelectionArgs[0] = from;
                // The local value is set before this update, so when the observer requeries and
                // reads the same value it adds no second status row.
                DatabaseHelper.updateOtrForContacts(mResolver, mAccountId, newOtrValue,
                        UPDATE_OTR_STATUS_SELECTION, mUpdateOtrStatusSelectionArgs);
            }
        }
    }

    /*
     * Add the message to the messages database.
     * returns the URI of the added item
     */
    private Uri addMessageToDatabase(Message msg, boolean sendFromChatSession) {
        final String body = msg.getBody();
        // The packet id is read even if the body then turns out empty and the call returns null.
        final String pktId = msg.getPacketID();

        // Bodiless messages store nothing and leave the chats row untouched.
        if (TextUtils.isEmpty(body)) {
            return null; // XXX how we handle messages w/o body?
        }

        long timestamp = msg.getTimestamp();

        // Uses mTo at call time; a bare mTo yields an empty resource.
        String to = mTo;
        String resource = StringUtils.parseResource(to);
        String bareJid = StringUtils.parseBareAddress(to);
        long accountId = getAccountId();

        // Type 0 marks a message sent from this device and 1 a received one.
        int type = sendFromChatSession ? 0 : 1;
        Uri retVal = addMessageToDatabase(bareJid, pktId, body, type, timestamp, accountId);
        // The chats row is only updated when the insert returned a URI.
        if (retVal != null) {
            long contactId = DatabaseHelper.getIdForContact(mResolver,
                    bareJid, accountId);
            updateChatInDb(contactId,
                    bareJid,
                    resource,
                    msg.getBody(),
                    sendFromChatSession);
        }

        return retVal;
    }

    private Uri addMessageToDatabase(String body, int type) {
        // Local rows use the bare JID of mTo, no packet id, and timestamp 0 so addTimeStamp stamps
        // them with the current time.
        return addMessageToDatabase(StringUtils.parseBareAddress(mTo),
                                    null, // packetId
                                    body,
                                    type,
                                    0, // timestamp
                                    getAccountId()); // accountId
    }
    private Uri addMessageToDatabase(String to, String pktId, String body,
            int type, long timestamp, long accountId) {
        ContentValues values = new ContentValues();

        values.put("body", body);
        values.put("type", type);
        addTimeStamp(values, timestamp);

        if (pktId != null) {
            values.put("packet_id", pktId);
        }

        Uri retVal;
        Uri uri;
        // A session off the record or a status type from 9 to 12 sends the row to the
        // off-the-record URI; e.g. a type 9 row goes there even when the session is not off the
        // record.
        if (!isOffTheRecord() && !isOtrMessageType(type)) {
            uri = Im.Messages.getContentUriByContact(accountId, to);
        } else {
            uri = Im.Messages.getOtrMessagesContentUriByContact(accountId, to);
        }
        retVal = mResolver.insert(uri, values);
        return retVal;
    }

    private void addTimeStamp(ContentValues values, long timestamp) {
        // Example with a 60000 ms threshold: a timestamp 120000 ms old keeps date equal to it and
        // sets show_ts to 1, one 30000 ms old gets date now, and 0 gets now for both columns.
        long now = System.currentTimeMillis();

        // real_date is the message's own timestamp when it has one, otherwise now.
        values.put("real_date", (timestamp != 0) ? timestamp : now);

        // Only set the date if the timestamp is very old (i.e. more than the threshold).
        if (timestamp > 0
                && timestamp
                < now - mGTalkConnection.getAccount().getOldChatMessageThresholdMs()) {
            values.put("date", timestamp);
            values.put("show_ts", 1);
        } else {
            values.put("date", now);
        }
    }

    private Uri addGroupMessageToDatabase(Message msg, String nickName, String shortNickName,
            boolean sendFromChatSession) {
        // Empty bodies store nothing and leave the chats row untouched; otherwise the chats row is
        // updated whatever the insert returns.
        final String body = msg.getBody();

        Uri retVal = null;
        if (!TextUtils.isEmpty(body)) {
            String to = mTo;
            long accountId = getAccountId();
            retVal = addGroupMessageToDatabase(nickName,
                                               msg.getPacketID(),
                                               body,
                                               msg.getTimestamp(),
                                               sendFromChatSession ? 0 : 1,
                                               accountId);
            // The chats row's last message becomes the sender's short nickname followed by the
            // body.
            updateGroupChatInDatabase(to, shortNickName, body, sendFromChatSession, accountId);
        }
        return retVal;
    }

    private Uri addGroupMessageToDatabase(String nickName, String body, int type) {
        // Local group rows have no packet id and timestamp 0, so they get the current time.
        return addGroupMessageToDatabase(nickName,
                                         null, // packetId
                                         body,
                                         0, // timestamp
                                         type,
                                         getAccountId()); // accountId
    }

    private Uri addGroupMessageToDatabase(
            String nickName, String packetId, String body,
            long timestamp, int type, long accountId) {
        // The invalid id is only logged; the insert still goes ahead with it.
        if (mGroupContactId <= 0) {
            Log.e("GTalkService", "addGroupMessageToDb: invalid group id " + mGroupContactId);
        }
        ContentValues values = new ContentValues();
        values.put("nickname", nickName);
        values.put("body", body);
        values.put("type", type);
        // is_muc set to 1 marks every row written here as a group message.
        values.put("is_muc", 1  /* true */);
        addTimeStamp(values, timestamp);

        if (packetId != null) {
            values.put("packet_id", packetId);
        }

        Uri retVal;
        Uri uri;
        // Same routing rule as the one-to-one insert, keyed by the group contact's thread instead
        // of the contact address.
        if (!isOffTheRecord() && !isOtrMessageType(type)) {
            uri = Im.Messages.getContentUriByThreadId(mGroupContactId);
        } else {
            uri = Im.Messages.getOtrMessagesContentUriByThreadId(mGroupContactId);
        }
        retVal = mResolver.insert(uri, values);
        return retVal;
    }

    private boolean isOtrMessageType(int type) {
        // Exactly types 9, 10, 11 and 12, the four values addOffTheRecordStatusChange can produce.
        switch (type) {
        case 9:
        case 10:
        case 11:
        case 12:
            return true;

        default:
            return false;
        }
    }

    private void removeGroupMessageFromDatabase() {
        // Deletes every row on the group thread's normal message URI; rows on the off-the-record
        // URI are not touched.
        final Uri messageUri = Im.Messages.getContentUriByThreadId(mGroupContactId);
        mResolver.delete(messageUri, null, null);
    }

    public void saveUnsentComposedMessage(String message) {
        // Updates every chats row whose contact matches this account and the bare JID of mTo.
        String contact = StringUtils.parseBareAddress(mTo);

        // TODO: lookup using contact id instead to improve efficiency
        String selection = "contact_id in (select _id from contacts where account=? AND username=?)";

        final String[] selectionArgs = {Long.toString(getAccountId()), contact};

        ContentValues values = new ContentValues();
        values.put("unsent_composed_message", message);
        int result = mResolver.update(Im.Chats.CONTENT_URI, values, selection, selectionArgs);

        // Be sure there is already an entry for this contact, otherwise, create one
        if (result <= 0 && message != null) {
            String resource = StringUtils.parseResource(mTo);
            values.put("contact_id", DatabaseHelper.getIdForContact(mResolver,
                    contact, getAccountId()));
            values.put("jid_resource", resource);
            values.put("groupchat", mGroupChat);
            // The new row's last message date is now, so it sorts as recent.
            values.put("last_message_date", new Long(System.currentTimeMillis()));
            mResolver.insert(Im.Chats.CONTENT_URI, values);
        }
    }

    public String getUnsentComposedMessage() {
        // Returns the draft of the first matching chats row, or null when none matches or the
        // query fails.
        String contact = StringUtils.parseBareAddress(mTo);

        // TODO: lookup using contact id instead to improve efficiency
        String selection = "contact_id in (select _id from contacts where account=? AND username=?)";

        final String[] selectionArgs = {
            Long.toString(getAccountId()),
            contact
        };

        String message = null;
        Cursor c = mResolver.query(Im.Chats.CONTENT_URI, UNSENT_COMPOSED_MESSAGE_PROJECTION,
                selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    message = c.getString(0);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getUnsentComposedMessage");
        }
        return message;
    }

    private void updateChatInDb(long contactId, String contact, String resource,
            String lastMessage, boolean outgoingMsg) {
        final Uri chatURI = ContentUris.withAppendedId(Im.Chats.CONTENT_URI, contactId);
        // If the query fails the row counts as missing, so the method inserts one.
        boolean exists = false;
        Cursor chatsCursor = mResolver.query(chatURI, CHATS_ID_PROJECTION, null, null, null);
        if (chatsCursor != null) {
            try {
                if (chatsCursor.getCount() > 0) {
                    doUpdateChatInDb(contactId, contact, resource, lastMessage, outgoingMsg, false);
                    exists = true;
                }
            } finally {
                chatsCursor.close();
            }
        } else {
            logEmptyCursor("updateChatInDb");
        }
        if (!exists) {
            addChatInDb(contactId, resource, lastMessage, outgoingMsg, false);
        }
    }

    private void addChatInDb(long contactId, String resource, String lastMessage,
            boolean outgoingMsg, boolean groupChat) {
        // The insert and the in-memory state agree: mLastMessageTimestamp becomes now, and the
        // unread text is set for incoming messages and cleared for outgoing ones.
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("jid_resource", resource);
        values.put("groupchat", groupChat);
        mLastMessageTimestamp = System.currentTimeMillis();
        values.put("last_message_date", new Long(mLastMessageTimestamp));
        if (!outgoingMsg) {
            setUnreadMessage(lastMessage);
            values.put("last_unread_message", lastMessage);
        } else {
            setUnreadMessage(null);
            values.put("last_unread_message", (String) null);
        }
        mResolver.insert(Im.Chats.CONTENT_URI, values);
    }

    private void doUpdateChatInDb(long contactId, String contact, String resource,
            String lastMessage, boolean outgoingMsg, boolean groupChat) {
        // Same unread rule as addChatInDb, but the row is updated by contact id and contact_id
        // itself is not written.
        ContentValues values = new ContentValues();
        values.put("jid_resource", resource);
        values.put("groupchat", groupChat);
        mLastMessageTimestamp = System.currentTimeMillis();
        values.put("last_message_date", new Long(mLastMessageTimestamp));
        if (!outgoingMsg) {
            setUnreadMessage(lastMessage);
            values.put("last_unread_message", lastMessage);
        } else {
            setUnreadMessage(null);
            values.put("last_unread_message", (String) null);
        }
        Uri uri = ContentUris.withAppendedId(Im.Chats.CONTENT_URI, contactId);
        mResolver.update(uri, values, null, null);
    }

    /**
     * creates a new chat group and adds it to the contact database
     * @param room the name of the group chat
     */
    private void createGroupChatInDatabase(String room) {
        // The display name is built from the current member list at creation time.
        String displayName = getGroupChatDisplayName();
        if (LogTag.sDebug) {
            log("createGroupChatInDatabase(" + room + ") displayName=" + displayName);
        }

        Uri uri = DatabaseHelper.addContact(mResolver,
                                            getProviderId(),   // mProviderId
                                            getAccountId(),    // mAccountId
                                            0,
                                            room,              // addr
                                            displayName,       // name
                                            2,
                                            0,
                                            4);
        // When the insert returns no URI mGroupContactId keeps its old value and no chats row is
        // added.
        if (uri != null) {
            mGroupContactId = ContentUris.parseId(uri);
            // outgoingMsg false with a null message stores a null last_unread_message, so the new
            // room starts with nothing unread.
            addChatInDb(mGroupContactId, null, null, false, true);
        }
    }

    private void updateGroupChatDisplayName() {
        // Rewrites the group contact found by mTo with a display name rebuilt from current
        // members.
        String displayName = getGroupChatDisplayName();
        DatabaseHelper.updateContact(mResolver,
                getProviderId(),   // mProviderId
                getAccountId(),    // mAccountId
                0,
                mTo,               // addr
                displayName,       // name
                2,
                0,
                4);
    }

    private void updateGroupChatInDatabase(String room, String nickName, String body,
            boolean sent, long accountId) {
        // The chats row is found by the room's contact id, not mGroupContactId.
        long contactId = DatabaseHelper.getIdForContact(mResolver, room, accountId);
        // Example: nickname "bob_host" and body "hi" store "bob@host: hi"; an empty nickname
        // stores the bare body.
        if (!TextUtils.isEmpty(nickName)) {
            StringBuilder buf = new StringBuilder(fixMucUnderscore(nickName));
            buf.append(": ").append(body);
            body = buf.toString();
        }
        doUpdateChatInDb(contactId, room, null, body, sent, true);
    }

	private String fixMucUnderscore(String nickName) {
		// Convert the last underscore to @ if there is no @ in the nick name
        if (nickName.indexOf('@') == -1) {
            int index = nickName.lastIndexOf('_');
            if (index > -1) {
                nickName = nickName.substring(0, index)
                        + "@" + nickName.substring(index + 1);
            }
        }
        return nickName;
	}

    /**
     * Converts from one-on-one chat to group chat
     * @param room - the group chat room
     * @param nickname - my own nickname for this group chat
     * @param password - the password for the group
     * @return a task that notifies the listeners of the conversion, or null if this
     *         already is a group chat.
     */
    Runnable convertToGroupChat(String room, String nickname, String password) {
        // Runs only for one-to-one sessions: deletes the old chats row, moves the session to the
        // room, creates the group contact, reopens the cursor and writes a type 6 row; the caller
        // runs the returned task to tell listeners.
        if (!mGroupChat) {
            final String oldJid = StringUtils.parseBareAddress(mTo);

            /* Delete the old 1-1 Chat entry from the DB & just create a new
             * group chat entry */
            long contactId = DatabaseHelper.getIdForContact(mResolver, oldJid, getAccountId());
            if (contactId > 0) {
                closeChat(contactId);
            }
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                log("convertToGroupChat: mTo=" + mTo + ", myNickname=" + nickname);
            }
            mMyGroupChatNickname = nickname;
            mGroupChatPassword = password;
            // The nickname shown on rows sent by this device becomes the account username, while
            // mMyGroupChatNickname holds the room nickname.
            setGroupChatNickname(mUsername);
            mTo = room;
            mToBareJid = StringUtils.parseBareAddress(mTo);
            // Must precede the type 6 row so mGroupContactId is already set when the row is keyed
            // by it.
            setIsGroupChat(true);

            // Reopen the OTR cursor so it tracks the room's bare JID instead of the old contact,
            // before the conversion row is routed by it.
            closeOtrCursor();
            queryOtrCursor();

            addGroupMessageToDatabase(null /* nickname */, null /* body */,
                    6);

            return(new Runnable() {
                public void run() {
                    // mGroupContactId is read when the task runs, so it reflects the contact
                    // created above.
                    notifyConversionToGroupChat(oldJid, room, mGroupContactId);
                }
            });
        }
        return null;
    }

    public void leave() {
        // Deletes data and removes the session from the manager before the leave presence is sent.
        closeChat(true);
        if (mGroupChat) {
            leaveGroupChat();
        }
    }

    public void closeChat(boolean removeChatSession) {
        // A room address is used as is and a one-to-one address loses its resource before the
        // contact lookup.
        String jid = mTo;
        long accountId = getAccountId();
        if (!mGroupChat) {
            jid = StringUtils.parseBareAddress(jid);
        }
        long contactId = DatabaseHelper.getIdForContact(mResolver, jid, accountId);
        // A missing contact (id 0 or less) leaves any chats row untouched.
        if (contactId > 0) {
            closeChat(contactId);
        }
        // Group sessions also delete the group contact itself.
        if (mGroupChat) {
            // delete the groupChat contact from the contacts
            DatabaseHelper.deleteContact(mResolver, getProviderId(), accountId, jid);
        }

        closeOtrCursor();
        // Only when asked does the manager drop this session; database cleanup and cursor close
        // happen either way.
        if (removeChatSession) {
            mChatMgr.removeChatSession(this);
        }
    }

    private void closeChat(long contactId) {
        // Deletes the chats row keyed by this contact id; message rows are not touched here.
        final Uri chatURI = ContentUris.withAppendedId(Im.Chats.CONTENT_URI, contactId);
        mResolver.delete(chatURI, null, null);
    }

    public void prepareToClose() {
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("prepareToClose for " + mTo);
        }
        // Leaves the room and releases the cursor but keeps database rows and the manager's
        // reference.
        if (isGroupChat()) {
            leaveGroupChat();
        }
        closeOtrCursor();
    }

    /*
     * Returns true if the address names a resource other than this client's own.
     */
    private boolean messageTargetedForAnotherClient(String toAddr) {
        // Example: with own resource "phone", "bob@host/laptop" returns true while
        // "bob@host/phone", "bob@host" and an empty address return false.
        if (TextUtils.isEmpty(toAddr)) {
            return false;
        }
        String resource = StringUtils.parseResource(toAddr);
        if (TextUtils.isEmpty(resource)) {
            return false;
        }
        if (resource.equals(mGTalkConnection.getGTalkService().getJidResource())) {
            return false;
        }
        if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
            log("messageTargetedForAnotherClient: true, toAddr=" + toAddr);
        }
        return true;
    }

    /**
     * Watches the off-the-record cursor and turns a changed flag into a status row.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true makes changes this process makes, such as updateOtrForContacts, also
            // reach onChange.
            return true;
        }

        public void onChange(boolean selfChange) {
            // A status row is added only when the requeried value differs from the one before, so
            // unrelated changes add nothing.
            boolean oldOffTheRecord = isOffTheRecord();

            requeryOtrCursor();

            if (oldOffTheRecord != isOffTheRecord()) {
                addOffTheRecordStatusChange();
            }
        }
    }

    /*========================*
     * notifications          *
     *========================*/

    private void notifyChat(final String from, final String nickname,
                            final String toAddress, final String message,
                            final long groupId, final boolean statusbarNotify) {

        // The result of the listener calls is passed as the status bar notifier's last argument;
        // the manager is informed in every case.
        boolean notified = mChatMgr.mChatListenerCallback.call(mChatListeners,
            new RemoteListenerCallback.Callable<IChatListener> () {
                public boolean call(IChatListener listener) {
                    boolean result = true;
                    try {
                        listener.newMessageReceived(from, message);
                    } catch (RemoteException e) {
                        Log.w("GTalkService", "[ChatSession] notifyChat caught " + e
                                + ", removing listener " + listener);
                        // lost the remote listener
                        tryRemoveChatListener(listener);
                        result = false;
                    }
                    return result;
                }
        });
        if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
            log("notifyChat for " + from + ", notified=" + notified
                    + ", # chat session listeners=" + mChatListeners.size());
        }

        // Runs whatever the listener outcome, so manager-level observers always see the message.
        mChatMgr.notifyChat(from, message);
        if (statusbarNotify == true) {
            StatusBarNotifier notifier =
                mGTalkConnection.getSessionContext().getService().getStatusBarNotifier();
            // The status bar shows the nickname, or the abbreviated sender address when the
            // nickname is empty.
            notifier.notifyChat(from,
                                TextUtils.isEmpty(nickname) ? StringUtils.parseAbbrevAddress(from)
                                                            : nickname,
                                message,
                                getProviderId(),
                                getAccountId(),
                                groupId,
                                notified);
        }
    }

    void notifyChatRead(final String from) {
        // When the callback helper returns false the manager is asked to send the read notice
        // instead.
        boolean notified = mChatMgr.mChatListenerCallback.call(mChatListeners,
                new RemoteListenerCallback.Callable<IChatListener> () {
                    public boolean call(IChatListener listener) {
                        boolean result = true;
                        try {
                            listener.chatRead(from);
                        } catch (RemoteException e) {
                            Log.w("GTalkService",
                                    "[ChatSession] notifyChatRead caught " + e
                                    + ", removing listener " + listener);
                            // lost the remote listener
                            tryRemoveChatListener(listener);
                            result = false;
                        }
                        return result;
                    }
        });
        if (!notified) {
            mChatMgr.notifyChatRead(getProviderId(), from);
        }
    }

    void notifyChatClosed(final String from) {
        // When the callback helper returns false the manager is asked to send the close notice
        // instead.
        boolean notified = mChatMgr.mChatListenerCallback.call(mChatListeners,
                new RemoteListenerCallback.Callable<IChatListener> () {
                    public boolean call(IChatListener listener) {
                        boolean result = true;
                        try {
                            listener.chatClosed(from);
                        } catch (RemoteException e) {
                            Log.w("GTalkService",
                                    "[ChatSession] notifyChatClosed caught " + e
                                    + ", removing listener " + listener);
                            // lost the remote listener
                            tryRemoveChatListener(listener);
                            result = false;
                        }
                        return result;
                    }
        });
        if (!notified) {
            mChatMgr.notifyChatClosed(getProviderId(), from);
        }
    }

    private void tryRemoveChatListener(IChatListener listener) {
        // Removes by equals under the list's lock; any exception during removal is logged and
        // swallowed.
        try {
            synchronized (mChatListeners) {
                mChatListeners.remove(listener);
            }
        } catch (Exception ex) {
            Log.e("GTalkService", "tryRemoveChatListener " + listener + " caught " + ex);
        }
    }

    private void notifyConversionToGroupChat(final String oldJid, final String room,
            final long groupId) {
        // The callable always returns true; failures are handled inside
        // notifyConvertedToGroupChat.
        mChatMgr.mChatListenerCallback.call(mChatListeners,
                new RemoteListenerCallback.Callable<IChatListener>() {
                    public boolean call(IChatListener listener) {
                        notifyConvertedToGroupChat(listener, oldJid, room, groupId);
                        return true;
                    }
                });
    }

    private void notifyConvertedToGroupChat(IChatListener listener,
            String oldJid, String room, long groupId) {
        try {
            // A listener that throws RemoteException is removed under the list's lock.
            listener.convertedToGroupChat(oldJid, room, groupId);
        } catch (RemoteException e) {
            Log.w("GTalkService", "[ChatSession] notifyConvertedToGroupChat caught " + e
                + ", removing listener " + listener);
            synchronized(mChatListeners) {
                mChatListeners.remove(listener);
            }
        }
    }

    private void notifyParticipantPresence(final String roomName,
            final String participantName, final boolean join) {
        // The callable always returns true, with join deciding which listener method is called.
        mChatMgr.mChatListenerCallback.call(mChatListeners,
                new RemoteListenerCallback.Callable<IChatListener>() {
                    public boolean call(IChatListener listener) {
                        notifyParticipantPresence(listener,
                                                  roomName,
                                                  participantName,
                                                  join);
                        return true;
                    }
                });
    }

    private void notifyParticipantPresence(IChatListener listener,
            String roomName, String participantName, boolean join) {
        try {
            // join true calls participantJoined, false calls participantLeft; a RemoteException
            // drops the listener.
            if (join) {
                listener.participantJoined(roomName, participantName);
            } else {
                listener.participantLeft(roomName, participantName);
            }
        } catch (RemoteException e) {
            Log.w("GTalkService", "[ChatSession] notifyParticipantPresence caught " + e
                + ", removing listener " + listener);
            synchronized(mChatListeners) {
                mChatListeners.remove(listener);
            }
        }
    }

    /**
     * Log with the chat session tag. Use this only for debugging messages, not
     * for error logs, which should direct to Log directly.
     */
    private void log(String msg) {
        // Every line is written at debug level with a fixed session prefix.
        Log.d("GTalkService", "[ChatSession] " + msg);
    }

    private void logEmptyCursor(String function) {
        // Logged at error level with the calling method's label passed in.
        Log.e("GTalkService", "[ChatSession] " + function + ": empty cursor, possibly low memory");
    }
}
