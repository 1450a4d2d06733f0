package org.jivesoftware.smack;

/**
 * Where a connection goes and how. Compression may be requested before login; the stream itself
 * stays uncompressed (the zlib stream of the extensions package needs a native library), and the
 * server is asked through the LoginRequest's compress field.
 */
public class ConnectionConfiguration {

    private final String host;
    private final int port;
    private final String serviceName;
    private boolean compressionEnabled = false;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }
}
