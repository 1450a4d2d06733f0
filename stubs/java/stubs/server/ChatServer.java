/*
 * Stand-in (not part of the product) for the chat and messaging server that the service keeps
 * its connection to. It listens on this machine (settings server.host and server.port) with TLS
 * and a self-signed certificate made at start (with the JDK's keytool), and speaks the framed
 * protobuf stream (Connection). It signs in the accounts of stubs/accounts.properties and keeps
 * in memory, per server instance, what the clients send: rosters and subscriptions, presence,
 * idle state, vCards, shared status, off-the-record settings, group chat rooms and the stanzas
 * kept for users who are offline. It routes messages, presence and data messages between the
 * signed-in users, relays HTTP requests to this machine, and runs the push-registration
 * endpoint (RegistrationEndpoint) on registration.port.
 *
 * Run from the project folder: java -cp <compiled classes> stubs.server.ChatServer
 * In a test: new ChatServer().start(port, registrationPort), then certificate() and stop();
 * signedIn, disconnect, answerHeartbeats and setToken let it look at the server or change it.
 */
package stubs.server;

import static com.google.android.gtalkservice.proto.GtalkCoreMessageTypes.*;
import static com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes.*;
import static org.jivesoftware.smack.util.StringUtils.escapeForXML;
import static org.jivesoftware.smack.util.StringUtils.parseBareAddress;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import stubs.StubConfig;

public class ChatServer {
    // IQ, presence and message types, roster subscriptions, as the wire carries them
    static final int GET = 0, SET = 1, RESULT = 2, ERROR = 3;
    private static final int AVAILABLE = -1, UNAVAILABLE = 0, SUBSCRIBE = 1, SUBSCRIBED = 2,
            UNSUBSCRIBE = 3, UNSUBSCRIBED = 4, PROBE = 5;
    private static final int GROUPCHAT = 2, MESSAGE_ERROR = 4, SHOW_AWAY = 0, CLIENT_ANDROID = 1;
    private static final int TO = 1, FROM = 2, REMOVE = 4;
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    /** The body type of each IQ extension id that clients send. */
    private static final ProtoBufType[] BODIES = {null, ROSTER_QUERY, null, RMQ_ACK, VCARD,
            SHARED_STATUS, CHAT_READ, CHAT_CLOSED, null, OTR_QUERY, IDLE, POST_AUTH_BATCH_QUERY,
            null, STREAM_ACK};
    private static final char[] PASSWORD = "stubs-server".toCharArray();
    private static final Pattern HOST = Pattern.compile(
            "(?im)^host:[ \\t]*(\\[[^\\]]*\\]|[^:\\s]+)(?::(\\d+))?[ \\t]*$");
    private static final Pattern LENGTH = Pattern.compile("(?im)^content-length:[ \\t]*(\\d+)");
    private static final Pattern CHUNKED = Pattern.compile("(?im)^transfer-encoding:.*chunked");
    private static KeyStore keys;

