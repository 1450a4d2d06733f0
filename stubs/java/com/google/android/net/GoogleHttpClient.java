/*
 * Stand-in for the platform's com.google.android.net.GoogleHttpClient, which the SDK 35 host
 * lacks: an HTTP client sending requests with the given user agent, handing on to Apache
 * HttpClient 4.5.
 */
package com.google.android.net;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class GoogleHttpClient {
    private final CloseableHttpClient mClient;

    /** The third argument is not used by this stand-in. */
    public GoogleHttpClient(Context context, String userAgent, boolean unused) {
        mClient = HttpClients.custom().setUserAgent(userAgent).build();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // Nothing left to release.
        }
    }
}
