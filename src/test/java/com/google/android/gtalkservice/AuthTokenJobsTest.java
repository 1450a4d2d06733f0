/*
 * Drives the talk service on a stubbed device and server through three sign-in failures. The first
 * stores a token the server rejects, restarts the service and checks that the token is replaced
 * with the account's configured one. The second keeps the server rejecting the token until exactly
 * one notification appears, then follows it into the dialog and retries after restoring the token.
 * The third checks which error's account the notification opens. The connection helpers come from
 * ConnectionJobsTest.
 */
package com.google.android.gtalkservice;

import static com.google.android.gtalkservice.ConnectionJobsTest.ALICE;
import static com.google.android.gtalkservice.ConnectionJobsTest.connected;
import static com.google.android.gtalkservice.ConnectionJobsTest.disconnected;
import static com.google.android.gtalkservice.ConnectionJobsTest.reconnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gtalkservice.service.StatusBarNotifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.StubConfig;

/** A refused token is refreshed; repeated refusals tell the user, whose Retry signs in again. */
@RunWith(RobolectricTestRunner.class)
public class AuthTokenJobsTest {
    @Rule
    public final Device device = new Device();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void expiredTokenIsRefreshedThroughTheAccountManager() throws Exception {
        assertTrue(connected(device, 1));
        // The token the device holds expired while the service was stopped.
        AccountManager accounts = AccountManager.get(mApp);
        Account alice = new Account(ALICE, "com.google");
        // Stores a token the server does not accept; restarting the service makes the next sign-in
        // use it.
        accounts.setAuthToken(alice, "mail", "expired-token");
        device.stopService();
        device.startService();
        // The refusal must be reported as AUTH_EXPIRED, and the reconnect that follows succeeds
        // only once the stored token equals the account's configured token from StubConfig.
        assertEquals(ConnectionError.AUTH_EXPIRED, disconnected(device, 2));
        assertTrue(reconnected(device, 2));
        assertEquals(StubConfig.accounts().get(ALICE), accounts.peekAuthToken(alice, "mail"));
    }

    @Test
    public void repeatedRefusalsPostTheNotificationWhoseDialogRetries() throws Exception {
        assertTrue(connected(device, 1));
        // The server no longer takes the account's token (its password changed) and drops it.
        device.server().setToken(ALICE, "changed-at-the-server");
        device.server().disconnect(ALICE);
        NotificationManager notifications =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Advances the stubbed clock in 10 s steps, at most 30 of them (300 s), stopping as soon
        // as any notification is posted, so retry delays pass without real waiting.
        for (int i = 0; i < 30 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            device.advance(10000);
        }
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        int refusals = 0;
        // Counts DISCONNECTED broadcasts whose err extra is AUTH_EXPIRED; a broadcast with no err
        // reads as -1 and is not counted, and exactly three refusals must come before the
        // notification.
        for (Intent intent : device.broadcasts(Device.DISCONNECTED)) {
            refusals += intent.getIntExtra("err", -1) == ConnectionError.AUTH_EXPIRED ? 1 : 0;
        }
        assertEquals(3, refusals);

        // The user taps the notification and, the account mended, retries.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        notification.contentIntent.send();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ConnectionAuthErrorDialog.class.getName(),
                started.getComponent().getClassName());
        // The token is restored before the click so the retried sign-in can succeed.
        device.server().setToken(ALICE, StubConfig.accounts().get(ALICE));
        ConnectionAuthErrorDialog dialog =
                Robolectric.buildActivity(ConnectionAuthErrorDialog.class, started).setup().get();
        // android.R.id.button1 is the dialog's positive button, here Retry.
        dialog.findViewById(android.R.id.button1).performClick();
        IImSession session = device.gtalk().getDefaultConnection().getDefaultImSession();
        // Waits up to 10 s for the session to be online, the dialog to be finishing and the server
        // to show the account signed in.
        assertTrue(device.await(() -> session.getConnectionState().isOnline()
                && dialog.isFinishing() && device.server().signedIn(ALICE), 10000));
    }

    @Test
    public void authErrorNotificationOpensTheDialogOfTheLatestError() throws Exception {
        StatusBarNotifier notifier = device.service().getStatusBarNotifier();
        // After two calls, the first posted notification must open the dialog for the second
        // call's account id 2 and username.
        notifier.notifyAuthError(1, ALICE, 1);
        notifier.notifyAuthError(1, "bob@localhost", 2);
        NotificationManager notifications =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(2, started.getLongExtra("accountId", 0));
        assertEquals("bob@localhost", started.getStringExtra("username"));
    }
}
