package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IGTalkConnection;

/**
 * A client's callback for IGTalkService.asyncCreateGTalkConnection.
 */
interface IGTalkConnectionListener {
    void onConnectionCreated(IGTalkConnection connection);
    void onConnectionCreationFailed(String username);
}
