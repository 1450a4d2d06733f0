package com.google.android.gtalkservice;

import com.google.android.gtalkservice.ConnectionState;

/**
 * A client's callback for the connection state of an IM session.
 */
interface IConnectionStateListener {
    void connectionStateChanged(in ConnectionState state, int error);
}
