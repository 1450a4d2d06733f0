/*
 * Stand-in (part of the device stand-in) for the host's SSLCertificateSocketFactory.getDefault,
 * whose sockets fail under Robolectric (the host casts them to a socket class of its own
 * conscrypt). This Robolectric shadow hands out sockets from an SSLContext that trusts the
 * certificate given to trust(), the chat server stand-in's (ChatServer.certificate()); the
 * handshake timeout and session cache are not used.
 */
package stubs;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    private static SSLSocketFactory sFactory;

    /** Makes the factories that getDefault returns trust this certificate alone. */
    public static synchronized void trust(X509Certificate certificate)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("server", certificate);
        TrustManagerFactory trustManagers =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        sFactory = context.getSocketFactory();
    }

    @Implementation
    protected static synchronized SocketFactory getDefault(int handshakeTimeoutMillis) {
        return sFactory;
    }

    @Implementation
    protected static synchronized SSLSocketFactory getDefault(int handshakeTimeoutMillis,
            SSLSessionCache cache) {
        return sFactory;
    }
}
