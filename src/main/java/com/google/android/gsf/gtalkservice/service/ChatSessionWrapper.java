/*
 * Exposes a local ChatSession to other processes as an IChatSession Binder stub, passing each
 * remote call straight to the wrapped session with the same arguments and returning its result.
 * The only conversion is in getParticipants, which turns the session's participant list into an
 * array for the remote interface.
 */
package com.google.android.gsf.gtalkservice.service;

import com.google.android.gsf.gtalkservice.ChatSession;
import com.google.android.gtalkservice.IChatListener;
import com.google.android.gtalkservice.IChatSession;

import java.util.List;

public class ChatSessionWrapper extends IChatSession.Stub {
    
    /**
     * Assigned once in the constructor and never checked for null, so a null session makes every
     * call below throw NullPointerException.
     */
    private ChatSession mChatSession;
    
    public ChatSessionWrapper(ChatSession session) {
        mChatSession = session;
    }
    
    public boolean isGroupChat() {
        return mChatSession.isGroupChat();
    }

    public void markAsRead() {
        mChatSession.markAsRead();
    }

    public String[] getParticipants() {
        // Passing an array of exactly the list's size lets toArray fill and return that same
        // array; an empty list yields a zero-length array.
        List<String> participants = mChatSession.getParticipants();
        String[] retVal = new String[participants.size()];
        return participants.toArray(retVal);
    }

    public void inviteContact(String contact) {
        mChatSession.inviteContact(contact);
    }

    public void leave() {
        mChatSession.leave();
    }

    public void sendChatMessage(String message){
        mChatSession.sendChatMessage(message);
    }

    public void saveUnsentComposedMessage(String message){
        mChatSession.saveUnsentComposedMessage(message);
    }
    
    public String getUnsentComposedMessage() {
        return mChatSession.getUnsentComposedMessage();
    }

    public void addRemoteChatListener(IChatListener listener){
        mChatSession.addRemoteChatListener(listener);
    }

    public void removeRemoteChatListener(IChatListener listener){
        mChatSession.removeRemoteChatListener(listener);
    }

    public boolean isOffTheRecord() {
        return mChatSession.isOffTheRecord();
    }
}
