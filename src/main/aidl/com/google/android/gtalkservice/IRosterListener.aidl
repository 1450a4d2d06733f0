package com.google.android.gtalkservice;

/**
 * A client's callback for changes of the roster and the presences in it.
 */
interface IRosterListener {
    void rosterChanged();
    void presenceChanged(String contact);
    void selfPresenceChanged();
}
