/*
 * Names tag 1, the only field of the CHAT_READ extension type.
 */
package com.google.android.gtalkservice.proto;

public interface ChatRead {

	public static final int USER = 1;
}
