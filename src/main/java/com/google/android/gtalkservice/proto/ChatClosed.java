/*
 * Names tag 1, the only field of the CHAT_CLOSED extension type.
 */
package com.google.android.gtalkservice.proto;

public interface ChatClosed {

	public static final int USER = 1;
}
