/*
 * Names tags 1 and 2 for discovery identity and feature fields.
 */
package com.google.android.gtalkservice.proto;

public interface DiscoveryResponse {

	public static final int IDENTITY = 1;
	public static final int FEATURE = 2;
}
