/*
 * Integer constants for a roster item: part numbers 1 to 8, then separate value sets for the
 * "sub", "ask" and "display" attributes, each starting at 0. The numbers overlap across sets
 * (SUBSCRIPTION and SUBSCRIPTION_TYPE_BOTH are both 3), so which set a number belongs to depends
 * on where it is read.
 */
package com.google.android.gtalkservice.proto;

public interface RosterItem {
  public static final int JID = 0x1;
  public static final int NAME = 0x2;
  public static final int SUBSCRIPTION = 0x3;
  public static final int ASK = 0x4;
  public static final int GROUP = 0x5;
  public static final int QUICK_CONTACT = 0x6;
  public static final int DISPLAY = 0x7;
  public static final int REJECTED = 0x8;
  
  // Values for the "sub" attribute.
  public static final int SUBSCRIPTION_TYPE_NONE = 0;
  public static final int SUBSCRIPTION_TYPE_TO = 1;
  public static final int SUBSCRIPTION_TYPE_FROM = 2;
  public static final int SUBSCRIPTION_TYPE_BOTH = 3;
  /**
   * REMOVE takes 4, one past BOTH, in the same "sub" value set.
   */
  public static final int SUBSCRIPTION_TYPE_REMOVE = 4;
  
  // Values for the "ask" attribute.
  public static final int ASK_TYPE_SUBSCRIBE = 0;
  
  // Values for the "display" attribute
  public static final int DISPLAY_TYPE_BLOCKED = 0;
  public static final int DISPLAY_TYPE_HIDDEN = 1;
  public static final int DISPLAY_TYPE_PINNED = 2;
}
