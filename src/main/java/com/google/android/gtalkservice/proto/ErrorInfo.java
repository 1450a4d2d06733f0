/*
 * Names tags 1 and 2 of the ERROR_INFO message type.
 */
package com.google.android.gtalkservice.proto;

public interface ErrorInfo {

	public static final int CODE = 1;
	public static final int MESSAGE = 2;
}
