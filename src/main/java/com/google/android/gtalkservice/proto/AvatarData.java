/*
 * Names field tags 1 and 2 for an avatar's type and photo.
 */
package com.google.android.gtalkservice.proto;

public interface AvatarData {
	
	public static final int TYPE = 1;
	public static final int PHOTO = 2;
}
