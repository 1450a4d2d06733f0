/*
 * Immutable login request built in one constructor call from credentials, device, rmq and rmq2
 * state, compression, heartbeat statistics and settings. It is encoded either as XML or as a
 * LOGIN_REQUEST protobuf. Both encodings follow the same rules: lastRmqId only with useRmq, and
 * the rmq2 flag, persistent ids and stream-id request only with useRmq2, plus the optional stat
 * and settings. Both read Rmq2Manager.getIncludeStreamIdInProtobuf() at encoding time, so its
 * value then decides whether the stream-id request is included.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.Setting;
import com.google.android.gtalkservice.rmq.Rmq2Manager;
import com.google.common.io.protocol.ProtoBuf;

import java.util.List;
import java.util.Map;

public class LoginRequest extends Packet {
    private final String user;
    private final String domain;
    private final String resource;
    private final String token;
    private final String deviceId;
    private final boolean useRmq;
    /**
     * Meaningful only when useRmq is true; otherwise it is left out of both encodings.
     */
    private final long lastRmqId;
    private final Map<String, String> settings;
    /**
     * Positive values are sent as the compression field; zero or negative values leave it out.
     */
    private final int compress;
    private final boolean adaptiveHeartbeat;
    private final boolean useRmq2;
    /**
     * Read only when useRmq2 is true; null means no ids are listed.
     */
    private final List<String> persistentIds;
    /**
     * Null leaves the heartbeat stat out of both encodings.
     */
    private final HeartbeatStat heartbeatStat;

    /**
     * Stores the arguments as given, keeping the caller's list and map by reference, so later
     * changes to those collections show up in toXML and toProtoBuf.
     */
    public LoginRequest(String user, String domain, String resource, String token,
            String deviceId, boolean useRmq, long lastRmqId, boolean useRmq2,
            List<String> persistentIds, int compress, boolean adaptiveHeartbeat,
            HeartbeatStat stat, Map<String, String> settings) {
        this.user = user;
        this.domain = domain;
        this.resource = resource;
        this.token = token;
        this.deviceId = deviceId;
        this.useRmq = useRmq;
        this.useRmq2 = useRmq2;
        this.lastRmqId = lastRmqId;
        this.persistentIds = persistentIds;
        this.settings = settings;
        this.compress = compress;
        this.adaptiveHeartbeat = adaptiveHeartbeat;
        this.heartbeatStat = stat;
    }

    public String getDomain() {
        return domain;
    }
    public String getUser() {
        return user;
    }
    public String getResource() {
        return resource;
    }
    public String getAuthToken() {
        return token;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public long getLastRmqId() {
        return lastRmqId;
    }
    public Map<String, String> getSettings() {
        return settings;
    }
    /**
     * Each optional attribute begins by closing the previous attribute's quote, which is why every
     * branch starts with \" and the tag ends with \">. Values, persistent ids and settings are
     * appended without escaping. With useRmq2 true, a persistent_id element is always written, and
     * it is empty if the list is null.
     */
    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<login-request id=\"");
        sb.append(getPacketID());
        sb.append("\" from=\"");
        sb.append(user);
        sb.append("\" to=\"");
        sb.append(domain);
        sb.append("\" resource=\"");
        sb.append(resource);
        sb.append("\" token=\"");
        // Token and device id are written as "...", so the XML form does not contain them, unlike
        // the protobuf.
        sb.append("...");
        sb.append("\" deviceId=\"");
        sb.append("...");
        if (useRmq) {
            sb.append("\" lastRmqId=\"");
            sb.append(lastRmqId);
        }

        if (useRmq2) {
            // useRmq2 == true, we will also set includeStreamId to true based on feature flag
            sb.append("\" useRmq2=\"");
            sb.append("true");
            if (Rmq2Manager.getIncludeStreamIdInProtobuf()) {
                sb.append("\" includeStreamId=\"");
                sb.append("true");
            }
        }

        sb.append("\" adaptiveHeartbeat=\"");
        sb.append(adaptiveHeartbeat);
        sb.append("\">");

        // The stat element uses single-quoted attributes; a null ip prints as null.
        if (heartbeatStat != null)
            sb.append("<stat timeout=\'" + heartbeatStat.timeout + "\' interval-ms=\'" + heartbeatStat.interval + "\' ip=\'" + heartbeatStat.ip + "\'/>");

        if (useRmq2) {
            sb.append("<persistent_id>");
            if (persistentIds != null)
                for (String persistentId : persistentIds)
                    sb.append("<id>").append(persistentId).append("</id>");
            sb.append("</persistent_id>");
        }

        if (settings != null) {
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                sb.append("<setting name=\'"+entry.getKey()+"\' value=\'"+entry.getValue()+"\'/>");
            }
        }
        sb.append("</login-request>");
        return sb.toString();
    }

    /**
     * Fields 1 to 6 are set unconditionally, and field 12 always carries adaptiveHeartbeat. The
     * rest depend on state: 7 with useRmq; 14, the repeated 10 and the optional 11 with useRmq2; 9
     * for a positive compress; 13 for a stat; and one repeated 8 entry per setting.
     */
    public ProtoBuf toProtoBuf() {
        ProtoBuf protobuf = new ProtoBuf(GtalkCoreMessageTypes.LOGIN_REQUEST);
        protobuf.setString(1, getPacketID());
        protobuf.setString(2, domain);
        protobuf.setString(3, user);
        protobuf.setString(4, resource);
        protobuf.setString(5, token);
        protobuf.setString(6, deviceId);
        protobuf.setBool(12, adaptiveHeartbeat);
        if (useRmq) {
            protobuf.setLong(7, lastRmqId);
        }
        if (useRmq2) {
            protobuf.setBool(14, true); // use rmq2
            if (persistentIds != null)
                for (String persistentId : persistentIds)
                    protobuf.addString(10, persistentId);
            if (Rmq2Manager.getIncludeStreamIdInProtobuf())
                protobuf.setBool(11, true);
        }
        if (compress > 0) {
            protobuf.setInt(9, compress);
        }
        if (heartbeatStat != null) {
            // The stat is nested as a HEARTBEAT_STAT message with ip in field 1, timeout in 2 and
            // interval in 3.
            ProtoBuf heartbeatStatProto = new ProtoBuf(GtalkCoreMessageTypes.HEARTBEAT_STAT);
            heartbeatStatProto.setBool(2, heartbeatStat.timeout);
            heartbeatStatProto.setLong(3, heartbeatStat.interval);
            heartbeatStatProto.setString(1, heartbeatStat.ip);
            protobuf.addProtoBuf(13, heartbeatStatProto);
        }
        if (settings != null) {
            // Settings are written in the map's entry iteration order.
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                ProtoBuf setting = new ProtoBuf(GtalkCoreMessageTypes.SETTING);
                setting.setString(Setting.NAME, entry.getKey());
                setting.setString(Setting.VALUE, entry.getValue());
                protobuf.addProtoBuf(8, setting);
            }
        }
        return protobuf;
    }
}
