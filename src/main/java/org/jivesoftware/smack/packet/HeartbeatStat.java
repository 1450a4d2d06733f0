/*
 * Plain holder for one heartbeat result: whether it timed out, the interval and an ip. toString
 * prints all three, with a null ip shown as "null".
 */
package org.jivesoftware.smack.packet;

public class HeartbeatStat {
    public boolean timeout;
    public long interval;
    public String ip;

    public HeartbeatStat(boolean timeout, long interval, String ip) {
        this.timeout = timeout;
        this.interval = interval;
        this.ip = ip;
    }
    public String toString() {
        return "Heartbeat Stat: timeout=" + timeout + ",interval=" + interval + ",ip=" + ip;
    }
}
