/*
 * Names tags 1 to 3 for an error stanza's type, code and text.
 */
package com.google.android.gtalkservice.proto;

public interface ErrorStanza {
	
	public static final int TYPE = 1;
	public static final int CODE = 2;
	public static final int TEXT = 3;
}
