package com.google.android.gtalkservice;

interface IChatListener {
    void newMessageReceived(String from, String body, boolean notify);
    void newMessageSent(String body);
    void chatRead(String from);
    void chatClosed(String from);
    void callEnded();
    void missedCall();
    boolean useLightweightNotify();
    void convertedToGroupChat(String oldJid, String groupChatRoom, long groupId);
    void willConvertToGroupChat(String oldJid, String groupChatRoom, long groupId);
    void participantJoined(String groupChatRoom, String nickname);
    void participantLeft(String groupChatRoom, String nickname);
}
