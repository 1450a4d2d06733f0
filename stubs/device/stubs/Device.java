/*
 * Stand-in (part of the device stand-in) for the device that hosts GTalkService: under
 * Robolectric it plays the host's part for the service and for the client apps of a test.
 *
 * start() starts the chat server stand-in (unless one already listens on the configured port;
 * a port of 0, as in the tests, picks a free one), trusts its certificate through
 * ShadowSSLCertificateSocketFactory, registers the Im provider stand-in and the Gservices store
 * with rows pointing gtalk_hostname, gtalk_secure_port and push_messaging_registration_url at the
 * server's actual ports, delivers the sign-in stand-in's binder for
 * GoogleLoginServiceConstants.SERVICE_INTENT, puts the accounts of stubs/accounts.properties in
 * the AccountManager (type "com.google", token type "mail"), grants the permissions a client
 * holds, lets alarms fire as the clock passes them, records the connection broadcasts, then
 * creates and starts GTalkService through Robolectric's service controller (startService()).
 * Clients bind as on a device: an intent with the action IGTalkService or IDataMessagingService
 * and the app's package gets the binder from the service's own onBind, in any flags.
 *
 * Robolectric's main looper runs only when the test thread idles it and its clock stands still,
 * while the service's worker and the connection threads are real threads that post to it. So the
 * device runs the host only inside await() (idles the looper, moves the clock in step with real
 * time, delivering due messages, alarms and broadcasts) and advance() (moves the clock at once).
 *
 *     @Rule public final Device device = new Device();   // start() before, stop() after a test
 *     IGTalkService gtalk = device.gtalk();               // binds as a client app does
 *     IImSession session = gtalk.getDefaultConnection().getDefaultImSession();
 *     session.login("alice@localhost", null, true);       // as the IM app signs in
 *     assertTrue(device.await(() -> session.getConnectionState().isOnline(), 10000));
 *     device.broadcasts(Device.CONNECTED);                // the recorded intents of that action
 *     device.record("android.intent.action.GTALK_AVATAR_CHANGED"); // records another action
 *     device.advance(60000);                              // the heartbeat alarm falls due
 *     device.deny(Manifest.permission.SEND_HEARTBEAT);    // the app no longer holds it
 *     device.network(false);                              // the host's network goes down
 *     XMPPConnection other = device.connect("alice@localhost", "other"); // a second client
 *     device.server();                                    // the ChatServer (null if external)
 *     device.stopService(); device.startService();        // the host restarts the service
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.apps.gtalkservice.Manifest;
import com.google.android.datamessaging.IDataMessagingService;
import com.google.android.googlelogin.GoogleLoginServiceConstants;
import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.service.GTalkService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SSLXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.ChatServer;

public class Device extends ExternalResource {
    /** Bind actions and the broadcasts recorded from the start. */
    public static final String GTALK_SERVICE = IGTalkService.class.getName();
    public static final String DATA_MESSAGING = IDataMessagingService.class.getName();
    public static final String CONNECTED = "android.intent.action.GTALK_CONNECTED";
    public static final String DISCONNECTED = "android.intent.action.GTALK_DISCONNECTED";
    public static final String HEARTBEAT = "com.google.android.intent.action.GTALK_HEARTBEAT";

    /** A condition that await() checks on the test thread between runs of the host. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Log levels by their initials, from Log.VERBOSE (2) on. */
    private static final String LEVELS = "VDIWEA";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();
    private final Map<ServiceConnection, String> mClients =
            new LinkedHashMap<ServiceConnection, String>();
    private final List<XMPPConnection> mConnections = new ArrayList<XMPPConnection>();
    private Set<Thread> mThreadsBefore;
    private ChatServer mServer;
    private String mHost;
    private int mPort;
    private ServiceController<GTalkService> mController;
    private long mLastStep;

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Sets up the host and the stand-ins, then creates and starts the service. */
    public void start() throws Exception {
        mThreadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // As "setprop log.tag.<tag> <LEVEL>" on a device, e.g. -Dlog.tag.GTalkService=VERBOSE.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("log.tag.")) {
                ShadowLog.setLoggable(name.substring("log.tag.".length()), LEVELS.indexOf(
                        System.getProperty(name).substring(0, 1).toUpperCase()) + 2);
            }
        }
        mLastStep = System.nanoTime();
        mHost = StubConfig.setting("server.host", "localhost");
        mPort = StubConfig.intSetting("server.port", 5228);
        int registrationPort = StubConfig.intSetting("registration.port", 5229);
        X509Certificate certificate;
        if (mPort != 0 && listening(mHost, mPort)) {
            try (InputStream in = new FileInputStream(
                    StubConfig.setting("server.certificate", "target/stubs-server.pem"))) {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(in);
            }
        } else {
            mServer = new ChatServer();
            mServer.start(mPort, registrationPort);
            mPort = mServer.port();
            registrationPort = mServer.registrationPort();
            certificate = mServer.certificate();
        }
        ShadowSSLCertificateSocketFactory.trust(certificate);

        Robolectric.setupContentProvider(ImProvider.class, ImProvider.AUTHORITY);
        Robolectric.setupContentProvider(GservicesProvider.class, GservicesProvider.AUTHORITY);
        gservice("gtalk_hostname", mHost);
        gservice("gtalk_secure_port", String.valueOf(mPort));
        gservice("push_messaging_registration_url",
                "http://" + mHost + ":" + registrationPort + "/register");

        Intent login = GoogleLoginServiceConstants.SERVICE_INTENT;
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(login,
                login.getComponent(),
                Robolectric.setupService(LoginService.class).onBind(login));
        AccountManager accounts = AccountManager.get(mApp);
        for (Map.Entry<String, String> e : StubConfig.accounts().entrySet()) {
            android.accounts.Account account =
                    new android.accounts.Account(e.getKey(), "com.google");
            accounts.addAccountExplicitly(account, null, null);
            accounts.setAuthToken(account, "mail", e.getValue());
        }
        shadowOf(mApp).grantPermissions(Manifest.permission.GTALK_SERVICE,
                Manifest.permission.SEND_DATA_MESSAGE, Manifest.permission.SEND_HEARTBEAT,
                Manifest.permission.RECEIVE_DATA_MESSAGE,
                Manifest.permission.BROADCAST_DATA_MESSAGE);
        // On the host, background data is on (Robolectric's ConnectivityManager starts off).
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
        ShadowAlarmManager.setAutoSchedule(true);
        record(CONNECTED, DISCONNECTED, HEARTBEAT);
        startService();
    }

    private static boolean listening(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void gservice(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        mApp.getContentResolver().insert(Settings.Gservices.CONTENT_URI, values);
    }

    /** Creates the service and starts it as the host does (onCreate, onStartCommand). */
    public GTalkService startService() {
        mController = Robolectric.buildService(GTalkService.class,
                new Intent(GTALK_SERVICE).setPackage(mApp.getPackageName())).create();
        ComponentName name = new ComponentName(mApp, GTalkService.class);
        for (String action : new String[] { GTALK_SERVICE, DATA_MESSAGING }) {
            Intent intent = new Intent(action).setPackage(mApp.getPackageName());
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    mController.get().onBind(intent));
        }
        mController.startCommand(0, 1);
        return mController.get();
    }

    /**
     * Destroys the service as the host does (onDestroy) and runs the host until it is done: its
     * worker thread signs the connections out, then ends; what it posted is then delivered.
     */
    public void stopService() {
        if (mController != null) {
            mController.destroy();
            mController = null;
            await(() -> {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if ("GTalkConnWorker".equals(t.getName())) {
                        return false;
                    }
                }
                return true;
            }, 5000);
            step();
        }
    }

    /**
     * Stops the service, closes the clients of connect() and stops the server that start()
     * started, then waits for their threads to end.
     */
    public void stop() {
        stopService();
        for (XMPPConnection connection : mConnections) {
            connection.close(true);
        }
        mConnections.clear();
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        // The JDK's own threads (e.g. the process reaper of keytool) are in its "system" group.
        await(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                ThreadGroup group = t.getThreadGroup();
                if (!mThreadsBefore.contains(t) && t.isAlive() && group != null
                        && !"system".equals(group.getName())) {
                    return false;
                }
            }
            return true;
        }, 5000);
    }

    /** The running service, or null after stopService(). */
    public GTalkService service() {
        return mController == null ? null : mController.get();
    }

    /** The chat server stand-in that start() started, or null when one was already running. */
    public ChatServer server() {
        return mServer;
    }

    /** Binds as a client app does, with the action and the app's package; the binder or null. */
    public IBinder bind(String action) {
        final IBinder[] binder = new IBinder[1];
        final boolean[] connected = new boolean[1];
        ServiceConnection client = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected[0] = true;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        mApp.bindService(new Intent(action).setPackage(mApp.getPackageName()), client,
                Context.BIND_AUTO_CREATE);
        mClients.put(client, action);
        await(() -> connected[0], 5000);
        return binder[0];
    }

    /** The IGTalkService binder, bound as a client does. */
    public IGTalkService gtalk() {
        return IGTalkService.Stub.asInterface(bind(GTALK_SERVICE));
    }

    /** Unbinds the clients of bind(); the host then calls onUnbind once per bound action. */
    public void unbind() {
        Set<String> actions = new HashSet<String>(mClients.values());
        for (ServiceConnection client : mClients.keySet()) {
            mApp.unbindService(client);
        }
        mClients.clear();
        for (String action : actions) {
            if (mController != null) {
                mController.get().onUnbind(new Intent(action).setPackage(mApp.getPackageName()));
            }
        }
        await(() -> false, 100);
    }

    /** Takes a permission from the app (and so from every client of the test). */
    public void deny(String permission) {
        shadowOf(mApp).denyPermissions(permission);
    }

    /** The host's network goes down or comes back, as its connectivity broadcast tells. */
    public void network(boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
        shadowOf(cm).setActiveNetworkInfo(up ? info : null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    /** Records the broadcasts of these actions as they are delivered, from now on. */
    public void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    /** The recorded broadcasts of an action (of every recorded action for null), in order. */
    public List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent intent : mBroadcasts) {
            if (action == null || action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * Runs the host until the condition holds or timeoutMs of real time have passed; returns
     * whether it holds. An exception of the condition counts as not holding.
     */
    public boolean await(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Moves the clock ms forward at once, running what falls due (messages, alarms). Any frame
     * from the server re-arms the heartbeat alarm, so move it once the login's traffic is over.
     */
    public void advance(long ms) {
        step();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        await(() -> false, 50);
    }

    /** Idles the main looper, with the clock moved on by the real time since the last step. */
    private void step() {
        long ms = (System.nanoTime() - mLastStep) / 1000000;
        mLastStep += ms * 1000000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Signs a user of the accounts file in at the server with the project's XMPPConnection, as
     * another client of that user would (its own resource); stop() closes it.
     */
    public XMPPConnection connect(String user, String resource) throws Exception {
        XMPPConnection connection = new SSLXMPPConnection(mHost, mPort, 0, true,
                user.substring(user.indexOf('@') + 1),
                SSLCertificateSocketFactory.getDefault(0, null));
        connection.connect();
        mConnections.add(connection);
        connection.login(user, StubConfig.accounts().get(user), resource, "device-" + resource,
                false, -1, false, null, false, 0, false, null, null);
        return connection;
    }
}
