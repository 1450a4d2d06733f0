/*
 * Stand-in for the platform's android.net.NetworkConnectivityListener, which the SDK 35 host
 * lacks: follows the host's ConnectivityManager.CONNECTIVITY_ACTION broadcasts, keeps the network
 * that the last one was about and whether any network is left (CONNECTED, NOT_CONNECTED), and
 * sends each registered handler its message on every broadcast.
 */
package android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class NetworkConnectivityListener {
    public enum State {
        UNKNOWN,
        CONNECTED,
        NOT_CONNECTED
    }

    private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    private Context mContext;
    private State mState = State.UNKNOWN;
    private NetworkInfo mNetworkInfo;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            synchronized (NetworkConnectivityListener.this) {
                mState = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                        ? State.NOT_CONNECTED : State.CONNECTED;
                mNetworkInfo = info != null ? info : activeNetworkInfo(context);
                for (Map.Entry<Handler, Integer> e : mHandlers.entrySet()) {
                    e.getKey().sendMessage(e.getKey().obtainMessage(e.getValue()));
                }
            }
        }
    };

    private static NetworkInfo activeNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    /** Starts following the broadcasts, from the network that is active now. */
    public synchronized void startListening(Context context) {
        if (mContext == null) {
            mContext = context;
            mNetworkInfo = activeNetworkInfo(context);
            mState = mNetworkInfo != null && mNetworkInfo.isConnected()
                    ? State.CONNECTED : State.NOT_CONNECTED;
            context.registerReceiver(mReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void stopListening() {
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
            mNetworkInfo = null;
            mState = State.UNKNOWN;
        }
    }

    public synchronized void registerHandler(Handler target, int what) {
        mHandlers.put(target, what);
    }

    public synchronized void unregisterHandler(Handler target) {
        mHandlers.remove(target);
    }

    public synchronized State getState() {
        return mState;
    }

    /** The network of the last broadcast (or the active one at start), or null. */
    public synchronized NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }
}
