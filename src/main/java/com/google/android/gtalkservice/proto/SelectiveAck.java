/*
 * A single part number, 1, for a selective acknowledgement's id.
 */
package com.google.android.gtalkservice.proto;

public interface SelectiveAck {
  public static final int ID = 0x1;
}
