package com.google.android.gtalkservice;

/**
 * A client's callback for the chats of an IM session or of one chat session.
 */
interface IChatListener {
    void newMessageReceived(String from, String body);
    void chatRead(String from);
    void chatClosed(String from);
    void convertedToGroupChat(String oldJid, String groupChatRoom, long groupId);
    void participantJoined(String groupChatRoom, String nickname);
    void participantLeft(String groupChatRoom, String nickname);
}
