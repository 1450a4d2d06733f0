/*
 * Declares no tags, matching the CLOSE type, which has no fields.
 */
package com.google.android.gtalkservice.proto;

public interface Close {
}
