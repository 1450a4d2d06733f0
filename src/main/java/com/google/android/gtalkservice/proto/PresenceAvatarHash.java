/*
 * A single int constant, 1, numbering the hash field of an avatar hash.
 */
package com.google.android.gtalkservice.proto;

public interface PresenceAvatarHash {
    int HASH = 1;
}
