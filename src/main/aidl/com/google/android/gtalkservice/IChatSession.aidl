package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IChatListener;

/**
 * A one-to-one or group chat of an IM session.
 */
interface IChatSession {
    boolean isGroupChat();
    void markAsRead();
    String[] getParticipants();
    void inviteContact(String contact);
    void leave();
    void sendChatMessage(String message);
    void saveUnsentComposedMessage(String message);
    String getUnsentComposedMessage();
    void addRemoteChatListener(IChatListener listener);
    void removeRemoteChatListener(IChatListener listener);
    boolean isOffTheRecord();
}
