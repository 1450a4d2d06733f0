/*
 * Part numbers for a status list entry: 1 for show, 2 for status.
 */
package com.google.android.gtalkservice.proto;

public interface StatusList {
  public static final int SHOW = 0x1;
  public static final int STATUS = 0x2;
}
