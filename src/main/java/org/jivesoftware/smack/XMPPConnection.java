package org.jivesoftware.smack;

import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gtalkservice.GTalkHeartbeatAlarm;
import com.google.android.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.android.gtalkservice.proto.ProtoBufStreamConfiguration;
import com.google.android.gtalkservice.proto.ProtoBufStreamSerializerImpl;
import com.google.android.gtalkservice.rmq.Rmq2Manager;
import com.google.android.gtalkservice.rmq.RmqManager;
import com.google.android.gtalkservice.usagegauge.UsageGauge;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import javax.net.SocketFactory;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.HeartbeatAck;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatPing;
import org.jivesoftware.smack.packet.HeartbeatStat;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * A connection to the server over the protobuf stream: every stanza is one frame of a tag byte,
 * a varint length and the protobuf (ProtoBufStreamSerializerImpl and ProtoBufStreamParserImpl
 * with MobileProtoBufStreamConfiguration), with no preamble. There is no XML stream mode; the
 * useProtoBuf argument of the constructor does not change the stream.
 *
 * <p>Threads. connect() starts three per connection:
 * <ul>
 * <li>the writer serializes and writes the queued packets in order. sendPacket only queues, so
 * it never blocks its caller;</li>
 * <li>the reader turns each frame into a packet, does the bookkeeping (activity time, heartbeat
 * alarm, usage gauge, RMQ managers, the HeartbeatAck to a server ping), fills the packet
 * collectors and hands the packet to the listener thread;</li>
 * <li>the listener thread calls the packet listeners, one packet at a time in arrival order,
 * with the wake lock held from reception until they return.</li>
 * </ul>
 * No listener runs on the reader, so a listener that blocks (on a database, a binder call or a
 * lock of GTalkConnection) cannot hold back the reply that login() or another collector waits
 * for. ConnectionListener calls come from the reader or writer that met the end of the stream,
 * or from the thread that calls close or resetConnection. close() and resetConnection() close
 * the socket and return without waiting for the threads, so they may be called with any lock
 * held.
 */
public class XMPPConnection {

    private static final String LOG_TAG = "Smack";

    private final ConnectionConfiguration configuration;
    private final SocketFactory socketFactory;
    private Socket socket;
    PacketWriter packetWriter;
    private PacketReader packetReader;
    private ExecutorService listenerExecutor;
    private volatile boolean connected = false;

    private String user;
    private HeartbeatConfig heartbeatConfig;
    private volatile int localConnectionId;
    private PowerManager.WakeLock wakeLock;
    private volatile long lastActivityFromServer;
    private volatile long lastActivityToServer;
    private volatile RmqManager rmqManager;
    private volatile Rmq2Manager rmq2Manager;
    private volatile GTalkHeartbeatAlarm heartbeatAlarm;

    private final List<ConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<ConnectionListener>();
    private final List<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();
    private final List<ListenerWrapper> listeners = new CopyOnWriteArrayList<ListenerWrapper>();

    /**
     * @param serviceName the domain of the account
     * @param useProtoBuf ignored: the connection always speaks the protobuf stream
     * @param factory makes the socket, e.g. an SSL one
     */
    public XMPPConnection(String host, int port, String serviceName, boolean useProtoBuf,
            SocketFactory factory) {
        configuration = new ConnectionConfiguration(host, port, serviceName);
        socketFactory = factory;
    }

