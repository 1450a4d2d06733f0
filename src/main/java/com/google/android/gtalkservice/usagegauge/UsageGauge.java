/*
 * Keeps process-wide traffic statistics for a connection that cover only a recent window of time.
 * Each call to update or updateHeartbeat sorts a packet into a type and subtype, adds one to that
 * pair's count Stat and the packet size to its size Stat, and always adds to the received or sent
 * totals. Every Stat sums only the last sInterval milliseconds of wall-clock time, so older
 * traffic drops out of the results. All public methods synchronize on the class, so dump reads the
 * maps and totals while no update is running.
 */
package com.google.android.gtalkservice.usagegauge;

import com.google.android.gtalkservice.extensions.PostAuthBatchQuery;
import com.google.android.gtalkservice.rmq.RmqPacket;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.DataMessage;
import org.jivesoftware.smack.packet.HttpRequest;
import org.jivesoftware.smack.packet.HttpResponse;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoginRequest;
import org.jivesoftware.smack.packet.LoginResponse;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * This class collects information about the number of packets (and their total
 * size, if it is available) of a connection wrt different types.
 *
 */
public class UsageGauge {

  /**
   * 12 * 3600 * 1000 = 43,200,000 fits in int arithmetic; Stat splits it into 30 slots of
   * 1,440,000 ms (24 minutes) each.
   */
  public static final long DEFAULT_INTERVAL = 12 * 3600 * 1000; // 12 hours

  public static final String USAGE_TYPE_TALK = "talk";
  public static final String USAGE_TYPE_CONNECTION = "connection";
  public static final String USAGE_TYPE_MISC = "miscellaneous";
  public static final String USAGE_TYPE_DATA = "data message";

  public static final String USAGE_SUBTYPE_CHAT = "chat";
  public static final String USAGE_SUBTYPE_PRESENCE = "presence";
  public static final String USAGE_SUBTYPE_IQ = "iq";
  public static final String USAGE_SUBTYPE_LOGIN = "login";
  public static final String USAGE_SUBTYPE_HTTP = "tunnelled http";
  public static final String USAGE_SUBTYPE_HEARTBEAT = "heartbeat";

  /**
   * Pair of outer and inner map keys for one packet; built fresh for each packet and used only to
   * index the two maps.
   */
  private static class UsageType {
     String type;
     String subtype;
     public UsageType(String t, String s) {
       type = t;
       subtype = s;
     }
   }

  /**
   * Must stay declared above the TOTAL_* fields: it is not a constant, so static initializers run
   * in text order, and a Stat built while it is still 0 gets slotMillis 0 and divides by zero on
   * its first use.
   */
  private static long sInterval = DEFAULT_INTERVAL;

  // a map of <usage-type, map<usage-subtype, value>>
  // For ex, to get the packet sent count for presence do:
  // Map<String, Stat> packetCount = PACKET_COUNT_MAP.get(USAGE_TYPE_TALK);
  // Stat presCount = packetCount.get(USAGE_SUBTYPE_PRESENCE);
  private static final Map<String, Map<String, Stat>> PACKET_COUNT_MAP =
      new TreeMap<String, Map<String, Stat>>();

  /**
   * Same two-level key layout as PACKET_COUNT_MAP but sums bytes; every writer updates both maps
   * with the same keys, and dump relies on that when it looks up the size Stat for each counted
   * subtype.
   */
  private static final Map<String, Map<String, Stat>> PACKET_SIZE_MAP =
      new TreeMap<String, Map<String, Stat>>();

  private static final Stat TOTAL_RECEIVED_PACKET_COUNT = new Stat(sInterval);
  private static final Stat TOTAL_RECEIVED_PACKET_SIZE = new Stat(sInterval);
  private static final Stat TOTAL_SENT_PACKET_COUNT = new Stat(sInterval);
  private static final Stat TOTAL_SENT_PACKET_SIZE = new Stat(sInterval);

  private UsageGauge() {}

  /**
   * A null packet, or one of an unrecognized class, still counts toward the totals and only the
   * per-type breakdown is skipped, so the breakdown percentages can add up to less than 100.
   */
  public static synchronized void update(Packet packet, long packetSize, boolean received) {
    UsageType usageType = getPacketUsageType(packet);
    if (usageType != null) {
      updateStatInMap(PACKET_COUNT_MAP, usageType.type, usageType.subtype, 1);
      updateStatInMap(PACKET_SIZE_MAP, usageType.type, usageType.subtype, packetSize);
    }
    updateTotalStats(packetSize, received);
  }

  /**
   * Heartbeats are counted under connection/heartbeat without looking at any packet object.
   */
  public static synchronized void updateHeartbeat(long packetSize, boolean received) {
    updateStatInMap(PACKET_COUNT_MAP, USAGE_TYPE_CONNECTION, USAGE_SUBTYPE_HEARTBEAT, 1);
    updateStatInMap(PACKET_SIZE_MAP, USAGE_TYPE_CONNECTION, USAGE_SUBTYPE_HEARTBEAT, packetSize);
    updateTotalStats(packetSize, received);
  }

  private static void updateTotalStats(long packetSize, boolean received) {
    if (received) {
      TOTAL_RECEIVED_PACKET_COUNT.incBy(1);
      TOTAL_RECEIVED_PACKET_SIZE.incBy(packetSize);
    } else {
      TOTAL_SENT_PACKET_COUNT.incBy(1);
      TOTAL_SENT_PACKET_SIZE.incBy(packetSize);
    }
  }

