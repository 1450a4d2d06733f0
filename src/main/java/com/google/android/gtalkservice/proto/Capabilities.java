/*
 * Names tags 1 to 4 of the CAPABILITIES extension message type.
 */
package com.google.android.gtalkservice.proto;

public interface Capabilities {
	
	public static final int NODE = 1;
	public static final int VER = 2;
	public static final int EXT = 3;
	public static final int HASH = 4;
}
