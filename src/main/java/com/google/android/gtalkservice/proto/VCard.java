/*
 * Part numbers 1 to 5 for a vCard, from version through modified.
 */
package com.google.android.gtalkservice.proto;

public interface VCard {
  public static final int VERSION = 0x1;
  public static final int FULL_NAME = 0x2;
  public static final int PHOTO = 0x3;
  public static final int AVATAR_HASH = 0x4;
  public static final int MODIFIED = 0x5;
}
