/*
 * Drives the launch path: StartActivity hands off to FirstActivity, which requests five
 * permissions and, once they are granted, opens MainActivity after a countdown. MainActivity sends
 * a user without a stored "policy" setting to PolicyActivity, whose agree button stores it and
 * returns to MainActivity. Permission answers are fed straight into onRequestPermissionsResult and
 * timers are advanced with the main looper's idleFor, so the timing checks are in whole seconds.
 * The next helper skips started intents without a component, so only the app's own screens are
 * compared.
 */
package cn.wellevex.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import cn.wellevex.classes.StaticClass;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Compared as a list with what FirstActivity requests, so both order and count must match.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK};

    private ActivityController<MainActivity> mainScreen;

    @Before
    public void setUp() {
        AppTestSupport.freshApp();
    }

    @After
    public void stopMainTimer() {
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
    }

    @Test
    public void startOpensFirstAndFinishes() {
        // setup() alone is enough for StartActivity to start FirstActivity and finish.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(FirstActivity.class.getName(), next(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void firstAsksThePermissionsAndAfterTheCountdownOpensMain() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertEquals(first.permissionCode, asked.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));

        // Two seconds after the grant nothing has started; one more second (three in all) opens
        // MainActivity.
        answer(first, asked, PackageManager.PERMISSION_GRANTED);
        idleFor(2);
        assertNull(next(first));
        idleFor(1);
        assertEquals(MainActivity.class.getName(), next(first));
        assertTrue(first.isFinishing());
    }

    @Test
    public void aDenialShowsTheSettingsPromptAndGrantingThereOpensMain() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Denying every permission shows the settings prompt instead of starting the countdown.
        answer(first, shadowOf(first).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("当前应用缺少权限,请去设置界面打开\n打开之后按两次返回键可回到该应用",
                String.valueOf(shadowOf(prompt).getTitle()));
        // Four seconds pass with the prompt up and no screen started, so no countdown runs while
        // permissions are missing.
        idleFor(4);
        assertNull(next(first));

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The positive button opens the app-details settings page for a result.
        Intent settings = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The permissions are granted while "in settings" and the page returns RESULT_CANCELED, as
        // on backing out; the app then opens MainActivity after three seconds.
        shadowOf(first.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(first).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idleFor(3);
        assertEquals(MainActivity.class.getName(), next(first));
    }

    @Test
    public void mainWithoutPolicyOpensTheTerms() throws Exception {
        AppTestSupport.server();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        assertEquals(PolicyActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void agreeingStoresPolicyAndOpensMain() throws Exception {
        AppTestSupport.server();
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        policy.btn_agree.performClick();
        // The agreement is stored as "1", the same value MainScreenTest puts in setup to skip the
        // terms.
        assertEquals("1", StaticClass.stHelper.getSetting("policy"));
        Intent intent = shadowOf(policy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(policy.isFinishing());

        // Opened from PolicyActivity's own intent, MainActivity now stays open and starts no other
        // screen.
        mainScreen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = mainScreen.get();
        assertFalse(main.isFinishing());
        assertNull(next(main));
    }

    @Test
    public void theTwoLinksOpenTheirPagesInWebActivity() throws Exception {
        // The product name is URL-encoded as UTF-8 and appended to both pages; only the part after
        // the last "/" is compared, leaving the host to the app.
        String product = "?product=" + URLEncoder.encode("海上定位", "UTF-8");
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        TextView[] links = {policy.txt_policy, policy.txt_privacy};
        String[] pages = {"policy.aspx" + product, "Privacy.aspx" + product};
        for (int i = 0; i < links.length; i++) {
            links[i].performClick();
            Intent intent = shadowOf(policy).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
            String url = intent.getStringExtra("url");
            assertTrue(url, url.endsWith("/" + pages[i]));
            // WebActivity must load exactly the "url" extra it was given.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            assertEquals(url, shadowOf(web.web).getLastLoadedUrl());
        }
        assertFalse(policy.isFinishing());
    }

    /** The next of the app's screens started, past the system's permission request and pages. */
    private static String next(Activity activity) {
        // Drains started intents until one names a component; returns null once the queue is
        // empty.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    /** The system's answer to the request: the same result for each permission asked. */
    private static void answer(FirstActivity first, PermissionsRequest asked, int result) {
        // Only a grant is mirrored in the shadow application, so the app's later permission checks
        // agree with the reported results.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(first.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // One result per requested permission, all the same value.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Runs whatever the app posted in response to the result.
        AppTestSupport.idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
