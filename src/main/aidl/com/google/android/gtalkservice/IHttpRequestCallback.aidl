package com.google.android.gtalkservice;

/**
 * A client's callback for IGTalkConnection.sendHttpRequest.
 */
interface IHttpRequestCallback {
    void requestComplete(in byte[] data);
}
