/*
 * Stand-in (part of the device stand-in) for the host's PowerManager.WakeLock: Robolectric's
 * shadow, with acquire() synchronized like its release(). The service takes and drops its
 * reference-counted wake locks on several threads at once (the connection's reader and listener
 * threads, the main thread); Robolectric's unsynchronized acquire() can lose a count then, and a
 * later release() fails with "WakeLock under-locked".
 */
package stubs;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.WakeLock.class)
public class ShadowWakeLock extends ShadowPowerManager.ShadowWakeLock {
    @Implementation
    @Override
    protected synchronized void acquire() {
        super.acquire();
    }
}
