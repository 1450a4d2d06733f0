package com.google.android.gtalkservice;

import com.google.android.gtalkservice.GroupChatInvitation;

/**
 * A client's callback for group chat invitations.
 */
interface IGroupChatInvitationListener {
    /** @return true when the client accepted the invitation */
    boolean onInvitationReceived(in GroupChatInvitation invitation);
}
