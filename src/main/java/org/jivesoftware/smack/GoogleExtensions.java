/*
 * Holds string constants for the roster namespace and for the client capability advertisement,
 * plus one process-wide flag that defaults to true and is read and written through the two static
 * accessors.
 */
package org.jivesoftware.smack;

public class GoogleExtensions {

    public static final String ROSTER_NAMESPACE = "google:roster";
    /**
     * Has the same value as ROSTER_NAMESPACE.
     */
    public static final String EXTENDED_CONTACT_ATTR_FEATURE = "google:roster";

    public static final String ANDROID_CAPABILITY_NODE_DEFAULT = "http://www.android.com/gtalk/client/caps";
    public static final String ANDROID_CAPABILITY_NODE_NO_MOBILE_INDICATOR = "http://www.android.com/gtalk/client/caps2";

    public static final String ANDROID_CAPABILITY_VERSION = "1.1";
    public static final String ANDROID_CAPABILITY_EXT_MUC = "pmuc-v1";

    private static boolean supportsExtendedContactAttr = true;

    public static void setSupportExtendedContactAttribute(boolean support) {
        supportsExtendedContactAttr = support;
    }

    public static boolean getSupportExtendedContactAttribute() {
        return supportsExtendedContactAttr;
    }
}
