/*
 * Holds heartbeat settings in public mutable fields with no validation.
 */
package org.jivesoftware.smack.packet;

public class HeartbeatConfig {
    /**
     * Boxed so that null can mean not given; toString then omits it.
     */
    public Boolean uploadStat;
    public long interval;
    public String ip;

    public HeartbeatConfig(Boolean uploadStat, long interval, String ip) {
        this.uploadStat = uploadStat;
        this.interval = interval;
        this.ip = ip;
    }
    /**
     * Lists only the parts that are set: uploadStat when non-null, interval when positive and ip
     * when non-null. The later parts each start with a comma, so interval 30000 alone gives
     * "Heartbeat Config: ,interval=30000".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Heartbeat Config: ");
        if (uploadStat != null) {
            sb.append("uploadStat=");
            sb.append(uploadStat.booleanValue());
        }        
        if (interval>0) {
            sb.append(",interval=");
            sb.append(interval);
        }
        if (ip != null) {
            sb.append(",ip=");
            sb.append(ip);
        }
        return sb.toString();
    }
}
