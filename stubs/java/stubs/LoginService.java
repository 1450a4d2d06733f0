/*
 * Stand-in for the device's sign-in service (an outside app; not rebuilt), bound through
 * GoogleLoginServiceConstants.SERVICE_INTENT. It answers IGoogleLoginService from
 * stubs/accounts.properties: the first account is the primary one, and the Android id is the
 * setting "android_id". A token it peeks is the one the device holds in its AccountManager (type
 * "com.google"), which the device stand-in fills from the accounts file. The device stand-in
 * delivers its binder for SERVICE_INTENT, e.g.
 * shadowOf(app).setComponentNameAndServiceForBindService(
 *         SERVICE_INTENT.getComponent(), new LoginService().onBind(SERVICE_INTENT)).
 */
package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.googleapps.IGoogleLoginService;

public class LoginService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new IGoogleLoginService.Stub() {
            public String getAccount(boolean requireGoogle) {
                String[] accounts = getAccounts();
                return accounts.length == 0 ? null : accounts[0];
            }

            public String[] getAccounts() {
                return StubConfig.accounts().keySet().toArray(new String[0]);
            }

            public String peekCredentials(String username, String authType) {
                return AccountManager.get(LoginService.this).peekAuthToken(
                        new Account(username, "com.google"), authType);
            }

            public long getAndroidId() {
                return Long.parseLong(StubConfig.setting("android_id", "3141592653589793"));
            }
        };
    }
}
