/*
 * Declares a single field tag, 1, under the name NOTUSED.
 */
package com.google.android.gtalkservice.proto;

public interface DiscoveryRequest {

	public static final int NOTUSED = 1;
}
