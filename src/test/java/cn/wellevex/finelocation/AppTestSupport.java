package cn.wellevex.finelocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;

import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.standin.ServiceStandIn;

/** Shared set-up of the app's tests: fresh app state, the web-services stand-in, a fed GPS fix. */
final class AppTestSupport {
    private static ServiceStandIn server;

    private AppTestSupport() {
    }

    /** The state FirstActivity leaves behind, with no fix yet: the app's statics outlive a test. */
    static Application freshApp() {
        Application app = RuntimeEnvironment.getApplication();
        Logs.mContext = app;
        StaticClass.stHelper = new SettingHelper(app);
        StaticClass.flag = "";
        StaticClass.latitude = 0;
        StaticClass.longitude = 0;
        StaticClass.altitude = 0;
        StaticClass.accuracy = 0;
        StaticClass.speed = 0;
        StaticClass.locationtime = "";
        StaticClass.provider = "";
        StaticClass.sp = 1;
        StaticClass.gnssstatus = null;
        StaticClass.satellite_signal = null;
        return app;
    }

    /** The stand-in server, started once, emptied for each test, with the app's addresses on it. */
    static ServiceStandIn server() throws Exception {
        if (server == null) {
            server = ServiceStandIn.start();
        }
        server.reset();
        server.pointAppAtIt();
        return server;
    }

    /** A GPS fix as the device reports it, to every listener of the GPS provider. */
    static void feedFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12.7f);
        location.setAltitude(8);
        location.setSpeed(1.5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: worker threads answer through handlers. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** The text of the latest ToastUtils toast (its own layout), or null. */
    static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.mbMessage)).getText().toString();
    }

    /** The message of the latest dialog shown (Alert, Dialog and the app's own builders), or null. */
    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Runs the action and waits for the app threads it starts (and theirs) to end. */
    static void joinNewThreads(Runnable action) throws InterruptedException {
        Set<Thread> seen = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (boolean found = true; found; ) {
            found = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (seen.add(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(10000);
                    found = true;
                }
            }
        }
    }

    /** Opens and closes the screen: each app thread it started must end with it. */
    static void assertThreadsEndWith(ActivityController<?> screen) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Set<Thread> started = new HashSet<>();
        screen.setup();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                started.add(thread);
            }
        }
        assertFalse(started.isEmpty());
        screen.pause().stop().destroy();
        for (Thread thread : started) {
            thread.join(12000);
            assertFalse(thread.getName() + " still runs", thread.isAlive());
        }
    }
}
