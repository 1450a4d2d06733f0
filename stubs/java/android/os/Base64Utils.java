/*
 * Stand-in for the platform's android.os.Base64Utils, which the SDK 35 host lacks: decodes the
 * standard Base64 that org.jivesoftware.smack.util.StringUtils.encodeBase64 writes, handing on to
 * the host's android.util.Base64.
 */
package android.os;

import android.util.Base64;

public class Base64Utils {
    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
