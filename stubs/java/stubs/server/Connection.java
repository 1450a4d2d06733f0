/*
 * Stand-in (not part of the product): one client connection to the chat server stand-in,
 * ChatServer. It reads and writes the framed protobuf stream (a tag byte, a varint length, the
 * message), signs the client in, answers heartbeats, and keeps the stream ids and the reliable
 * delivery state of the connection: RMQ (rmq ids, stanza-ack, last-stanza after login) and RMQ2
 * (persistent ids, stream ids, stream-ack, selective-ack after login). The framing is written
 * here because the project's stream parser and serializer log through android.util.Log.
 */
package stubs.server;

import static com.google.android.gtalkservice.proto.GtalkCoreMessageTypes.*;
import static com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes.RMQ_ACK;
import static com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes.RMQ_LAST_ID;
import static com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes.SELECTIVE_ACK;
import static com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes.STREAM_ACK;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

class Connection implements Runnable {
    /** The message type of each frame tag, numbered as in MobileProtoBufStreamConfiguration. */
    private static final List<ProtoBufType> TYPES = Arrays.asList(HEARTBEAT_PING, HEARTBEAT_ACK,
            LOGIN_REQUEST, LOGIN_RESPONSE, CLOSE, MESSAGE_STANZA, PRESENCE_STANZA, IQ_STANZA,
            DATA_MESSAGE_STANZA, BATCH_PRESENCE_STANZA, STREAM_ERROR_STANZA, HTTP_REQUEST,
            HTTP_RESPONSE);
    /** Per frame tag: the fields rmq_id, persistent_id, stream_id, last_stream_id_received. */
    private static final int[][] FIELDS = {
        {0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 0, 0}, {0, 0, 5, 6}, {0, 0, 0, 0},
        {1, 13, 14, 15}, {1, 13, 14, 15}, {1, 8, 9, 10}, {1, 9, 10, 11}, {0, 4, 5, 6},
        {0, 0, 0, 0}, {3, 4, 5, 6}, {3, 4, 5, 6},
    };

    /** Reliable delivery state of one full JID; it outlives its connections. */
    static class Resource {
        long lastRmqId;
        final Set<String> persistentIds = new LinkedHashSet<String>();
        final List<Pending> outbox = new ArrayList<Pending>();
    }

    /** A reliable server stanza, kept until the client has it, and the stream id it went in. */
    static class Pending {
        final long id;
        final ProtoBuf stanza;
        int streamId;

        Pending(long id, ProtoBuf stanza) {
            this.id = id;
            this.stanza = stanza;
        }
    }

    private final ChatServer server;
    private final Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private volatile int streamIn;
    private int streamOut;
    private boolean rmq2;
    private boolean includeIds;
    private Resource resource;

    // the signed-in user, kept by ChatServer
    String user;
    String jid;
    boolean available;
    boolean idle;
    boolean away;
    ProtoBuf presence;

    Connection(ChatServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            ProtoBuf request = read();
            if (request != null && request.getType() != LOGIN_REQUEST) {
                write(streamError("not-authorized", "expected a LoginRequest"));
            } else if (request != null && login(request)) {
                ProtoBuf pb;
                while ((pb = read()) != null && pb.getType() != CLOSE) {
                    synchronized (server) {
                        receive(pb);
                    }
                }
            } else if (request != null) {
                // A refused client reads the answer and then closes the connection itself.
                while (read() != null) {
                }
            }
        } catch (ProtocolException e) {
            write(streamError("bad-format", e.getMessage()));
        } catch (IOException e) {
            // the connection was lost or closed
        } finally {
            server.closed(this);
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Reads the next frame of a known tag, or returns null at the end of the stream. */
    private ProtoBuf read() throws IOException {
        while (true) {
            int tag = in.read();
            if (tag < 0) {
                return null;
            }
            int length = 0;
            for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                b = in.read();
                if (b < 0 || shift > 28) {
                    throw new ProtocolException("bad frame length");
                }
                length |= (b & 0x7f) << shift;
            }
            if (length < 0) {
                throw new ProtocolException("bad frame length");
            }
            byte[] data = new byte[length];
            in.readFully(data);
            if (tag < TYPES.size()) {
                ProtoBuf pb = ChatServer.parse(TYPES.get(tag), data);
                Consumer<ProtoBuf> tap = server.tap;
                if (tap != null) {
                    tap.accept(ChatServer.parse(pb.getType(), data));
                }
                return pb;
            }
        }
    }

