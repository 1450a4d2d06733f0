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
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class GoogleHttpClient {
    private final CloseableHttpClient mClient;

    /** The third argument is not used by this stand-in. */
    public GoogleHttpClient(Context context, String userAgent, boolean unused) {
        // Plain HTTP only: the host's own older org.apache.http.conn.ssl classes hide
        // HttpClient's, so its default SSL socket factory fails to load under Robolectric.
        mClient = HttpClients.custom().setUserAgent(userAgent)
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create().register("http",
                                PlainConnectionSocketFactory.getSocketFactory()).build()))
                .build();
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
