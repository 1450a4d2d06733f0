package com.google.android.gtalkservice;

import org.jivesoftware.smack.XMPPConnection;

/**
 * A login that can be performed at a later time.
 *
 */
public interface DelayedLogin {

    void setupConnectionListeners(XMPPConnection connection);

    public void login();
}
