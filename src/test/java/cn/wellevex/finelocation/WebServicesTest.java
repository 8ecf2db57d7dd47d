/*
 * Checks the app's network features against the test server from AppTestSupport.server(): binding
 * a phone number and the membership gate, syncing favourites, sharing locations in a group, update
 * checks, remote config and offline map download. Each test starts from freshApp, with offline
 * downloads forgotten and the policy setting accepted. The main screen starts several of these
 * flows on its own, so tests poll with waitUntil or wait for started threads with joinNewThreads.
 * Several tests switch StaticClass.flag between numbers, so one process plays two phones against
 * the same server.
 */
package cn.wellevex.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cn.wellevex.classes.AppUpdate;
import cn.wellevex.classes.Data;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    /**
     * The application from freshApp, used to clear preferences and to call Data.ini.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshApp();
        // Clears the record of downloaded offline maps, so the offline test sees a download start
        // again.
        MKOfflineMap.forgetDownloads();
        StaticClass.stHelper.putSetting("policy", "1");
    }

    @Test
    public void membershipBindsNumberThenAsksToPayAndOpensForMember() throws Exception {
        // With no release set for the package, the startup update check has no page to open, so
        // the next started activity is the payment page.
        AppTestSupport.server().setRelease("cn.wellevex.finelocation", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // sp at 0 makes the point button open the gate dialogs below instead of the list.
        AppTestSupport.waitUntil(() -> StaticClass.sp == 0);
        AlertDialog ask = tapGated(main, "请输入手机号码");
        ((EditText) shadowOf(ask).getView()).setText("1380013800");
        confirm(ask);
        assertEquals("请输入正确的手机号", AppTestSupport.latestToast());
        assertEquals("", StaticClass.stHelper.getSetting("flag"));

        AlertDialog bind = tapGated(main, "请输入手机号码");
        ((EditText) shadowOf(bind).getView()).setText("13800138000");
        // Eleven digits bind the number; isvip is then 0, so the next tap shows the membership
        // dialog.
        AppTestSupport.joinNewThreads(() -> confirm(bind)); // binding runs the app's Login to its end
        assertEquals("已绑定手机号", AppTestSupport.latestToast());
        assertEquals("13800138000", StaticClass.stHelper.getSetting("flag"));
        assertEquals("0", StaticClass.stHelper.getSetting("isvip"));

        confirm(tapGated(main, "开通会员"));
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The payment page's address carries the bound number as its flag query parameter.
        assertEquals("13800138000", pay.getData().getQueryParameter("flag"));

        // With an effect date far in the future, the same button opens the points list for a
        // result.
        StaticClass.stHelper.putSetting("effectdate", "2999-12-31");
        main.btn_point.performClick();
        assertEquals(PointActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void favouritesUploadAndComeBackOnAFreshPhone() throws Exception {
        AppTestSupport.server();
        String points = "[{\"name\":\"港口\",\"latitude\":31.2,\"longitude\":121.5,\"provider\":\"gps\",\"locationtime\":\"2024-05-01 08:00:00\","
                + "\"speed\":0,\"accuracy\":5,\"altitude\":3,\"time\":\"2024-05-01 08:00:01\"}]";
        String own = points.replace("港口", "码头");
        StaticClass.stHelper.putSetting("flag", "13900000002");
        StaticClass.stHelper.putSetting("data_point", own);
        // In mode 0 a non-empty local list is left as it is.
        AppTestSupport.joinNewThreads(() -> Data.ini(app, 0));
        assertEquals(own, StaticClass.stHelper.getSetting("data_point"));

        StaticClass.stHelper.putSetting("flag", "13900000001");
        StaticClass.stHelper.putSetting("data_point", points);
        // Mode 1 uploads this number's list.
        AppTestSupport.joinNewThreads(() -> Data.ini(app, 1));

        // Clearing the preferences file plays a fresh phone; flag and policy are restored so
        // startup syncs for the same number.
        app.getSharedPreferences("setting", 0).edit().clear().commit();
        StaticClass.stHelper.putSetting("flag", "13900000001");
        StaticClass.stHelper.putSetting("policy", "1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The download must give this number's list and not the other one's, which shows the
        // server keeps lists per number.
        AppTestSupport.waitUntil(() -> points.equals(StaticClass.stHelper.getSetting("data_point")));
    }

    @Test
    public void shareLocationShowsTheGroupOnceGroupAndNameAreSet() throws Exception {
        AppTestSupport.server();
        StaticClass.latitude = 24.45;
        StaticClass.longitude = 118.08;
        StaticClass.flag = "13700000001";
        ShareLocationActivity ann = share();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The first share screen opens the personal info form.
        assertEquals("编辑个人信息", String.valueOf(shadowOf(form).getTitle()));
        ((EditText) shadowOf(form).getView().findViewById(R.id.edt_groupname)).setText("crew");
        confirm(form);
        // With no name nothing is sent, so Bob's first view holds only his own marker and label.
        resend(ann); // a group without a name: nothing sent, so Bob sees only himself

        StaticClass.flag = "13700000002";
        StaticClass.stHelper.putSetting("sharelocation_name", "Bob");
        ShareLocationActivity bob = share();
        // Each member shows as a user marker followed by a text label.
        AppTestSupport.waitUntil(() -> shown(bob).equals(List.of("user", "Bob")));

        StaticClass.flag = "13700000001";
        ann.btn_setting.performClick();
        form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(form).getView().findViewById(R.id.edt_name)).setText("Ann");
        confirm(form);
        resend(ann);
        // Once Ann sends, both members appear on her map, Bob first.
        AppTestSupport.waitUntil(() -> shown(ann).equals(List.of("user", "Bob", "user", "Ann")));
        StaticClass.flag = "13700000002";
        // Bob sends again to fetch the group, and then sees Ann too.
        resend(bob);
        AppTestSupport.waitUntil(() -> shown(bob).equals(List.of("user", "Bob", "user", "Ann")));
    }

    @Test
    public void shareLocationThreadsEndWithTheScreen() throws Exception {
        AppTestSupport.assertThreadsEndWith(Robolectric.buildActivity(ShareLocationActivity.class));
    }

    @Test
    public void updateCheckOpensANewerReleaseOnly() throws Exception {
        ServiceStandIn server = AppTestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup checks for an update itself and, with the server's default release, opens the
        // download page.
        AppTestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.base() + "/download/finelocation.apk", page.getDataString());

        // Release 1.0.5 with code 105, which is also the version the remote config test treats as
        // installed.
        server.setRelease("cn.wellevex.finelocation", "{\"version_name\":\"1.0.5\",\"version_code\":105,\"url\":\"{base}/same.apk\"}");
        // Mode 0 opens nothing and shows nothing when no newer release exists.
        AppTestSupport.joinNewThreads(() -> AppUpdate.check(main, 0));
        AppTestSupport.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        AppUpdate.check(main, 1);
        // Mode 1 answers the same case with a dialog instead.
        AppTestSupport.waitUntil(() -> "暂无更新".equals(AppTestSupport.latestDialogMessage()));
    }

    @Test
    public void remoteConfigOfTheInstalledVersionTurnsSpOn() throws Exception {
        // The config maps the app's label to the installed version, which startup turns into sp 1.
        AppTestSupport.server().setConfig("{\"海上定位\":\"1.0.5\"}");
        StaticClass.sp = 0;
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitUntil(() -> StaticClass.sp == 1);
    }

    @Test
    public void offlineMapOfTheCurrentCityIsDownloadedWithProgress() throws Exception {
        AppTestSupport.server();
        StaticClass.latitude = 31.23;
        StaticClass.longitude = 121.47;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The message pairs the map update label with a city number and a percentage; the test
        // waits for 100% for the city around the position set above.
        AppTestSupport.waitUntil(() -> "地图更新 289 : 100%".equals(AppTestSupport.latestDialogMessage()));
    }

    private static AlertDialog tapGated(MainActivity main, String title) {
        main.btn_point.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title tells which gate the point button opened.
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        return dialog;
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirm click's posted work run before the caller checks results.
        AppTestSupport.idle();
    }

    /** A share screen that already holds the current position, so only its own timer sends at once. */
    private static ShareLocationActivity share() {
        ActivityController<ShareLocationActivity> controller = Robolectric.buildActivity(ShareLocationActivity.class);
        // Set before setup, so the screen starts at the current position and its first send comes
        // from its own timer.
        controller.get().lat = StaticClass.latitude;
        controller.get().lng = StaticClass.longitude;
        return controller.setup().get();
    }

    /** Makes its position thread see a move and send at once, past the 5-second gap. */
    private static void resend(ShareLocationActivity activity) throws InterruptedException {
        // Position 0 differs from any real position, and loadTime 0 passes the gap; a non-zero
        // loadTime marks the next send.
        activity.lat = 0;
        activity.loadTime = 0;
        AppTestSupport.waitUntil(() -> activity.loadTime != 0);
    }

    /** What the map shows: "user" for a marker with the user icon, the text of a label. */
    private static List<String> shown(ShareLocationActivity activity) {
        List<String> shown = new ArrayList<>();
        for (Overlay overlay : activity.map.getOverlays()) {
            if (overlay instanceof Marker) {
                // Markers are told apart by the resource their icon bitmap was made from.
                int icon = shadowOf(((Marker) overlay).getIcon().getBitmap()).getCreatedFromResId();
                shown.add(icon == R.mipmap.user ? "user" : "other");
            } else {
                // Every non-marker overlay is taken as a text label; any other kind would fail the
                // cast.
                shown.add(((TextOptions) overlay.getOptions()).getText());
            }
        }
        return shown;
    }

}
