/*
 * Shows an alert after a connection's authentication failed, offering Retry or Cancel for the
 * account id and username in the launching intent. Retry binds to the service in this same
 * package; once connected, it asks that account's session to log in again and then closes. Cancel
 * just closes. onStop unbinds whenever a binding produced a service, which also covers the close
 * that follows a retry.
 */
package com.google.android.gtalkservice;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.google.android.apps.gtalkservice.R;

public class ConnectionAuthErrorDialog extends AlertActivity implements DialogInterface.OnClickListener {

    private IGTalkService mService = null;
    
    private long mAccountId;
    private String mUsername;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 marks a missing extra. loginSession skips the retry for any negative id or empty
        // username.
        mAccountId = intent.getLongExtra("accountId", -1);
        mUsername = intent.getStringExtra("username");

        if (LogTag.sDebug) {
            Log.d("GTalkService", "[ConnectionAuthErrorDialog]: mAccountId=" + mAccountId + 
                    ",mUsername=" + mUsername);
        }
        
        AlertController.AlertParams p = mAlertParams;
        p.mIconId = android.R.drawable.ic_dialog_alert;
        p.mTitle = getString(R.string.conn_auth_error_title);
        p.mMessage = getString(R.string.conn_auth_error_message);
        p.mPositiveButtonText = getString(R.string.conn_auth_error_button_retry);
        p.mPositiveButtonListener = this;
        p.mNegativeButtonText = getString(R.string.conn_auth_error_button_cancel);
        p.mNegativeButtonListener = this;
        setupAlert();
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        if (mService != null) {
            unbindService(mConnection);
            mService = null;
        }
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            bindService();
        }
        else {
            finish();
        }
    }
    
    private void bindService() {
        Intent i = new Intent(IGTalkService.class.getName()).setPackage(getPackageName());
        // Flags 0 omit BIND_AUTO_CREATE, so the connection only arrives if the service is already
        // running or is started by something else. Until then the dialog stays open.
        bindService(i, mConnection, 0);
    }
    
    private void loginSession() {
        try {
            if (mService == null) {
                return;
            }
            if (mAccountId >= 0 && !TextUtils.isEmpty(mUsername)) {
                IImSession session = mService.getImSessionForAccountId(mAccountId);
                // If the account has no session, nothing is retried, but onServiceConnected still
                // finishes the dialog.
                if (session != null) {
                    session.login(mUsername, null, true);
                }
            }
        } catch (RemoteException re) {
            Log.w("GTalkService", "[ConnectionAuthErrorDialog] login failed: " + re);
        } 
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mService must be set before loginSession, which returns early while it is null.
            // finish then leads to onStop, which unbinds because mService is now non-null.
            mService = IGTalkService.Stub.asInterface(service);
            loginSession();
            finish();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    
}
