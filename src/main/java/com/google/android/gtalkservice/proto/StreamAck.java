/*
 * Declares no constants at all, unlike the sibling part-number interfaces.
 */
package com.google.android.gtalkservice.proto;

public interface StreamAck {
}
