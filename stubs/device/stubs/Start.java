/*
 * Stand-in (part of the device stand-in): the start. Runs GTalkService on the device stand-in
 * (Device) under Robolectric, with the accounts and settings of stubs/. It prints the connection
 * broadcasts, then IGTalkService.printDiagnostics(), then each heartbeat and whether the server
 * answered it, until Ctrl-C or for the number of seconds given as the argument (0: until
 * stopped); then it destroys the service and stops the server it started.
 *
 *     mvn -q test-compile exec:exec -Dstart.seconds=90
 *
 * main() runs the method run() through JUnit, which gives it Robolectric's sandbox.
 */
package stubs;

import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkService;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static volatile boolean sStopping;
    private static final CountDownLatch sStopped = new CountDownLatch(1);
    private int mPrinted;

    public static void main(String[] args) {
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "0");
        // Robolectric reports each broadcast it delivers on System.err; only those are dropped.
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = %s;") ? this : super.format(format, args);
            }
        });
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("start.seconds", "0"));
        // The hook waits for the device to stop, so it is put in the JDK's root "system" group,
        // whose threads Device.stop() does not wait for in turn.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(root, () -> {
            if (sStopped.getCount() == 0) {
                return;
            }
            sStopping = true;
            try {
                sStopped.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // exit now
            }
            // A stop on request (Ctrl-C) is the normal end.
            Runtime.getRuntime().halt(0);
        }));
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        Device device = new Device();
        try {
            device.start();
            IGTalkService gtalk = device.gtalk();
            device.await(() -> sStopping || !device.broadcasts(Device.CONNECTED).isEmpty()
                    || !device.broadcasts(Device.DISCONNECTED).isEmpty(), 30000);
            print(device);
            System.out.println(gtalk.printDiagnostics());
            while (!sStopping && System.currentTimeMillis() < end) {
                int seen = device.broadcasts(null).size();
                IGTalkConnection connection = gtalk.getDefaultConnection();
                long heard = connection == null ? 0 : connection.getLastActivityFromServerTime();
                device.await(() -> sStopping || device.broadcasts(null).size() > seen,
                        Math.min(1000, end - System.currentTimeMillis()));
                if (print(device)) {
                    // Any frame from the server after the heartbeat answers it.
                    System.out.println(connection != null && device.await(() ->
                            connection.getLastActivityFromServerTime() > heard, 10000)
                            ? ", answered by the server" : ", no answer");
                }
            }
            System.out.println("stopping");
        } finally {
            device.stop();
            print(device);
            System.out.println("stopped");
            System.out.flush();
            sStopped.countDown();
        }
    }

    /** Prints the broadcasts not yet printed; returns whether a heartbeat was among them. */
    private boolean print(Device device) {
        boolean heartbeat = false;
        List<Intent> broadcasts = device.broadcasts(null);
        for (; mPrinted < broadcasts.size(); mPrinted++) {
            Intent intent = broadcasts.get(mPrinted);
            String at = DateUtils.formatElapsedTime(SystemClock.elapsedRealtime() / 1000);
            if (Device.CONNECTED.equals(intent.getAction())) {
                System.out.println(at + " GTALK_CONNECTED account="
                        + intent.getStringExtra("account") + " resource="
                        + intent.getStringExtra("resource"));
            } else if (Device.DISCONNECTED.equals(intent.getAction())) {
                int error = intent.getIntExtra("err", 0);
                System.out.println(at + " GTALK_DISCONNECTED account="
                        + intent.getStringExtra("account") + " err=" + error + " ("
                        + ConnectionError.toString(error) + ")");
            } else {
                System.out.print(at + " heartbeat sent");
                heartbeat = true;
            }
        }
        return heartbeat;
    }
}
