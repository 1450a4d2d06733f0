/*
 * Stand-in for the constants of the device's sign-in service (an outside app): the intent that
 * binds it, naming its component, here the stand-in stubs.LoginService in this app's package.
 */
package com.google.android.googlelogin;

import android.content.ComponentName;
import android.content.Intent;

public class GoogleLoginServiceConstants {
    public static final Intent SERVICE_INTENT = new Intent().setComponent(new ComponentName(
            "com.google.android.apps.gtalkservice", "stubs.LoginService"));
}
