/*
 * Login result packet filled through setters with the jid, server settings and heartbeat config.
 * toXML uses the jid to choose between a success form and a failure form. toProtoBuf throws
 * UnsupportedOperationException, so only XML rendering is available.
 */
package org.jivesoftware.smack.packet;

import android.text.TextUtils;

import com.google.common.io.protocol.ProtoBuf;

import java.util.Map;

public class LoginResponse extends Packet {
    private String jid;
    private Map<String, String> settings;
    /**
     * When null, no config element is written.
     */
    private HeartbeatConfig heartbeatConfig;

    public String getJid() {
        return jid;
    }

    public Map<String, String> getSettings() {
        return settings;
    }
       
    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    public HeartbeatConfig getHeartbeatConfig() {
        return heartbeatConfig;
    }

    public void setHeartbeatConfig(HeartbeatConfig config) {
        this.heartbeatConfig = config;
    }


    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * A non-empty jid selects the success form: the jid, any stream ids other than -1, an optional
     * config element and one setting element per entry. A null or empty jid selects the failure
     * form, which holds only the error XML, and only if an error is set. For example, jid "a@b"
     * with interval 60000 and no uploadStat or ip gives <config interval-ms="60000" />.
     */
    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<login-response id=\"");
        sb.append(getPacketID());
        if (!TextUtils.isEmpty(jid)) {
            sb.append("\" jid=\"");
            sb.append(jid);
            sb.append("\" ");

            int last_stream_id = getLastStreamId();
            if (last_stream_id != -1)
                sb.append("last_stream_id=\"").append(last_stream_id).append("\" ");

            int stream_id = getStreamId();
            if (stream_id != -1)
                sb.append("stream_id=\"").append(stream_id).append("\" ");

            sb.append(">");

            if (heartbeatConfig != null) {
                sb.append("<config");
                if(heartbeatConfig.uploadStat != null) {
                sb.append(" upload-stat=\"");
                // true is written as "enabled" and false as "disabled"; null omits the attribute.
                sb.append(heartbeatConfig.uploadStat.booleanValue() ? "enabled" : "disabled");
                sb.append("\"");
                }
                // Zero or negative intervals are left out.
                if(heartbeatConfig.interval > 0) {
                    sb.append(" interval-ms=\"");
                    sb.append(heartbeatConfig.interval);
                    sb.append("\"");
                }
                if(heartbeatConfig.ip != null) {
                    sb.append(" ip=\"");
                    sb.append(heartbeatConfig.ip);
                    sb.append("\"");
                }
                sb.append(" />");
            }

            if (settings != null) {
                for (Map.Entry<String, String> entry : settings.entrySet()) {
                    sb.append("<setting name=\"").append(entry.getKey()).append("\" ");
                    sb.append("value=\"").append(entry.getValue()).append("\" />");
                }
            }
        } else {
            sb.append("\">");
            XMPPError error = getError();
            if (error != null) {
                sb.append(error.toXML());
            }
        }
        sb.append("</login-response>");
        return sb.toString();
    }

    public ProtoBuf toProtoBuf() {
        throw new UnsupportedOperationException("LoginResponse.toProtoBuf() should not be called!");
    }
}
