/*
 * Logs in by sending one LoginRequest and waiting for the reply that carries the same packet ID.
 * The request is built from the per-connection options given to the constructor plus the
 * credentials passed to authenticate. A reply with a JID ends the exchange successfully: the JID
 * is returned, and the server settings and heartbeat configuration from the reply are kept for the
 * two getters, which return null until authenticate has succeeded. Any other outcome throws
 * XMPPException, and anonymous login is refused.
 */
package org.jivesoftware.smack;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatStat;
import org.jivesoftware.smack.packet.LoginRequest;
import org.jivesoftware.smack.packet.LoginResponse;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class ProtoBufAuthentication implements UserAuthentication {

    private final XMPPConnection connection;

    private final String deviceId;
    private final boolean useRmq;
    private final long lastRmqId;
    private final boolean useRmq2;
    private final List<String> rmq2S2dIds;
    private final int compress;
    private final boolean adaptiveHeartbeat;
    private final HeartbeatStat heartbeatStat;
    private final Map<String, String> loginSettings;

    private Map<String, String>  settings;
    private HeartbeatConfig heartbeatConfig;

    /**
     * Stores the options as given, without copying the list or the map, so the LoginRequest gets
     * whatever they contain when authenticate runs.
     */
    public ProtoBufAuthentication(
            XMPPConnection conn,
            String deviceId,
            boolean useRmq,
            long lastRmqId,
            boolean useRmq2,
            List<String> rmq2S2dIds,
            int compress,
            boolean adaptiveHeartbeat,
            HeartbeatStat heartbeatStat,
            Map<String, String> loginSettings) {

        this.connection = conn;
        this.deviceId = deviceId;
        this.useRmq = useRmq;
        this.useRmq2 = useRmq2;
        this.lastRmqId = lastRmqId;
        this.rmq2S2dIds = rmq2S2dIds;
        this.loginSettings = loginSettings;
        this.compress = compress;
        this.adaptiveHeartbeat = adaptiveHeartbeat;
        this.heartbeatStat = heartbeatStat;
    }

    /**
     * After a failed authenticate this still holds the values from the last success, if there was
     * one.
     */
    public Map<String,String> getServerSettings() {
       return settings;
    }

    public HeartbeatConfig getHeartbeatConfig() {
       return heartbeatConfig;
    }

    @Override
    public String authenticate(String username, String password, String resource)
            throws XMPPException {

        String userJid;
        // The full username is split into its local part and its server part for the request, so
        // the domain comes from the username, not from the connection.
        String userName = StringUtils.parseName(username);
        String domain = StringUtils.parseServer(username);

        // Build the login request.
        LoginRequest loginReq = new LoginRequest(
                                        userName,
                                        domain,
                                        resource,
                                        password,
                                        deviceId,
                                        useRmq,
                                        lastRmqId,
                                        useRmq2,
                                        rmq2S2dIds,
                                        compress,
                                        adaptiveHeartbeat,
                                        heartbeatStat,
                                        loginSettings);
        // The reply collector filters on this ID, so it picks up only the response to this
        // request.
        String id = loginReq.getPacketID();
        // Create a reply packet collector before sending.
        PacketCollector loginRespCollector = connection.createPacketCollector(
                new PacketIDFilter(id));
        // send the stanza
        connection.packetWriter.sendPacket(loginReq);

        // Wait up to the default timeout for a login response
        Packet response = loginRespCollector.nextResult(
                            SmackConfiguration.getPacketReplyTimeout());
        // Cancelled right after the wait and before any check, so the collector is released on the
        // timeout and error paths as well.
        loginRespCollector.cancel();

        if (response == null) {
            throw new XMPPException("Authentication timed out.");
        }
        if (!(response instanceof LoginResponse)) {
            throw new XMPPException("Expected LoginResponse!");
        }
        LoginResponse loginResp = (LoginResponse)response;
        userJid = loginResp.getJid();

        // A null or empty JID means the login was refused; the server's error is thrown if the
        // response has one, otherwise a 401 error.
        if (TextUtils.isEmpty(userJid)) {
            XMPPError error = loginResp.getError();
            if (error == null) {
               error = new XMPPError(401);
            }
            throw new XMPPException(error);
        }
        // Saved only after all the checks have passed.
        settings = loginResp.getSettings();
        heartbeatConfig = loginResp.getHeartbeatConfig();
        return userJid;
    }


    /**
     * Throws an unchecked UnsupportedOperationException, not XMPPException, so callers that catch
     * only XMPPException will not handle it.
     */
    @Override
    public String authenticateAnonymously() throws XMPPException {
        // Anonymous login is not supported.
        throw new UnsupportedOperationException("Must supply username and password.");
    }
}