  /**
   * Creates the inner TreeMap and the Stat on the first use of a key pair, so the maps hold only
   * pairs seen at least once; each new Stat takes the current sInterval.
   */
  private static void updateStatInMap(Map<String, Map<String, Stat>> map, String key1,
      String key2, long value) {
    Map<String, Stat> subMap = map.get(key1);
    if (subMap == null) {
      subMap = new TreeMap<String, Stat>();
      map.put(key1, subMap);
    }
    Stat stat = subMap.get(key2);
    if (stat == null) {
      stat = new Stat(sInterval);
      subMap.put(key2, stat);
    }

    stat.incBy(value);
  }

  /**
   * Order matters: an RmqPacket is first unwrapped once to the packet it carries, DataMessage is
   * tested inside the Message branch so it is not counted as chat, and PostAuthBatchQuery is
   * tested before the generic IQ case. A packet that matches no branch yields null.
   */
  private static UsageType getPacketUsageType(Packet original) {
    if (original != null) {
      Packet packet = original;
      if (packet instanceof RmqPacket) {
        packet = ((RmqPacket)packet).getOriginalPacket();
      }
      if (packet instanceof Message) {
        if (packet instanceof DataMessage) {
          return new UsageType(USAGE_TYPE_DATA, getDataMessageTarget((DataMessage)packet));
        } else {
          return new UsageType(USAGE_TYPE_TALK, USAGE_SUBTYPE_CHAT);
        }
      } else if (packet instanceof Presence || packet instanceof BatchPresence) {
        return new UsageType(USAGE_TYPE_TALK, USAGE_SUBTYPE_PRESENCE);
      } else if (packet instanceof IQ) {
        if (packet instanceof PostAuthBatchQuery) {
          return new UsageType(USAGE_TYPE_CONNECTION, USAGE_SUBTYPE_LOGIN);
        } else {
          // check for other types of IQ - like those used for
          // phone account stuff, media share, etc.
          return new UsageType(USAGE_TYPE_TALK, USAGE_SUBTYPE_IQ);
        }
      } else if (packet instanceof LoginRequest || packet instanceof LoginResponse) {
        return new UsageType(USAGE_TYPE_CONNECTION, USAGE_SUBTYPE_LOGIN);
      } else if (packet instanceof HttpRequest || packet instanceof HttpResponse) {
        return new UsageType(USAGE_TYPE_MISC, USAGE_SUBTYPE_HTTP);
      }
    }
    return null;
  }

  private static String getDataMessageTarget(DataMessage message) {
    // The maps take no null key, and a data message may come without a category.
    return String.valueOf(message.getCategory());
  }

  /**
   * Integer division truncates, e.g. 1500 bytes over 4 packets gives "375"; a zero denominator, as
   * when nothing was seen in the window, prints "-".
   */
  private static String getQuotientString(long numerator, long denominator) {
    if (denominator == 0) {
      return "-"; // can't divide by 0
    }
    return String.valueOf(numerator / denominator);
  }

  /**
   * Dumps all the stats collected by this class to the specified writer.
   *
   * @param writer {@link PrintWriter} where the stats should be dumped.
   */
  public static synchronized void dump(PrintWriter writer) {
    // Integer division reports whole hours; 43,200,000 ms becomes 12.
    writer.println("Transmission statistics: (last " + (sInterval / 1000 / 3600) + " hours)");
    writer.println("----------------------------------------");
    writer.println("");
    long receivedPacketCount = TOTAL_RECEIVED_PACKET_COUNT.get();
    long sentPacketCount = TOTAL_SENT_PACKET_COUNT.get();
    long totalPacketCount = receivedPacketCount + sentPacketCount;
    writer.println("Packet count (received/sent/total): " + receivedPacketCount +
        " / " + sentPacketCount + " / " + totalPacketCount);
    long receivedPacketSize = TOTAL_RECEIVED_PACKET_SIZE.get();
    long sentPacketSize = TOTAL_SENT_PACKET_SIZE.get();
    long totalPacketSize = receivedPacketSize + sentPacketSize;
    writer.println("Packet size (received/sent/total): " + receivedPacketSize +
        " / " + sentPacketSize + " / " + totalPacketSize);
    writer.println("Average packet size (received/sent/total): " +
        getQuotientString(receivedPacketSize, receivedPacketCount) + " / " +
        getQuotientString(sentPacketSize, sentPacketCount) + " / " +
        getQuotientString(totalPacketSize, totalPacketCount));
    writer.println("Packet breakdown by types (type: count/count percentage/size percentage): ");
    // TreeMap iteration prints types and subtypes in sorted key order. A subtype whose traffic has
    // aged out of the window is still listed, with zero values.
    for (Entry<String, Map<String, Stat>> countEntry : PACKET_COUNT_MAP.entrySet()) {
      String type = countEntry.getKey();
      Map<String, Stat> typeCountMap = countEntry.getValue();
      Map<String, Stat> typeSizeMap = PACKET_SIZE_MAP.get(type);
      writer.println("  " + type + ":");
      for (Entry<String, Stat> typeCountMapEntry : typeCountMap.entrySet()) {
        String subtype = typeCountMapEntry.getKey();
        long packetCount = typeCountMapEntry.getValue().get();
        // Not null, because each count entry was created together with its size entry.
        long packetSize = typeSizeMap.get(subtype).get();
        // Percentages are taken against the totals, which include unclassified packets, and they
        // truncate: 7 of 30 packets gives 700 / 30 = "23".
        writer.println("    " + subtype + ": " + packetCount + " / " +
            getQuotientString(packetCount * 100, totalPacketCount) + "% / " +
            getQuotientString(packetSize * 100, totalPacketSize) + "%");
      }
    }
  }
}
