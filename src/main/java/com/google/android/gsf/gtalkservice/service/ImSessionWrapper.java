/*
 * Exposes a local ImSession to other processes as an IImSession Binder stub, with nearly every
 * method passing its arguments straight to the wrapped session. Login and logout clear the Binder
 * calling identity before reaching the session and restore it afterwards, so that work runs as
 * this process rather than as the remote caller. setPresence maps to setAndSendPresence,
 * goOffRecordWithContacts narrows the raw list to an ArrayList of strings, and
 * pruneOldChatSessions turns the caller's ages into absolute cutoff times before delegating.
 * getSessionImpl gives in-process code the underlying session directly.
 */
package com.google.android.gsf.gtalkservice.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.util.Log;

import com.google.android.gsf.gtalkservice.ImSession;
import com.google.android.gtalkservice.ConnectionState;
import com.google.android.gtalkservice.IChatListener;
import com.google.android.gtalkservice.IChatSession;
import com.google.android.gtalkservice.IConnectionStateListener;
import com.google.android.gtalkservice.IGroupChatInvitationListener;
import com.google.android.gtalkservice.IImSession;
import com.google.android.gtalkservice.IRosterListener;
import com.google.android.gtalkservice.Presence;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote interface stub implementation that wraps a local ImSession.
 */
public class ImSessionWrapper extends IImSession.Stub {

    /**
     * Package-visible and null until the constructor runs; every forwarding method dereferences it
     * without a check.
     */
    ImSession mSession = null;

    public ImSessionWrapper(ImSession session) {
        mSession = session;
    }
    
    /**
     * Returns the unwrapped session so code in this process can call it without going through the
     * Binder interface.
     */
    public ImSession getSessionImpl() {
        return mSession;
    }

    public long getServiceProviderId() {
        return mSession.getServiceProviderId();
    }

    public long getAccountId() {
        return mSession.getAccountId();
    }

    public String getUsername() {
        return mSession.getUsername();
    }

    /**
     * A NullPointerException thrown by the session's login is logged and swallowed, so the remote
     * caller sees a normal return, and the caller's identity is restored after the catch.
     */
    public void login(String username, String password, boolean autoRetry) {
        
        // Act with this process's identity rather than the caller's.
        long origId = Binder.clearCallingIdentity();
        try {
            mSession.login(username, password, autoRetry);
        } catch (NullPointerException ex) {
            Log.e("GTalkService", "[ImSessionWrapper] login: caught ", ex);
        }
        // Restoring puts the remote caller's identity back on this Binder thread, so later checks
        // in the same transaction see the caller again instead of this process.
        Binder.restoreCallingIdentity(origId);
    }

    public void logout() {
        
        // Act with this process's identity rather than the caller's.
        long origId = Binder.clearCallingIdentity();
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

    /**
     * The remote setter maps to setAndSendPresence, not a plain store on the session.
     */
    public void setPresence(Presence presence) {
        mSession.setAndSendPresence(presence);
    }

    public Presence getPresence() {
        return mSession.getPresence();
    }

    public void uploadAvatar(Bitmap bitmap) {
        mSession.uploadAvatar(bitmap);
    }

    public void uploadAvatarFromDb() {
        mSession.uploadAvatarFromDb();
    }

    public void addContact(String contact, String name, String[] groups) {
        mSession.addContact(contact, name, groups);
    }
    
    public void editContact(String contact, String name, String[] groups) {
        mSession.editContact(contact, name, groups);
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

    public void approveSubscriptionRequest(String from, String nickName, String[] groupList) {
        mSession.approveSubscriptionRequest(from, nickName, groupList);
    }

    public void declineSubscriptionRequest(String from) {
        mSession.declineSubscriptionRequest(from);
    }

    public IChatSession createChatSession(String contact)  {
        return mSession.createChatSession(contact);
    }

    public IChatSession getChatSession(String contact) {
        return mSession.getChatSession(contact);
    }
       
    public void createGroupChatSession(String roomAddress, String[] contacts) {
        mSession.createGroupChatSession(roomAddress, contacts);
    }
       
    public void joinGroupChatSession(String roomAddress, String nickName, String password) {
        mSession.joinGroupChatSession(roomAddress, nickName, password);
    }
    
    public void declineGroupChatInvitation(String room, String inviter) {
        mSession.declineGroupChatInvitation(room, inviter);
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
    
    /**
     * The raw List is cast to ArrayList<String>, so the caller must pass an ArrayList of strings;
     * any other List implementation throws ClassCastException here.
     */
    public void goOffRecordWithContacts(List contacts, boolean isOffRecord) {
        mSession.goOffRecordWithContact((ArrayList<String>)contacts, isOffRecord);
    }
    
    public void goOffRecordInRoom(String room, boolean isOffRecord) {
        mSession.goOffRecordInRoom(room, isOffRecord);
    }
    
    public boolean isOffRecordWithContact(String contact) {
       return mSession.isOffRecordWithContact(contact);
    }
    
    public void closeAllChatSessions() {
        mSession.closeAllChatSessions();
    }

    /**
     * Both arguments are ages in milliseconds counted back from the current time.
     */
    public void pruneOldChatSessions(final long sessionAge,
                                     final long sessionAgeForChatsOnOtherClient) {
        // The session takes the oldest time each kind of chat may keep, not ages.
        long now = System.currentTimeMillis();
        // The middle cutoff uses the larger of the two ages and so reaches further back; for
        // example, with now = 10000, sessionAge = 1000 and sessionAgeForChatsOnOtherClient = 5000,
        // the session receives 9000, 5000 and 5000.
        mSession.pruneOldChatSessions(now - sessionAge,
                now - Math.max(sessionAge, sessionAgeForChatsOnOtherClient),
                now - sessionAgeForChatsOnOtherClient);
    }    
}
