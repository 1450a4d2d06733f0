/*
 * Stand-in (not part of the product) for the push-messaging registration server that
 * PushMessagingRegistrar posts to (Gservices push_messaging_registration_url, pointed at
 * http://<server.host>:<registration.port>/register). It checks the "GoogleLogin auth=<token>"
 * header against stubs/accounts.properties (403 when it does not match), issues and keeps a
 * registration token per (app, sender, device), removes the app's tokens on delete=true, and
 * answers "token=...", "deleted=..." or "Error=..." as the registrar parses them.
 * ChatServer starts it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Registration tokens live only in this handler's in-memory map, so a repeated request for the
 * same app, sender and device gets back the same token until a delete removes it; handling is
 * synchronized so that map is never touched by two requests at once, and every error reply except
 * a failed login still answers with status 200.
 */
class RegistrationEndpoint implements HttpHandler {
    private static final String AUTH_PREFIX = "GoogleLogin auth=";

    private final Map<String, String> accounts;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    RegistrationEndpoint(Map<String, String> accounts, InetAddress address, int port)
            throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/register", this);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String app = form.get("app");
        String device = form.get("device");
        String sender = form.get("sender");
        int status = 200;
        String body;
        if (auth == null || !auth.startsWith(AUTH_PREFIX)
                || !accounts.containsValue(auth.substring(AUTH_PREFIX.length()))) {
            status = 403;
            body = "Error=AUTHENTICATION_FAILED";
        } else if (!"POST".equals(exchange.getRequestMethod()) || app == null || device == null) {
            body = "Error=INVALID_PARAMETERS";
        } else if ("true".equals(form.get("delete"))) {
            tokens.keySet().removeIf(
                    key -> key.startsWith(app + "\n") && key.endsWith("\n" + device));
            body = "deleted=" + app;
        } else if (sender == null || sender.isEmpty()) {
            body = "Error=INVALID_SENDER";
        } else {
            String key = app + "\n" + sender + "\n" + device;
            if (!tokens.containsKey(key)) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                tokens.put(key, Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
            }
            body = "token=" + tokens.get(key);
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
