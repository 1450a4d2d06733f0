/*
 * Opens the auth-error dialog activity with the extras its notification puts on the intent. It
 * checks that the title, message and both buttons show the app's string resources, and that cancel
 * finishes the activity.
 */
package com.google.android.gtalkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.gtalkservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionAuthErrorDialogTest {

    @Test
    public void showsTheAuthErrorFromTheStringsAndCancelCloses() {
        // The extras the auth-error notification puts on its intent.
        Intent intent = new Intent()
                .putExtra("accountId", 7L)
                .putExtra("username", "alice@localhost");
        ActivityController<ConnectionAuthErrorDialog> controller =
                Robolectric.buildActivity(ConnectionAuthErrorDialog.class, intent).setup();
        ConnectionAuthErrorDialog dialog = controller.get();

        // The alert title view's id belongs to the platform's "android" package and is not public,
        // so it is looked up by name at runtime.
        int titleId = dialog.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = dialog.findViewById(titleId);
        TextView message = dialog.findViewById(android.R.id.message);
        // button1 is the dialog's positive button, here retry, and button2 its negative one,
        // cancel.
        Button retry = dialog.findViewById(android.R.id.button1);
        Button cancel = dialog.findViewById(android.R.id.button2);
        assertEquals(dialog.getString(R.string.conn_auth_error_title), title.getText().toString());
        assertEquals(dialog.getString(R.string.conn_auth_error_message),
                message.getText().toString());
        assertEquals(dialog.getString(R.string.conn_auth_error_button_retry),
                retry.getText().toString());
        assertEquals(dialog.getString(R.string.conn_auth_error_button_cancel),
                cancel.getText().toString());

        cancel.performClick();
        // Idling the main looper runs the work queued by the click before the test checks whether
        // the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }
}
