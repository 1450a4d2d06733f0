/*
 * Int constants 1 to 3 numbering the fields of presence capabilities.
 */
package com.google.android.gtalkservice.proto;

public interface PresenceCapabilities {
    int CAPABILITY = 1;

    int CAPABILITY_NODE = 2;

    int CAPABILITY_VERSION = 3;
}
