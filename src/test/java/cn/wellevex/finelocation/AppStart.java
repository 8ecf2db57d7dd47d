/*
 * Walks the app's first run under Robolectric, from StartActivity through each screen the current
 * one launches, printing each screen's visible texts. The permission request is granted by hand,
 * and delayed work runs by advancing the main looper's clock. The run ends once MainActivity logs
 * a fed GPS fix.
 */
package cn.wellevex.finelocation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;
import java.util.Arrays;

/** The README's start: the app run from its launcher as a phone would, each screen printed. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The current screen's controller, replaced by follow as each next screen opens.
     */
    private ActivityController<? extends Activity> screen;

    @Test
    public void start() throws Exception {
        AppTestSupport.server();
        screen = Robolectric.buildActivity(StartActivity.class).setup();
        print();

        FirstActivity first = (FirstActivity) follow();
        PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        // Granting at application level makes later permission checks pass; the result call below
        // tells the activity, as the system would after its dialog.
        shadowOf(first.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // Advancing the looper clock runs posts delayed up to that time; the further 2 seconds let
        // later delayed work run, so that follow finds the next screen started.
        idleFor(1);
        print();
        idleFor(2);

        follow();
        print();
        PolicyActivity policy = (PolicyActivity) follow();
        print();
        policy.btn_agree.performClick();

        MainActivity main = (MainActivity) follow();
        AppTestSupport.feedFix(36.0671, 120.3826);
        // The fix 36.0671, 120.3826 is expected to show rounded to two decimals in the log view.
        AppTestSupport.waitUntil(() -> main.txt_log.getText().toString().contains("纬度：36.07,经度：120.38"));
        print();
    }

    /** Opens the next of the app's screens the current one started, closing it when it finished. */
    private Activity follow() throws ClassNotFoundException {
        Activity from = screen.get();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Implicit intents, which have no component, are skipped, so only the app's own screens
        // are followed.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertTrue(from.getClass().getSimpleName() + " opened no screen", intent != null);
        // A screen that finished itself is run through pause, stop and destroy before the next one
        // is built.
        if (from.isFinishing()) {
            screen.pause().stop().destroy();
        }
        Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Building with the started intent passes its extras on to the new screen.
        screen = Robolectric.buildActivity(next, intent).setup();
        return screen.get();
    }

    private void print() {
        Activity activity = screen.get();
        // Idling first lets pending posts update the views before they are read.
        AppTestSupport.idle();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.findViewById(android.R.id.content));
        System.out.println();
    }

    private static void printTexts(View view) {
        // Views that are hidden or not laid out, and with them all their children, are skipped.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                // Line breaks and the spaces around them become " | ", so a text with the lines
                // "a" and " b" prints as "a | b".
                System.out.println("  " + text.replaceAll("\\s*\\R\\s*", " | "));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
