/*
 * Names tags 1 and 2 of EXTENSION; StreamAck sets both of them.
 */
package com.google.android.gtalkservice.proto;

public interface Extension {
	
	public static final int ID = 1;
	public static final int DATA = 2;
}
