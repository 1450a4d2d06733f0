/*
 * Builds small XMPP packets and sends them over a GTalkConnection. The packets are a presence
 * probe to a contact, and group-chat invitations or declines carried as a MUCUser extension on a
 * message addressed to the room. It also tells group-chat contacts from normal ones by a username
 * prefix. The methods share no state: each builds a new packet and hands it to conn.sendPacket.
 */
package com.google.android.gtalkservice;

import android.util.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCUser;

public class XmppUtils {
	private static final String GROUP_CHAT_PREFIX = "private-chat-";
	
	static void sendPresenceProbe(GTalkConnection conn, String to) {		
	    if (Log.isLoggable("GTalkService", Log.DEBUG)) {
	    	Log.d("GTalkService", "send presence probe to " + to);
	    }

	    // A PROBE presence asks for the target's current presence rather than announcing our own.
	    Presence probe = new Presence(Presence.Type.PROBE);
	    probe.setTo(to);
	    conn.sendPacket(probe, false);
	}
	
    //
    // group chat related
    //

    static void sendGroupChatInvitationTo(GTalkConnection conn, String roomJid, String to,
            String text) {
    	if (LogTag.sDebug) {
    		Log.d("GTalkService", "sendGroupChatInvitationTo: room=" + roomJid + ", invitee=" + to);
    	}
        // The message goes to the room JID; the invitee is named only inside the MUCUser invite.
        Message msg = new Message();
        msg.setTo(roomJid);
        MUCUser.Invite invite = new MUCUser.Invite();
        invite.setTo(to);
        invite.setReason(text);
        MUCUser mucUser = new MUCUser();
        mucUser.setInvite(invite);
        msg.addExtension(mucUser);
        
        // An IllegalStateException from the send is only logged as a warning, so the caller gets
        // no sign that the invitation was not sent.
        try {
        	conn.sendPacket(msg);
        } catch (IllegalStateException e) {
        	Log.w("GTalkService", "sendGroupChatInvitationTo caught " + e);
        }
    }

    static void declineGroupChatInvitation(GTalkConnection conn, String roomJid, String me,
    		String to, String text) {
    	if (LogTag.sDebug) {
    		Log.d("GTalkService", "declineGroupInvitation: from=" + me + ", to=" + to
    				+ ", room=" + roomJid + ", reason=" + text);
    	}
        Message msg = new Message();
        msg.setTo(roomJid);
        MUCUser.Decline decline = new MUCUser.Decline();
        // The decline carries our JID as sender and the inviter as recipient, wrapped in a message
        // to the room.
        decline.setFrom(me);
        decline.setTo(to);
        decline.setReason(text);
        MUCUser mucUser = new MUCUser();
        mucUser.setDecline(decline);
        msg.addExtension(mucUser);
        
        // A send failure is logged and swallowed, as in sendGroupChatInvitationTo.
        try {
        	conn.sendPacket(msg);
        } catch (IllegalStateException e) {
        	Log.w("GTalkService", "sendGroupChatInvitationTo caught " + e);
        }
    }

    /**
     * Checks if a contact username contains an indication that it's a group chat.
     *
     * @param username the username of a contact to check
     * @return true if the contact is a group chat, false if it's a normal contact.
     */
    static boolean isGroupChat(String username) {
        // The match is case-sensitive and only at the start of the name; a null username throws
        // NullPointerException.
        return username.startsWith(GROUP_CHAT_PREFIX);
    }
}
