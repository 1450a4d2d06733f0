/*
 * Part numbers 1 to 10 for a shared status, covering its limits, the current status and show, and
 * the status list. The last one is written in hex as 0x0A, which is 10. Two "show" values follow,
 * 0 for default and 1 for DND, used for both the shared status and the status list.
 */
package com.google.android.gtalkservice.proto;

public interface SharedStatus {
  public static final int STATUS_MAX = 0x1;
  public static final int STATUS_LIST_MAX = 0x2;
  public static final int STATUS_LIST_CONTENTS_MAX = 0x3;
  public static final int STATUS = 0x4;
  public static final int SHOW = 0x5;
  public static final int STATUS_LIST = 0x6;
  public static final int STATUS_LIST_SHOW = 0x7;
  public static final int STATUS_LIST_STATUS = 0x8;
  public static final int INVISIBLE = 0x9;
  public static final int STATUS_MIN_VERSION = 0x0A; 
  
  // Value for the "show" fields (shared status and status list).
  public static final int SHOW_TYPE_DEFAULT = 0;
  public static final int SHOW_TYPE_DND = 1;
}
