/*
 * Names tags 1 and 2 of the APP_DATA message type.
 */
package com.google.android.gtalkservice.proto;

public interface AppData {
	public static final int KEY = 1;
	public static final int VALUE = 2;
}
