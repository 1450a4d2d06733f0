/*
 * Part numbers for a stream error: 1 for its type, 2 for its text.
 */
package com.google.android.gtalkservice.proto;

public interface StreamErrorStanza {
  public static final int TYPE = 0x1;
  public static final int TEXT = 0x2;
}
