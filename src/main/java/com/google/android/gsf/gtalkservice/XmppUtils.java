/*
 * Builds and sends multi-user-chat invitation and decline messages over a GTalkConnection using
 * Smack packet types, and tests whether a user name is in the group-chat domain. Both senders wrap
 * a MUCUser extension in a Message addressed to the room JID, not to the person concerned. An
 * IllegalStateException from sendPacket is logged and swallowed, so callers get no sign that a
 * send failed.
 */
package com.google.android.gsf.gtalkservice;

import android.util.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.MUCUser;

public class XmppUtils {
    static void sendGroupChatInvitationTo(GTalkConnection conn, String groupJid, String to,
            String reason) {
        if (LogTag.sDebug) {
            Log.d("GTalkService", "sendGroupChatInvitationTo: room=" + groupJid
                    + ", invitee=" + to);
        }
        Message msg = new Message();
        // The room is the recipient; the invitee's address travels inside the Invite element set
        // below.
        msg.setTo(groupJid);
        MUCUser mucUser = new MUCUser();
        MUCUser.Invite inv = new MUCUser.Invite();
        inv.setTo(to);
        inv.setReason(reason);
        mucUser.setInvite(inv);
        msg.addExtension(mucUser);
        // Sending on a connection in the wrong state throws IllegalStateException, which is caught
        // here so the caller keeps running.
        try {
            conn.sendPacket(msg);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "sendGroupChatInvitationTo caught " + e);
        }
    }

    static void declineGroupChatInvitation(GTalkConnection conn, String groupJid, String accountJid, String userName,
            String reason) {
        if (LogTag.sDebug) {
            Log.d("GTalkService", "declineGroupInvitation: from="
                    + accountJid + ", to=" + userName + ", room=" + groupJid + ", reason=" + reason);
        }
        Message msg = new Message();
        msg.setTo(groupJid);
        MUCUser mucUser = new MUCUser();
        MUCUser.Decline decline = new MUCUser.Decline();
        // The decline names both the declining account and the user it answers, so the room can
        // route it back to that user.
        decline.setFrom(accountJid);
        decline.setTo(userName);
        decline.setReason(reason);
        mucUser.setDecline(decline);
        msg.addExtension(mucUser);
        try {
            conn.sendPacket(msg);
        } catch (IllegalStateException e) {
            Log.w("GTalkService", "sendGroupChatInvitationTo caught " + e);
        }
    }
    
    static boolean isGroupChat(String userName) {
        // This is a case-sensitive substring test, so any name containing the domain text matches.
        // A null userName throws NullPointerException.
        return (userName.indexOf("@groupchat.google.com") >= 0);
    }
}
