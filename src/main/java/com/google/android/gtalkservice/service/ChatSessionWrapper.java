/*
 * Exposes a chat session to remote callers through the IChatSession binder stub by forwarding each
 * call to one held ChatSession and returning its result unchanged. The only conversion is in
 * getParticipants, which turns the session's list into an array for the binder interface.
 * Service-side code can still reach the in-process session through getChatSessionImpl.
 */
package com.google.android.gtalkservice.service;

import com.google.android.gtalkservice.ChatSession;
import com.google.android.gtalkservice.IChatListener;
import com.google.android.gtalkservice.IChatSession;

import java.util.List;

/**
 * Wrapper class of {@link IChatSession} that delegates all public methods
 * to the internal {@link ChatSession} object.
 */
public class ChatSessionWrapper extends IChatSession.Stub {
    /**
     * Set once in the constructor and never replaced; no method checks it for null, so a null
     * session makes every forwarded call throw.
     */
    private ChatSession mChatSession;

    public ChatSessionWrapper(ChatSession chatSession) {
        mChatSession = chatSession;
    }

    public ChatSession getChatSessionImpl() {
        return mChatSession;
    }

    public boolean isGroupChat() {
        return mChatSession.isGroupChat();
    }

    public void markAsRead() {
        mChatSession.markAsRead();
    }

    public String[] getParticipants() {
        List<String> participants = mChatSession.getParticipants();
        // Presizing lets toArray fill this array instead of allocating another; an empty
        // participant list yields a zero-length array, never null.
        String[] retVal = new String[participants.size()];
        retVal = participants.toArray(retVal);
        return retVal;
    }

    public void inviteContact(String to) {
        mChatSession.inviteContact(to);
    }

    public void leave() {
        mChatSession.leave();
    }

    public void sendChatMessage(String message) {
        mChatSession.sendChatMessage(message);
    }

    public void saveUnsentComposedMessage(String unsentMessage) {
        mChatSession.saveUnsentComposedMessage(unsentMessage);
    }

    public String getUnsentComposedMessage() {
        return mChatSession.getUnsentComposedMessage();
    }

    public void addRemoteChatListener(IChatListener listener) {
        mChatSession.addRemoteChatListener(listener);
    }

    public void removeRemoteChatListener(IChatListener listener) {
        mChatSession.removeRemoteChatListener(listener);
    }

    public boolean isOffTheRecord() {
        return mChatSession.isOffTheRecord();
    }

}