    /**
     * Opens the socket with the factory, then starts the reader and writer. Network failures are
     * wrapped: getWrappedThrowable() is the UnknownHostException or IOException.
     */
    public void connect() throws XMPPException {
        String host = configuration.getHost();
        int port = configuration.getPort();
        try {
            socket = socketFactory.createSocket(host, port);
            ProtoBufStreamConfiguration streamConfig = new MobileProtoBufStreamConfiguration();
            packetWriter = new PacketWriter(this, socket.getOutputStream(),
                    new ProtoBufStreamSerializerImpl(streamConfig));
            packetReader = new PacketReader(this, socket.getInputStream(), streamConfig);
        } catch (IOException e) {
            closeSocket();
            throw new XMPPException("Could not connect to " + host + ":" + port, e);
        }
        listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Smack Listener Processor");
                thread.setDaemon(true);
                return thread;
            }
        });
        lastActivityFromServer = lastActivityToServer = SystemClock.elapsedRealtime();
        connected = true;
        packetWriter.startup();
        packetReader.startup();
    }

    /**
     * Logs in with a LoginRequest (see ProtoBufAuthentication) and waits for the server's answer.
     * Afterwards getUser() is the JID the server gave and getHeartbeatConfig() its heartbeat
     * settings.
     *
     * @param sendPresence whether to send an available presence after the login
     * @throws XMPPException if the server refuses the login (with its error, or 401), answers
     *     with another packet, or does not answer in time
     */
    public void login(String username, String password, String resource, String deviceId,
            boolean useRmq, long lastRmqId, boolean useRmq2, List<String> rmq2S2dIds,
            boolean sendPresence, int compress, boolean adaptiveHeartbeat,
            HeartbeatStat heartbeatStat, Map<String, String> loginSettings) throws XMPPException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }
        ProtoBufAuthentication auth = new ProtoBufAuthentication(this, deviceId, useRmq,
                lastRmqId, useRmq2, rmq2S2dIds, compress, adaptiveHeartbeat, heartbeatStat,
                loginSettings);
        user = auth.authenticate(username, password, resource);
        heartbeatConfig = auth.getHeartbeatConfig();
        if (sendPresence) {
            sendPacket(new Presence(Presence.Type.AVAILABLE));
        }
    }

    /**
     * Queues a packet for the writer.
     *
     * @throws IllegalStateException if the connection is not open
     */
    public void sendPacket(Packet packet) {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }
        packetWriter.sendPacket(packet);
    }

    /**
     * Sends a HeartbeatPing unless the client sent something in the last minIdleMs ms; with 0 it
     * always sends. Does nothing on a closed connection.
     */
    public void maybeSendHeartbeat(int minIdleMs) {
        if (isConnected()
                && SystemClock.elapsedRealtime() - lastActivityToServer >= minIdleMs) {
            packetWriter.sendPacket(new HeartbeatPing());
        }
    }

    /**
     * Adds a listener for the packets that the filter accepts (all packets for a null filter).
     * The same listener may be added several times with different filters; it is then called
     * once per matching registration.
     */
    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        listeners.add(new ListenerWrapper(listener, filter));
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    /**
     * Closes the connection. Packets still queued for writing are dropped.
     *
     * @param notifyListeners whether to tell the connection listeners (connectionClosed)
     */
    public void close(boolean notifyListeners) {
        if (shutdown() && notifyListeners) {
            for (ConnectionListener listener : connectionListeners) {
                listener.connectionClosed(localConnectionId);
            }
        }
    }

    /**
     * Closes the connection and reports the given error to the connection listeners, once: a
     * call on a connection that is already closed does nothing. The reader and writer call it
     * when the stream fails.
     */
    public void resetConnection(Exception e) {
        if (shutdown()) {
            Log.w(LOG_TAG, "connection " + localConnectionId + " closed on error", e);
            for (ConnectionListener listener : connectionListeners) {
                listener.connectionClosedOnError(localConnectionId, e);
            }
        }
    }

    /**
     * Stops the threads and closes the socket, without waiting. Returns true if this call closed
     * the connection, false if it was not open.
     */
    private boolean shutdown() {
        synchronized (this) {
            if (!connected) {
                return false;
            }
            connected = false;
        }
        packetWriter.shutdown();
        packetReader.shutdown();
        listenerExecutor.shutdown();
        closeSocket();
        return true;
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                if (Config.CLOSE_READ_WRITE_STREAMS_BEFORE_CLOSE_SOCKET) {
                    socket.getInputStream().close();
                    socket.getOutputStream().close();
                }
                socket.close();
            } catch (IOException e) {
                // the connection is gone either way
            }
        }
    }

    /**
     * Called by the reader for each inbound packet: the bookkeeping, the collectors, then the
     * listeners on the listener thread.
     */
    void processPacket(Packet packet, long nbytes) {
        acquireWakeLock();
        boolean handedOver = false;
        try {
            updateUsageGauge(packet, nbytes, true);
            Rmq2Manager rmq2 = rmq2Manager;
            if (rmq2 != null) {
                rmq2.processS2dMessage(packet);
            }
            RmqManager rmq = rmqManager;
            if (rmq != null) {
                rmq.processS2dMessage(packet);
            }
            if (packet instanceof HeartbeatPing) {
                packetWriter.sendPacket(new HeartbeatAck());
            }
            for (PacketCollector collector : collectors) {
                collector.processPacket(packet);
            }
            listenerExecutor.execute(new ListenerNotification(packet));
            handedOver = true;
        } catch (RejectedExecutionException e) {
            // closed meanwhile: the packet goes to no listener
        } finally {
            if (!handedOver) {
                releaseWakeLock();
            }
        }
    }

    /**
     * Called by the reader for every inbound frame.
     */
    void frameReceived() {
        lastActivityFromServer = SystemClock.elapsedRealtime();
        GTalkHeartbeatAlarm alarm = heartbeatAlarm;
        if (alarm != null) {
            alarm.markPacketReception();
        }
    }

    /**
     * Called by the writer after each packet written.
     */
    void packetSent(Packet packet, long nbytes) {
        lastActivityToServer = SystemClock.elapsedRealtime();
        GTalkHeartbeatAlarm alarm = heartbeatAlarm;
        if (alarm != null) {
            alarm.markPacketTransmission();
        }
        updateUsageGauge(packet, nbytes, false);
    }

    private static void updateUsageGauge(Packet packet, long nbytes, boolean received) {
        if (packet instanceof HeartbeatPing || packet instanceof HeartbeatAck) {
            UsageGauge.updateHeartbeat(nbytes, received);
        } else {
            UsageGauge.update(packet, nbytes, received);
        }
    }

    private void acquireWakeLock() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null) {
            lock.acquire();
        }
    }

    private void releaseWakeLock() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null) {
            lock.release();
        }
    }

    /**
     * Returns true from connect() until the connection closes, also before login.
     */
    public boolean isConnected() {
        return connected;
    }

    public boolean isSecureConnection() {
        return false;
    }

    /**
     * Returns the full JID the server gave at login, or null before.
     */
    public String getUser() {
        return user;
    }

    public String getServiceName() {
        return configuration.getServiceName();
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    /**
     * Returns the heartbeat settings of the LoginResponse, or null if it had none.
     */
    public HeartbeatConfig getHeartbeatConfig() {
        return heartbeatConfig;
    }

    /**
     * Returns null: RosterManager keeps the roster, not the connection.
     */
    public Roster getRoster() {
        return null;
    }

    /**
     * Returns the server's IP address, or "" when there is no socket.
     */
    public String getHostIpAddress() {
        Socket s = socket;
        InetAddress address = (s == null) ? null : s.getInetAddress();
        return (address == null) ? "" : address.getHostAddress();
    }

    public int getLocalConnectionId() {
        return localConnectionId;
    }

    /**
     * Sets the id given to ConnectionListener calls.
     */
    public void setLocalConnectionId(int id) {
        localConnectionId = id;
    }

    /**
     * Sets the reference-counted wake lock held while inbound packets are handled.
     */
    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    /**
     * Returns when the last frame came from the server, on the elapsedRealtime clock.
     */
    public long getLastActivityFromServerTime() {
        return lastActivityFromServer;
    }

    /**
     * Returns when the last packet went to the server, on the elapsedRealtime clock.
     */
    public long getLastActivityToServerTime() {
        return lastActivityToServer;
    }

    public void setRmqManager(RmqManager rmqManager) {
        this.rmqManager = rmqManager;
    }

    /**
     * Sets the RMQ2 manager; while one is set, it serializes the outbound packets.
     */
    public void setRmq2Manager(Rmq2Manager rmq2Manager) {
        this.rmq2Manager = rmq2Manager;
    }

    Rmq2Manager getRmq2Manager() {
        return rmq2Manager;
    }

    public void setHeartbeatAlarm(GTalkHeartbeatAlarm heartbeatAlarm) {
        this.heartbeatAlarm = heartbeatAlarm;
    }

    public void dump(PrintWriter out) {
        long now = SystemClock.elapsedRealtime();
        out.println("XMPPConnection " + localConnectionId + ": " + configuration.getHost() + ":"
                + configuration.getPort() + " (" + getHostIpAddress() + "), connected="
                + connected + ", user=" + user + ", compression="
                + configuration.isCompressionEnabled());
        out.println("  last from server " + (now - lastActivityFromServer)
                + " ms ago, last to server " + (now - lastActivityToServer) + " ms ago");
        out.println("  queued for writing: "
                + (packetWriter == null ? 0 : packetWriter.getQueueSize()) + ", listeners: "
                + listeners.size() + ", collectors: " + collectors.size());
    }

    /**
     * A listener with the filter it was added with.
     */
    private static class ListenerWrapper {
        private final PacketListener listener;
        private final PacketFilter filter;

        ListenerWrapper(PacketListener listener, PacketFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }

        void notifyListener(Packet packet) {
            if (filter == null || filter.accept(packet)) {
                listener.processPacket(packet);
            }
        }
    }

    /**
     * Runs the listeners for one packet on the listener thread, then releases the wake lock
     * taken at reception. A failing listener does not keep the others from the packet.
     */
    private class ListenerNotification implements Runnable {
        private final Packet packet;

        ListenerNotification(Packet packet) {
            this.packet = packet;
        }

        public void run() {
            try {
                for (ListenerWrapper wrapper : listeners) {
                    try {
                        wrapper.notifyListener(packet);
                    } catch (RuntimeException e) {
                        Log.e(LOG_TAG, "listener failed on " + packet.getClass().getName(), e);
                    }
                }
            } finally {
                releaseWakeLock();
            }
        }
    }
}
