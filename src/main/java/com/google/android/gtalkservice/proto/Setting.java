/*
 * Part numbers for a setting: 1 for its name, 2 for its value.
 */
package com.google.android.gtalkservice.proto;

public interface Setting {
  public static final int NAME = 0x1;
  public static final int VALUE = 0x2;
}
