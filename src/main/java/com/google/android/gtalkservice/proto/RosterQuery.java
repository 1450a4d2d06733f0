/*
 * Integer part numbers 1 to 5 for a roster query, including requested avatar dimensions.
 */
package com.google.android.gtalkservice.proto;

public interface RosterQuery {
  public static final int ETAG = 1;
  public static final int NOT_MODIFIED = 2;
  public static final int ITEM = 3;
  public static final int AVATAR_WIDTH = 4;
  public static final int AVATAR_HEIGHT = 5;
}