    /** Writes one frame; a failed write closes the connection. */
    synchronized void write(ProtoBuf pb) {
        try {
            byte[] data = pb.toByteArray();
            out.write(TYPES.indexOf(pb.getType()));
            int n = data.length;
            for (; n >= 0x80; n >>>= 7) {
                out.write(n & 0x7f | 0x80);
            }
            out.write(n);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Sends a server stanza; a reliable one is kept until the client acknowledges it. */
    synchronized void send(ProtoBuf pb, boolean reliable) {
        Pending pending = null;
        if (reliable && FIELDS[TYPES.indexOf(pb.getType())][0] != 0) {
            pending = new Pending(server.nextRmqId(), pb);
            resource.outbox.add(pending);
        }
        transmit(pb, pending);
    }

    /** Stamps the rmq or persistent id and this connection's stream ids, then writes. */
    private synchronized void transmit(ProtoBuf pb, Pending pending) {
        int[] fields = FIELDS[TYPES.indexOf(pb.getType())];
        streamOut++;
        if (pending != null) {
            if (rmq2) {
                pb.setString(fields[1], Long.toString(pending.id));
            } else {
                pb.setLong(fields[0], pending.id);
            }
            pending.streamId = streamOut;
        }
        if (includeIds && fields[2] != 0) {
            pb.setInt(fields[2], streamOut);
        }
        if (fields[3] != 0) {
            pb.setInt(fields[3], streamIn);
        }
        write(pb);
    }

    /** A copy of a client stanza without its rmq, persistent and stream ids. */
    static ProtoBuf strip(ProtoBuf pb) {
        ProtoBuf copy = ChatServer.copy(pb);
        for (int field : FIELDS[TYPES.indexOf(pb.getType())]) {
            if (field != 0) {
                copy.setString(field, null);
            }
        }
        return copy;
    }

    /** Removes the reliable stanzas up to an RMQ stanza-ack's id. */
    void acknowledged(long rmqId) {
        for (Iterator<Pending> it = resource.outbox.iterator(); it.hasNext(); ) {
            if (it.next().id <= rmqId) {
                it.remove();
            }
        }
    }

    /**
     * Answers the LoginRequest from the accounts file, then tells the client which of its
     * stanzas arrived, resends what it lacks and delivers what was kept for the user.
     */
    private boolean login(ProtoBuf request) {
        synchronized (server) {
            String domain = request.getString(2);
            String token = server.accounts.get(request.getString(3) + "@" + domain);
            if (!server.servesDomain(domain)) {
                write(streamError("host-unknown", domain));
                return false;
            }
            ProtoBuf response = new ProtoBuf(LOGIN_RESPONSE);
            response.setString(1, request.getString(1));
            if (token == null || !token.equals(request.getString(5))) {
                response.setProtoBuf(3, ChatServer.errorInfo(401, "not-authorized"));
                write(response);
                return false;
            }
            user = request.getString(3) + "@" + domain;
            jid = user + "/" + request.getString(4);
            rmq2 = request.getBool(14);
            includeIds = request.getBool(11);
            streamIn = 1;
            resource = server.signIn(this);
            response.setString(2, jid);
            ProtoBuf heartbeat = new ProtoBuf(HEARTBEAT_CONFIG);
            heartbeat.setInt(3, server.heartbeatInterval);
            response.setProtoBuf(7, heartbeat);
            send(response, false);

            if (request.has(7)) {
                ProtoBuf last = new ProtoBuf(RMQ_LAST_ID);
                last.setLong(1, resource.lastRmqId);
                send(ChatServer.iq(ChatServer.SET, server.newId(), null, jid,
                        ExtensionProtoBufTag.RMQ_LAST_ID, last), false);
            }
            Set<String> received = new HashSet<String>();
            if (rmq2) {
                ProtoBuf ack = new ProtoBuf(SELECTIVE_ACK);
                for (String id : resource.persistentIds) {
                    ack.addString(1, id);
                }
                send(ChatServer.iq(ChatServer.SET, server.newId(), null, jid,
                        ExtensionProtoBufTag.SELECTIVE_ACK, ack), false);
                for (int i = 0; i < request.getCount(10); i++) {
                    received.add(request.getString(10, i));
                }
            }
            for (Iterator<Pending> it = resource.outbox.iterator(); it.hasNext(); ) {
                Pending pending = it.next();
                if (rmq2 ? received.contains(Long.toString(pending.id))
                        : pending.id <= request.getLong(7)) {
                    it.remove();
                } else {
                    transmit(pending.stanza, pending);
                }
            }
            server.deliverKept(this);
            return true;
        }
    }

    /** Counts a client frame, applies its acknowledgements, drops duplicates and acks it. */
    private void receive(ProtoBuf pb) throws IOException {
        int[] fields = FIELDS[TYPES.indexOf(pb.getType())];
        streamIn = fields[2] != 0 && pb.has(fields[2]) ? pb.getInt(fields[2]) : streamIn + 1;
        if (fields[3] != 0 && pb.has(fields[3])) {
            int last = pb.getInt(fields[3]);
            for (Iterator<Pending> it = resource.outbox.iterator(); it.hasNext(); ) {
                int streamId = it.next().streamId;
                if (streamId > 0 && streamId <= last) {
                    it.remove();
                }
            }
        }
        long rmqId = fields[0] != 0 ? pb.getLong(fields[0]) : 0;
        String persistentId = fields[1] != 0 ? pb.getString(fields[1]) : null;
        boolean fresh = rmqId <= 0 || rmqId > resource.lastRmqId;
        resource.lastRmqId = Math.max(resource.lastRmqId, rmqId);
        if (persistentId != null && !resource.persistentIds.add(persistentId)) {
            fresh = false;
        }

        if (pb.getType() == HEARTBEAT_PING) {
            if (server.heartbeatAcks) {
                send(new ProtoBuf(HEARTBEAT_ACK), false);
            }
        } else if (fresh) {
            try {
                server.handle(this, pb);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        if (rmqId > 0) {
            ProtoBuf ack = new ProtoBuf(RMQ_ACK);
            ack.setLong(1, resource.lastRmqId);
            send(ChatServer.iq(ChatServer.SET, server.newId(), null, jid,
                    ExtensionProtoBufTag.RMQ_ACK, ack), false);
        }
        if (persistentId != null) {
            send(ChatServer.iq(ChatServer.SET, server.newId(), null, jid,
                    ExtensionProtoBufTag.STREAM_ACK, new ProtoBuf(STREAM_ACK)), false);
        }
    }

    private static ProtoBuf streamError(String type, String text) {
        ProtoBuf error = new ProtoBuf(STREAM_ERROR_STANZA);
        error.setString(1, type);
        error.setString(2, text);
        return error;
    }
}
