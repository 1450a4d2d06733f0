// Declares the host's parcelable for the project's AIDL (Debian ships no framework.aidl).
package android.graphics;

parcelable Bitmap;