    final Map<String, String> accounts = StubConfig.accounts();
    final int heartbeatInterval = StubConfig.intSetting("server.heartbeat_interval_ms", 60000);
    private final String host = StubConfig.setting("server.host", "localhost");
    private final Map<String, Connection> sessions = new LinkedHashMap<String, Connection>();
    private final Map<String, Connection.Resource> resources =
            new HashMap<String, Connection.Resource>();
    private final Map<String, List<ProtoBuf>> kept = new HashMap<String, List<ProtoBuf>>();
    private final Map<String, Map<String, ProtoBuf>> rosters =
            new HashMap<String, Map<String, ProtoBuf>>();
    private final Map<String, ProtoBuf> vcards = new HashMap<String, ProtoBuf>();
    private final Map<String, ProtoBuf> sharedStatus = new HashMap<String, ProtoBuf>();
    /** Off-the-record pairs "a b" (sorted) and rooms. */
    private final Set<String> offRecord = new TreeSet<String>();
    /** Rooms: each occupant's connection and its room presence, from room/nick. */
    private final Map<String, Map<Connection, ProtoBuf>> rooms =
            new HashMap<String, Map<Connection, ProtoBuf>>();
    private final AtomicLong rmqIds = new AtomicLong(System.currentTimeMillis());
    private int ids;
    /** Sees a copy of every frame that a client sends (set by a test through tap()). */
    volatile Consumer<ProtoBuf> tap;
    /** Whether heartbeat pings are answered (see answerHeartbeats). */
    volatile boolean heartbeatAcks = true;
    private ServerSocket serverSocket;
    private RegistrationEndpoint registration;

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer();
        server.start(StubConfig.intSetting("server.port", 5228),
                StubConfig.intSetting("registration.port", 5229));
        System.out.println("chat server stand-in on port " + server.port()
                + ", push registration on port " + server.registrationPort());
    }

    /** Starts listening; a port of 0 picks a free one. */
    public synchronized void start(int port, int registrationPort) throws Exception {
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByName(host);
        serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, address);
        registration = new RegistrationEndpoint(accounts, address, registrationPort);
        String certificateFile = StubConfig.setting("server.certificate", null);
        if (certificateFile != null) {
            File file = new File(certificateFile).getAbsoluteFile();
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder().encodeToString(certificate().getEncoded())
                    + "\n-----END CERTIFICATE-----\n");
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Thread connection = new Thread(
                                new Connection(ChatServer.this, serverSocket.accept()));
                        connection.setDaemon(true);
                        connection.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "chat server stand-in").start();
    }

    /** Sends Close to every signed-in client and stops listening. */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        registration.stop();
        synchronized (this) {
            for (Connection c : new ArrayList<Connection>(sessions.values())) {
                c.write(new ProtoBuf(CLOSE));
                c.close();
            }
        }
    }

    /** Hands a copy of every frame that a client sends, its LoginRequest first, to a test. */
    public void tap(Consumer<ProtoBuf> consumer) {
        tap = consumer;
    }

    /** Whether the user has a signed-in connection. */
    public synchronized boolean signedIn(String user) {
        return !connections(user).isEmpty();
    }

    /** Sends Close to the user's connections and closes them; the server keeps listening. */
    public synchronized void disconnect(String user) {
        for (Connection c : connections(user)) {
            c.write(new ProtoBuf(CLOSE));
            c.close();
        }
    }

    /** Makes the server answer heartbeat pings, or leave them unanswered as a dead route would. */
    public void answerHeartbeats(boolean answer) {
        heartbeatAcks = answer;
    }

    /** Changes the token the server accepts for a user from now on (as at a password change). */
    public synchronized void setToken(String user, String token) {
        accounts.put(user, token);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public int registrationPort() {
        return registration.port();
    }

    /** The self-signed certificate the server presents, for a client to trust. */
    public X509Certificate certificate() throws Exception {
        return (X509Certificate) keys().getCertificate("server");
    }

    /** Makes the key pair and certificate once per process, with the JDK's keytool. */
    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            File file = File.createTempFile("stubs-server", ".p12");
            file.delete();
            String password = new String(PASSWORD);
            try {
                Process keytool = new ProcessBuilder(
                        new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", file.getPath(), "-storepass", password,
                        "-keypass", password).redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes());
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, PASSWORD);
                }
                keys = store;
            } finally {
                file.delete();
            }
        }
        return keys;
    }

    // ---- sessions and routing

    boolean servesDomain(String domain) {
        for (String account : accounts.keySet()) {
            if (account.endsWith("@" + domain)) {
                return true;
            }
        }
        return false;
    }

    /** Registers a signed-in connection, replacing an older one of the same full JID. */
    Connection.Resource signIn(Connection c) {
        Connection old = sessions.put(c.jid, c);
        if (old != null) {
            old.close();
        }
        Connection.Resource resource = resources.get(c.jid);
        if (resource == null) {
            resources.put(c.jid, resource = new Connection.Resource());
        }
        return resource;
    }

    /** Delivers the stanzas kept while the user had no connection. */
    void deliverKept(Connection c) {
        List<ProtoBuf> stanzas = kept.remove(c.user);
        for (ProtoBuf pb : stanzas != null ? stanzas : Collections.<ProtoBuf>emptyList()) {
            c.send(pb, true);
        }
    }

    /** A closed connection leaves its rooms and, unless signed in again, goes unavailable. */
    synchronized void closed(Connection c) {
        if (c.jid == null) {
            return;
        }
        if (sessions.get(c.jid) == c) {
            sessions.remove(c.jid);
        }
        for (Iterator<Map<Connection, ProtoBuf>> it = rooms.values().iterator(); it.hasNext(); ) {
            Map<Connection, ProtoBuf> occupants = it.next();
            if (occupants.containsKey(c)) {
                leave(occupants, c);
            }
            if (occupants.isEmpty()) {
                it.remove();
            }
        }
        if (c.available && !sessions.containsKey(c.jid)) {
            c.available = false;
            broadcast(c);
        }
    }

    long nextRmqId() {
        return rmqIds.incrementAndGet();
    }

    synchronized String newId() {
        return "stub-" + ++ids;
    }

    private List<Connection> connections(String user) {
        List<Connection> list = new ArrayList<Connection>();
        for (Connection c : sessions.values()) {
            if (c.user.equals(user)) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * Sends a stanza to the connection of a full JID, else to every connection of the user, else
     * keeps a reliable one for the user's next sign-in. Returns false for an unknown user.
     */
    private boolean route(String to, ProtoBuf pb, boolean reliable) {
        String user = parseBareAddress(to);
        if (!accounts.containsKey(user)) {
            return false;
        }
        Connection one = sessions.get(to);
        List<Connection> targets = one != null ? Arrays.asList(one) : connections(user);
        for (Connection c : targets) {
            c.send(copy(pb), reliable);
        }
        if (targets.isEmpty() && reliable) {
            if (pb.getType() == MESSAGE_STANZA) {
                pb.setLong(12, System.currentTimeMillis());
            }
            List<ProtoBuf> list = kept.get(user);
            if (list == null) {
                kept.put(user, list = new ArrayList<ProtoBuf>());
            }
            list.add(pb);
        }
        return true;
    }

    /** Handles a client stanza that Connection has counted and found to be no duplicate. */
    void handle(Connection c, ProtoBuf pb) throws IOException {
        ProtoBufType type = pb.getType();
        if (type == MESSAGE_STANZA) {
            message(c, pb);
        } else if (type == PRESENCE_STANZA) {
            presence(c, pb);
        } else if (type == IQ_STANZA) {
            handleIq(c, pb);
        } else if (type == DATA_MESSAGE_STANZA && pb.has(4)) {
            ProtoBuf data = Connection.strip(pb);
            data.setString(3, c.jid);
            route(pb.getString(4), data, true);
        } else if (type == HTTP_REQUEST) {
            http(c, pb.getString(1), pb.getBytes(2));
        }
    }

    // ---- messages

    private void message(Connection c, ProtoBuf pb) {
        String to = pb.getString(5);
        if (to == null) {
            return;
        }
        if (isRoom(to)) {
            roomMessage(c, pb, parseBareAddress(to));
            return;
        }
        ProtoBuf message = Connection.strip(pb);
        message.setString(4, c.jid);
        if (offRecord.contains(pair(c.user, parseBareAddress(to)))) {
            message.setBool(11, true);
        }
        if (!route(to, message, true)) {
            ProtoBuf error = Connection.strip(pb);
            error.setInt(2, MESSAGE_ERROR);
            error.setString(4, to);
            error.setString(5, c.jid);
            error.setProtoBuf(9, errorInfo(404, "recipient-unavailable"));
            c.send(error, false);
        }
    }

    // ---- presence and subscriptions

    private void presence(Connection c, ProtoBuf pb) {
        String to = pb.getString(5);
        int type = pb.has(2) ? pb.getInt(2) : AVAILABLE;
        if (to != null && isRoom(to)) {
            roomPresence(c, pb, to, type);
        } else if (to != null && type >= SUBSCRIBE && type <= UNSUBSCRIBED) {
            relaySubscription(c.user, parseBareAddress(to), type);
        } else if (to != null && type == PROBE) {
            show(parseBareAddress(to), c.user, c);
        } else if (to == null && (type == AVAILABLE || type == UNAVAILABLE)) {
            c.available = type == AVAILABLE;
            if (c.available) {
                c.presence = Connection.strip(pb);
            }
            broadcast(c);
        }
    }

    /** The presence of a connection as others see it. */
    private ProtoBuf presenceOf(Connection c) {
        ProtoBuf p = copy(c.presence);
        p.setString(4, c.jid);
        p.setString(12, avatarHash(c.user));
        if (c.idle && c.away) {
            p.setInt(6, SHOW_AWAY);
        }
        return p;
    }

    private static ProtoBuf unavailable(String from) {
        ProtoBuf p = new ProtoBuf(PRESENCE_STANZA);
        p.setInt(2, UNAVAILABLE);
        p.setString(4, from);
        return p;
    }

    /** Sends a connection's presence to subscribed contacts and the user's other connections. */
    private void broadcast(Connection c) {
        ProtoBuf p = c.available ? presenceOf(c) : unavailable(c.jid);
        List<String> users = new ArrayList<String>();
        users.add(c.user);
        for (ProtoBuf item : roster(c.user).values()) {
            if ((item.getInt(3) & FROM) != 0) {
                users.add(item.getString(1));
            }
        }
        for (String user : users) {
            for (Connection s : connections(user)) {
                if (s != c && s.available) {
                    s.send(copy(p), false);
                }
            }
        }
    }

    /**
     * Sends the presences of a user's connections, or unavailable where the viewer is not
     * subscribed, to the viewer's available connections (or only to {@code only}).
     */
    private void show(String of, String viewer, Connection only) {
        boolean visible = (subscription(of, viewer) & FROM) != 0;
        List<ProtoBuf> list = new ArrayList<ProtoBuf>();
        for (Connection s : connections(of)) {
            list.add(visible && s.available ? presenceOf(s) : unavailable(s.jid));
        }
        if (list.isEmpty()) {
            list.add(unavailable(of));
        }
        for (Connection v : only != null ? Arrays.asList(only) : connections(viewer)) {
            for (int i = 0; i < list.size() && (v == only || v.available); i++) {
                v.send(copy(list.get(i)), false);
            }
        }
    }

    /**
     * Relays a subscription presence from the bare user and updates both rosters. As in RFC 6121,
     * a request the contact has approved already, or an answer that changes nothing for the
     * contact, is not delivered (clients answer the ones they get).
     */
    private void relaySubscription(String user, String contact, int type) {
        if (!accounts.containsKey(contact) || contact.equals(user)) {
            return;
        }
        int was = state(contact, user);
        if (type == SUBSCRIBE && (subscription(contact, user) & FROM) != 0) {
            return;
        }
        if (type == SUBSCRIBE) {
            Boolean ask = (subscription(user, contact) & TO) == 0 ? true : null;
            change(user, contact, 0, 0, ask, true);
        } else if (type == SUBSCRIBED) {
            change(user, contact, FROM, 0, null, true);
            change(contact, user, TO, 0, false, true);
        } else if (type == UNSUBSCRIBE) {
            change(user, contact, 0, TO, false, false);
            change(contact, user, 0, FROM, null, false);
        } else {
            change(user, contact, 0, FROM, null, false);
            change(contact, user, 0, TO, false, false);
        }
        if (type != SUBSCRIBE && state(contact, user) == was) {
            return;
        }
        ProtoBuf p = new ProtoBuf(PRESENCE_STANZA);
        p.setInt(2, type);
        p.setString(4, user);
        p.setString(5, contact);
        route(contact, p, true);
        if (type == SUBSCRIBED || type == UNSUBSCRIBED) {
            show(user, contact, null);
        } else if (type == UNSUBSCRIBE) {
            show(contact, user, null);
        }
    }

    // ---- roster

    private Map<String, ProtoBuf> roster(String user) {
        Map<String, ProtoBuf> roster = rosters.get(user);
        if (roster == null) {
            rosters.put(user, roster = new LinkedHashMap<String, ProtoBuf>());
        }
        return roster;
    }

    private int subscription(String owner, String jid) {
        ProtoBuf item = roster(owner).get(jid);
        return item == null ? 0 : item.getInt(3);
    }

    /** The subscription of the owner's item, plus 8 while its request is pending; -1 without. */
    private int state(String owner, String jid) {
        ProtoBuf item = roster(owner).get(jid);
        return item == null ? -1 : item.getInt(3) | (item.has(4) ? 8 : 0);
    }

    /** Changes the subscription (and pending ask, unless null) of a roster item and pushes it. */
    private void change(String owner, String jid, int add, int remove, Boolean ask,
            boolean create) {
        ProtoBuf item = roster(owner).get(jid);
        if (item == null && !create) {
            return;
        }
        if (item == null) {
            item = new ProtoBuf(ROSTER_ITEM);
            item.setString(1, jid);
            roster(owner).put(jid, item);
        }
        item.setInt(3, (item.getInt(3) | add) & ~remove);
        if (ask != null) {
            item.setString(4, null);
            if (ask) {
                item.setInt(4, 0);
            }
        }
        pushRoster(owner, item);
    }

    /** The whole roster with its etag, or not-modified when the client's etag matches. */
    private ProtoBuf rosterQuery(String user, String etag) {
        ProtoBuf query = new ProtoBuf(ROSTER_QUERY);
        for (ProtoBuf item : roster(user).values()) {
            query.addProtoBuf(3, item);
        }
        String current = etag(query);
        if (current.equals(etag)) {
            query = new ProtoBuf(ROSTER_QUERY);
            query.setBool(2, true);
        }
        query.setString(1, current);
        return query;
    }

    private void pushRoster(String owner, ProtoBuf item) {
        ProtoBuf query = new ProtoBuf(ROSTER_QUERY);
        query.addProtoBuf(3, copy(item));
        query.setString(1, rosterQuery(owner, null).getString(1));
        for (Connection s : connections(owner)) {
            s.send(iq(SET, newId(), null, s.jid, ExtensionProtoBufTag.ROSTER, query), true);
        }
    }

    /** Adds, edits or removes items; the server keeps subscription and ask. */
    private void rosterSet(Connection c, ProtoBuf query) {
        for (int i = 0; i < query.getCount(3); i++) {
            ProtoBuf item = query.getProtoBuf(3, i);
            String jid = item.getString(1);
            ProtoBuf old = roster(c.user).get(jid);
            int sub = old == null ? 0 : old.getInt(3);
            if (item.getInt(3) == REMOVE) {
                if (old != null) {
                    roster(c.user).remove(jid);
                    if ((sub & TO) != 0) {
                        relaySubscription(c.user, jid, UNSUBSCRIBE);
                    }
                    if ((sub & FROM) != 0) {
                        relaySubscription(c.user, jid, UNSUBSCRIBED);
                    }
                    pushRoster(c.user, item);
                }
            } else {
                ProtoBuf next = copy(item);
                next.setInt(3, sub);
                next.setString(4, null);
                if (old != null && old.has(4)) {
                    next.setInt(4, old.getInt(4));
                }
                roster(c.user).put(jid, next);
                pushRoster(c.user, next);
            }
        }
    }

    // ---- IQs

    private void handleIq(Connection c, ProtoBuf iq) throws IOException {
        int type = iq.getInt(2);
        if (type != GET && type != SET) {
            return;
        }
        String id = iq.getString(3);
        String to = iq.getString(5);
        ProtoBuf ext = iq.getProtoBuf(7);
        int tag = ext == null ? -1 : ext.getInt(1);
        if (tag < 0 || tag >= BODIES.length || BODIES[tag] == null) {
            c.send(error(iq, c, 501, "feature-not-implemented"), false);
            return;
        }
        ProtoBuf body = parse(BODIES[tag], ext.getBytes(2));
        ProtoBuf result = iq(RESULT, id, to, c.jid, 0, null);
        switch (tag) {
            case ExtensionProtoBufTag.ROSTER:
                if (type == GET) {
                    result = iq(RESULT, id, null, c.jid, tag,
                            rosterQuery(c.user, body.getString(1)));
                } else {
                    rosterSet(c, body);
                }
                c.send(result, false);
                break;
            case ExtensionProtoBufTag.RMQ_ACK:
                c.acknowledged(body.getLong(1));
                break;
            case ExtensionProtoBufTag.VCARD:
                String of = to == null ? c.user : parseBareAddress(to);
                if (type == SET) {
                    vcards.put(c.user, body);
                    c.send(result, false);
                    for (Connection s : connections(c.user)) {
                        if (s.available) {
                            broadcast(s);
                        }
                    }
                } else if (accounts.containsKey(of)) {
                    c.send(iq(RESULT, id, of, c.jid, tag, vcard(of, body.getString(4))), false);
                } else {
                    c.send(error(iq, c, 404, "item-not-found"), false);
                }
                break;
            case ExtensionProtoBufTag.SHARED_STATUS:
                if (type == SET) {
                    sharedStatus.put(c.user, body);
                    c.send(result, false);
                    push(c, tag, sharedStatus(c.user));
                } else {
                    c.send(iq(RESULT, id, null, c.jid, tag, sharedStatus(c.user)), false);
                }
                break;
            case ExtensionProtoBufTag.CHAT_READ:
            case ExtensionProtoBufTag.CHAT_CLOSED:
                push(c, tag, body);
                break;
            case ExtensionProtoBufTag.OTR:
                if (type == GET) {
                    c.send(iq(RESULT, id, null, c.jid, tag, otrList(c.user, body.getString(3))),
                            false);
                } else {
                    otrSet(c, body);
                    c.send(result, false);
                }
                break;
            case ExtensionProtoBufTag.IDLE:
                boolean wasAway = c.idle && c.away;
                c.idle = body.getBool(1);
                c.away = body.getBool(2);
                if (c.available && wasAway != (c.idle && c.away)) {
                    broadcast(c);
                }
                break;
            case ExtensionProtoBufTag.POST_AUTH_BATCH_QUERY:
                batchQuery(c, body.has(8) ? body.getString(8) : id, body);
                break;
            default:
                // a stream-ack only carries the last stream id, which Connection has applied
        }
    }

    /** Pushes an IQ SET to the user's other connections. */
    private void push(Connection c, int tag, ProtoBuf body) {
        for (Connection s : connections(c.user)) {
            if (s != c) {
                s.send(iq(SET, newId(), null, s.jid, tag, body), true);
            }
        }
    }

    /**
     * Answers the post-login batch query: roster, the contacts' presence, shared status, the
     * off-the-record list and, under the query's id, the user's own vCard; then makes the
     * connection available to its contacts.
     */
    private void batchQuery(Connection c, String vcardId, ProtoBuf query) {
        c.available = query.getBool(1);
        if (!c.available) {
            return;
        }
        c.idle = query.getBool(2);
        c.send(iq(RESULT, newId(), null, c.jid, ExtensionProtoBufTag.ROSTER,
                rosterQuery(c.user, query.getString(5))), false);
        ProtoBuf batch = new ProtoBuf(BATCH_PRESENCE_STANZA);
        batch.setString(2, c.jid);
        for (ProtoBuf item : roster(c.user).values()) {
            for (Connection s : connections(item.getString(1))) {
                if ((item.getInt(3) & TO) != 0 && s.available) {
                    batch.addProtoBuf(3, presenceOf(s));
                }
            }
        }
        c.send(batch, false);
        c.send(iq(RESULT, newId(), null, c.jid, ExtensionProtoBufTag.SHARED_STATUS,
                sharedStatus(c.user)), false);
        c.send(iq(RESULT, newId(), null, c.jid, ExtensionProtoBufTag.OTR,
                otrList(c.user, query.getString(6))), false);
        c.send(iq(RESULT, vcardId, null, c.jid, ExtensionProtoBufTag.VCARD,
                vcard(c.user, query.getString(7))), false);
        if (c.presence == null) {
            c.presence = new ProtoBuf(PRESENCE_STANZA);
            if (query.getBool(3)) {
                c.presence.setInt(11, CLIENT_ANDROID);
            }
        }
        broadcast(c);
    }

    private ProtoBuf sharedStatus(String user) {
        ProtoBuf status = sharedStatus.get(user);
        if (status == null) {
            sharedStatus.put(user, status = new ProtoBuf(SHARED_STATUS));
        }
        // the limits: status length, lists, statuses per list
        status.setInt(1, 512);
        status.setInt(2, 5);
        status.setInt(3, 5);
        return status;
    }

    // ---- vCard

    /** Lowercase hex SHA-1 of the stored photo, or null. */
    private String avatarHash(String user) {
        ProtoBuf vcard = vcards.get(user);
        ProtoBuf photo = vcard == null ? null : vcard.getProtoBuf(3);
        byte[] data = photo == null ? null : photo.getBytes(2);
        return data == null || data.length == 0 ? null : sha1(data);
    }

    /** The user's vCard, modified unless the client's avatar hash matches. */
    private ProtoBuf vcard(String user, String clientHash) {
        ProtoBuf stored = vcards.get(user);
        ProtoBuf vcard = new ProtoBuf(VCARD);
        String hash = avatarHash(user);
        if (stored != null) {
            vcard.setString(2, stored.getString(2));
            vcard.setProtoBuf(3, hash != null ? stored.getProtoBuf(3) : null);
        }
        vcard.setString(4, hash);
        vcard.setBool(5, !Objects.equals(hash,
                clientHash == null || clientHash.isEmpty() ? null : clientHash));
        return vcard;
    }

    // ---- off the record

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + " " + b : b + " " + a;
    }

    /** The contacts the user is off the record with, or not-modified when the etag matches. */
    private ProtoBuf otrList(String user, String etag) {
        ProtoBuf query = new ProtoBuf(OTR_QUERY);
        query.setBool(1, false);
        for (String key : offRecord) {
            String[] users = key.split(" ");
            if (users.length == 2 && (users[0].equals(user) || users[1].equals(user))) {
                ProtoBuf item = new ProtoBuf(OTR_ITEM);
                item.setString(1, users[0].equals(user) ? users[1] : users[0]);
                item.setBool(2, true);
                query.addProtoBuf(2, item);
            }
        }
        String current = etag(query);
        if (current.equals(etag)) {
            // not_modified alone, without the etag
            query = new ProtoBuf(OTR_QUERY);
            query.setBool(4, true);
        } else {
            query.setString(3, current);
        }
        return query;
    }

    private void otrSet(Connection c, ProtoBuf query) {
        for (int i = 0; i < query.getCount(2); i++) {
            String jid = parseBareAddress(query.getProtoBuf(2, i).getString(1));
            boolean on = query.getProtoBuf(2, i).getBool(2);
            String key = isRoom(jid) ? jid : pair(c.user, jid);
            if (on) {
                offRecord.add(key);
            } else {
                offRecord.remove(key);
            }
            if (!isRoom(jid)) {
                // to every resource of the user, the sender's too: clients store the push
                pushOtr(c.user, null, jid, on, false);
                pushOtr(jid, null, c.user, on, true);
            }
        }
    }

    private void pushOtr(String user, Connection except, String jid, boolean on,
            boolean byBuddy) {
        ProtoBuf item = new ProtoBuf(OTR_ITEM);
        item.setString(1, jid);
        item.setBool(2, on);
        if (byBuddy) {
            item.setBool(3, true);
        }
        ProtoBuf query = new ProtoBuf(OTR_QUERY);
        query.addProtoBuf(2, item);
        query.setString(3, otrList(user, null).getString(3));
        for (Connection s : connections(user)) {
            if (s != except) {
                s.send(iq(SET, newId(), null, s.jid, ExtensionProtoBufTag.OTR, query), true);
            }
        }
    }

    // ---- group chat

    private static boolean isRoom(String jid) {
        return jid.startsWith("private-chat-");
    }

    /** Joins (creating the room), changes presence in, or leaves a room at room/nick. */
    private void roomPresence(Connection c, ProtoBuf pb, String to, int type) {
        String room = parseBareAddress(to);
        Map<Connection, ProtoBuf> occupants = rooms.get(room);
        if (type == UNAVAILABLE && occupants != null && occupants.containsKey(c)) {
            leave(occupants, c);
            if (occupants.isEmpty()) {
                rooms.remove(room);
            }
        } else if (type == AVAILABLE && !to.equals(room)) {
            if (occupants == null) {
                rooms.put(room, occupants = new LinkedHashMap<Connection, ProtoBuf>());
            }
            ProtoBuf p = Connection.strip(pb);
            p.setString(4, to);
            p.setString(5, null);
            p.setString(10, null);
            if (!occupants.containsKey(c)) {
                for (ProtoBuf other : occupants.values()) {
                    c.send(copy(other), false);
                }
            }
            occupants.put(c, p);
            for (Connection o : occupants.keySet()) {
                o.send(copy(p), false);
            }
        }
    }

    private void leave(Map<Connection, ProtoBuf> occupants, Connection c) {
        ProtoBuf p = unavailable(occupants.remove(c).getString(4));
        c.send(p, false);
        for (Connection o : occupants.keySet()) {
            o.send(unavailable(p.getString(4)), false);
        }
    }

    /** Relays an invitation or decline, or sends a group message to every occupant. */
    private void roomMessage(Connection c, ProtoBuf pb, String room) {
        for (int i = 0; i < pb.getCount(10); i++) {
            ProtoBuf ext = pb.getProtoBuf(10, i);
            String xml = ext.getInt(1) == ExtensionProtoBufTag.RAW_XML ? ext.getString(2) : "";
            Element x = xml.contains(MUC_USER) ? parseXml(xml) : null;
            for (String kind : new String[] {"invite", "decline"}) {
                Element e = x == null ? null : (Element) x.getElementsByTagName(kind).item(0);
                if (e != null) {
                    Element reason = (Element) e.getElementsByTagName("reason").item(0);
                    ProtoBuf relay = new ProtoBuf(MESSAGE_STANZA);
                    relay.setString(3, pb.getString(3));
                    relay.setString(4, room);
                    relay.setString(5, e.getAttribute("to"));
                    relay.addProtoBuf(10, rawXml("<x xmlns=\"" + MUC_USER + "\"><" + kind
                            + " from=\"" + escapeForXML(c.user) + "\"><reason>"
                            + escapeForXML(reason == null ? "" : reason.getTextContent())
                            + "</reason></" + kind + "></x>"));
                    route(e.getAttribute("to"), relay, true);
                    return;
                }
            }
        }
        Map<Connection, ProtoBuf> occupants = rooms.get(room);
        if (occupants == null || !occupants.containsKey(c)) {
            ProtoBuf error = Connection.strip(pb);
            error.setInt(2, MESSAGE_ERROR);
            error.setString(4, room);
            error.setString(5, c.jid);
            error.setProtoBuf(9, errorInfo(406, "not-acceptable"));
            c.send(error, false);
        } else if (pb.has(2) && pb.getInt(2) == GROUPCHAT) {
            for (Connection o : occupants.keySet()) {
                ProtoBuf message = Connection.strip(pb);
                message.setString(4, occupants.get(c).getString(4));
                message.setString(5, o.jid);
                message.setBool(11, offRecord.contains(room));
                o.send(message, true);
            }
        }
    }

    private static Element parseXml(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static ProtoBuf rawXml(String xml) {
        ProtoBuf ext = new ProtoBuf(EXTENSION);
        ext.setInt(1, ExtensionProtoBufTag.RAW_XML);
        ext.setString(2, xml);
        return ext;
    }

    // ---- HTTP over the stream

    /** Relays the request on a thread of its own and answers under the request's id. */
    private void http(final Connection c, final String id, final byte[] request) {
        new Thread(new Runnable() {
            public void run() {
                ProtoBuf response = new ProtoBuf(HTTP_RESPONSE);
                response.setString(1, id);
                response.setBytes(2, forward(request));
                synchronized (ChatServer.this) {
                    c.send(response, false);
                }
            }
        }).start();
    }

    /** Sends a raw request to the host and port of its Host header, on this machine only. */
    private byte[] forward(byte[] request) {
        Matcher m = HOST.matcher(new String(request, StandardCharsets.ISO_8859_1));
        String target = m.find() ? m.group(1).replaceAll("[\\[\\]]", "") : "";
        if (!Arrays.asList("localhost", "127.0.0.1", "::1", host).contains(target)) {
            return status("403 Forbidden");
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try (Socket socket = new Socket(target, m.group(2) != null
                ? Integer.parseInt(m.group(2)) : 80)) {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(request);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (!complete(response.toByteArray()) && (n = in.read(buffer)) > 0) {
                response.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // a partial response is returned as it came
        }
        return response.size() > 0 ? response.toByteArray() : status("502 Bad Gateway");
    }

    /** Whether a response has all the body its Content-Length or chunked encoding announces. */
    private static boolean complete(byte[] response) {
        String text = new String(response, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) {
            return false;
        }
        Matcher length = LENGTH.matcher(text.substring(0, end));
        if (length.find()) {
            return response.length >= end + 4 + Integer.parseInt(length.group(1));
        }
        return CHUNKED.matcher(text.substring(0, end)).find() && text.endsWith("0\r\n\r\n");
    }

    private static byte[] status(String status) {
        return ("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- protobuf helpers

    static ProtoBuf parse(ProtoBufType type, byte[] data) throws ProtocolException {
        ProtoBuf pb = new ProtoBuf(type);
        try {
            pb.parse(new ByteArrayInputStream(data != null ? data : new byte[0]));
        } catch (IOException e) {
            throw new ProtocolException(e.getMessage());
        }
        return pb;
    }

    /** A copy of a message that has been parsed or built, so it reads back unchanged. */
    static ProtoBuf copy(ProtoBuf pb) {
        try {
            return parse(pb.getType(), pb.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static ProtoBuf iq(int type, String id, String from, String to, int tag, ProtoBuf body) {
        ProtoBuf iq = new ProtoBuf(IQ_STANZA);
        iq.setInt(2, type);
        iq.setString(3, id);
        iq.setString(4, from);
        iq.setString(5, to);
        if (body != null) {
            ProtoBuf ext = new ProtoBuf(EXTENSION);
            ext.setInt(1, tag);
            ext.setProtoBuf(2, body);
            iq.setProtoBuf(7, ext);
        }
        return iq;
    }

    private static ProtoBuf error(ProtoBuf iq, Connection c, int code, String message) {
        ProtoBuf error = iq(ERROR, iq.getString(3), iq.getString(5), c.jid, 0, null);
        error.setProtoBuf(6, errorInfo(code, message));
        return error;
    }

    static ProtoBuf errorInfo(int code, String message) {
        ProtoBuf error = new ProtoBuf(ERROR_INFO);
        error.setInt(1, code);
        error.setString(2, message);
        return error;
    }

    private static String etag(ProtoBuf query) {
        try {
            return sha1(query.toByteArray()).substring(0, 16);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
