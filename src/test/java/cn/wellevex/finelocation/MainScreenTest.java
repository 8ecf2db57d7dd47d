/*
 * Tests MainActivity past the launch gates: setup grants the location permissions, stores the
 * "policy" setting and sets the server config and release. Positions come from
 * AppTestSupport.feedFix and satellites from gnss, which pushes a built GnssStatus through the
 * shadow LocationManager. tick then waits for the screen's periodic refresh by clearing txt_time
 * and polling until it is refilled, so the data fed before it is on screen. Menu actions go
 * through the btn_add popup and the naming dialog, and results are checked as JSON in the
 * "data_point" and "data_tracker" settings. Every controller registered through keep is torn down
 * after each test.
 */
package cn.wellevex.finelocation;

import static cn.wellevex.finelocation.AppTestSupport.feedFix;
import static cn.wellevex.finelocation.AppTestSupport.idle;
import static cn.wellevex.finelocation.AppTestSupport.latestDialogMessage;
import static cn.wellevex.finelocation.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.wellevex.classes.GpsUtils;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    /**
     * Controllers registered by keep, destroyed after each test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshApp();
        // The config names the installed version, so the gate stays open; no newer release is offered.
        ServiceStandIn server = AppTestSupport.server();
        server.setConfig("{\"海上定位\":\"1.0.5\"}");
        server.setRelease("cn.wellevex.finelocation", null);
        // Only the two location permissions are granted; MainActivity needs no more to run here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Skips the redirect to PolicyActivity that a missing "policy" setting causes.
        StaticClass.stHelper.putSetting("policy", "1");
    }

    @After
    public void tearDown() {
        // Destroying each screen stops its GPS listeners, as closingTheMainScreenStopsGps checks,
        // so no screen lingers into the next test.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void liveFixShowsPositionMarkerCircleBubbleSatelliteBarsAndBeidou() throws Exception {
        // Set before start so the screen reads it when it opens.
        StaticClass.stHelper.putSetting("location", "1");
        MainActivity main = start();
        feedFix(30.51, 121.45);
        tick(main);
        // By default the position is shown in decimal degrees.
        assertTrue(main.txt_log.getText().toString().contains("纬度：30.51,经度：121.45"));
        // Map target, position marker and accuracy circle are all expected at the Baidu (bd09)
        // form of the fix.
        double[] bd = GpsUtils.gps84_To_bd09(30.51, 121.45);
        assertAt(bd, main.map.getMapStatus().target);
        Marker marker = marker(main, R.mipmap.icon_geo);
        assertAt(bd, marker.getPosition());
        CircleOptions circle = null;
        for (Overlay overlay : main.map.getOverlays()) {
            if (overlay.getOptions() instanceof CircleOptions) circle = (CircleOptions) overlay.getOptions();
        }
        // The bubble shows the accuracy as 12.7 metres, while the circle radius is an int and
        // holds 12.
        assertEquals(12, circle.getRadius());
        assertAt(bd, circle.getCenter());
        assertTrue(((Button) main.map.getInfoWindow().getView()).getText().toString().contains("误差：12.7米"));
        String time = main.txt_time.getText().toString();
        // The time label keeps changing by itself, without any new fix.
        waitUntil(() -> !main.txt_time.getText().toString().equals(time));

        // With "gpsformat" 1 the log switches to degrees, minutes and seconds: 30.51 gives 30° and
        // 0.51×60 = 30.6', that is 30' and 0.6×60 = 36.00"; 121.45 gives 121°27'0.00".
        StaticClass.stHelper.putSetting("gpsformat", "1");
        tick(main);
        assertTrue(main.txt_log.getText().toString().contains("纬度：30°30'36.00\",经度：121°27'0.00\""));

        // One satellite per constellation gives three bars; BeiDou among them shows the animated
        // img_china, and a status without BeiDou hides it.
        gnss(GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_BEIDOU, GnssStatus.CONSTELLATION_GLONASS);
        tick(main);
        assertEquals(3, main.layout_satellite.getChildCount());
        assertTrue(main.txt_log.getText().toString().startsWith("搜索到：3颗卫星"));
        assertEquals(View.VISIBLE, main.img_china.getVisibility());
        assertNotNull(main.img_china.getAnimation());
        gnss(GnssStatus.CONSTELLATION_GPS);
        // gnss idles the looper itself, so no tick is needed before this check.
        assertEquals(View.GONE, main.img_china.getVisibility());
    }

    @Test
    public void savingCurrentPositionStoresItAndRefusesSameNameInAnyCase() throws Exception {
        MainActivity main = start();
        feedFix(30.51, 121.45);
        menu(main, "收藏当前位置");
        // The first save stores one point with the fix's latitude.
        name("Harbour");
        JSONArray points = new JSONArray(StaticClass.stHelper.getSetting("data_point"));
        assertEquals(1, points.length());
        assertEquals("Harbour", points.getJSONObject(0).getString("name"));
        assertEquals(30.51, points.getJSONObject(0).getDouble("latitude"), 1e-9);
        // Lets the notice from the first save close, so the refusal below is read from a new
        // dialog.
        settle();
        String stored = StaticClass.stHelper.getSetting("data_point");
        menu(main, "收藏当前位置");
        // Differs from "Harbour" only in case, yet is refused, and the stored JSON stays byte for
        // byte the same.
        name("harbour");
        assertEquals("已存在相同名称的位置", latestDialogMessage());
        assertEquals(stored, StaticClass.stHelper.getSetting("data_point"));
    }

    @Test
    public void recordedTrackIsStoredWithItsPointsAndOneOfFewerThanTwoIsRefused() throws Exception {
        MainActivity main = start();
        feedFix(30.51, 121.45);
        // Recording starts at the first fix; the second fix is added before the track is stopped
        // and named.
        menu(main, "开始记录轨迹");
        settle();
        feedFix(30.52, 121.46);
        menu(main, "结束记录轨迹");
        name("Trip");
        JSONArray tracks = new JSONArray(StaticClass.stHelper.getSetting("data_tracker"));
        assertEquals(1, tracks.length());
        JSONArray datas = tracks.getJSONObject(0).getJSONArray("datas");
        // Both fixes are kept in order, the second at latitude 30.52.
        assertEquals(2, datas.length());
        assertEquals(30.52, datas.getJSONObject(1).getDouble("latitude"), 1e-9);
        settle();
        // Stopping right after starting, with no new fix between, gives a track under two points,
        // which is refused without touching the one already stored.
        menu(main, "开始记录轨迹");
        menu(main, "结束记录轨迹");
        name("Short");
        assertEquals("轨迹至少需要2个位置点", latestDialogMessage());
        assertEquals(1, new JSONArray(StaticClass.stHelper.getSetting("data_tracker")).length());
    }

    @Test
    public void navigateHandsTheOpenedPointsGcj02ToEachMapApp() throws Exception {
        // A saved point is seeded straight into the setting, in the JSON shape the save test reads
        // back.
        StaticClass.stHelper.putSetting("data_point", "[{\"name\":\"Reef\",\"latitude\":30.6,\"longitude\":122.1,\"provider\":\"gps\","
                + "\"locationtime\":\"2024-05-01 10:00:00\",\"speed\":0,\"accuracy\":5,\"altitude\":3,\"time\":\"2024-05-01 10:00:00\"}]");
        MainActivity main = start();
        feedFix(30.51, 121.45);
        main.btn_point.performClick();
        // btn_point starts PointActivity for a result; the list screen is built from that very
        // request so its result can be fed back.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        PointActivity list = keep(Robolectric.buildActivity(PointActivity.class, request)).setup().get();
        ListView rows = list.findViewById(R.id.list_main);
        // The row's nav button sets the list's result, which receiveResult then hands to
        // MainActivity.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_nav).performClick();
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        tick(main);
        assertEquals(View.VISIBLE, main.img_navigate.getVisibility());
        // The map apps get the point converted by gps84_To_Gcj02, and both numbers must appear in
        // each intent's data.
        double[] gcj = GpsUtils.gps84_To_Gcj02(30.6, 122.1);
        // Dialog items in the order they are offered; item i must start the package at index i.
        String[] packages = {"com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map"};
        for (int i = 0; i < 3; i++) {
            main.img_navigate.performClick();
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(3, dialog.getItems().length);
            dialog.clickOnItem(i);
            idle();
            Intent guide = shadowOf(main).getNextStartedActivity();
            assertEquals(packages[i], guide.getPackage());
            assertTrue(guide.getDataString(), guide.getDataString().contains(gcj[0] + "") && guide.getDataString().contains(gcj[1] + ""));
        }
    }

    @Test
    public void clearDropsSelectionBeidouIconTellsAndBackAsksBeforeLeaving() throws Exception {
        MainActivity main = start();
        feedFix(30.51, 121.45);
        // Calls onActivityResult directly with a chosen point, as returning from PointActivity
        // would.
        main.onActivityResult(0, 0, new Intent().putExtra("extra_data", "{\"name\":\"Reef\",\"latitude\":30.6,\"longitude\":122.1,"
                + "\"provider\":\"gps\",\"locationtime\":\"\",\"speed\":0,\"accuracy\":5,\"altitude\":3}"));
        tick(main);
        // A chosen point is drawn with the icon_gcoding marker.
        marker(main, R.mipmap.icon_gcoding);
        settle();
        assertEquals(View.VISIBLE, main.btn_clear.getVisibility());
        // Clearing sets mode to -1; after the next refresh only two overlays remain, one of them
        // the icon_geo position marker.
        main.btn_clear.performClick();
        assertEquals(-1, main.mode);
        tick(main);
        assertEquals(2, main.map.getOverlays().size());
        marker(main, R.mipmap.icon_geo);

        // Tapping the BeiDou icon explains it in a dialog titled "北斗导航".
        main.img_china.performClick();
        idle();
        assertEquals("北斗导航", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("已启用北斗导航卫星", latestDialogMessage());

        // Back asks for confirmation: the negative button keeps the screen, the positive one
        // finishes it.
        main.onBackPressed();
        assertEquals("确定要退出吗?", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsShowAndStoreEachToggleAndQualityAsksForEveryFix() {
        // With "location" stored as "1", that toggle starts checked and the other two unchecked;
        // each click stores the flipped value, "0" or "1".
        StaticClass.stHelper.putSetting("location", "1");
        MainActivity main = start();
        main.btn_setting.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
        ConfigActivity config = keep(Robolectric.buildActivity(ConfigActivity.class, intent)).setup().get();
        String[] keys = {"quality", "location", "gpsformat"};
        ToggleButton[] toggles = {config.tog_quality, config.tog_location, config.tog_gpsformat};
        for (int i = 0; i < 3; i++) {
            boolean was = toggles[i].isChecked();
            assertEquals(keys[i].equals("location"), was);
            toggles[i].performClick();
            assertEquals(was ? "0" : "1", StaticClass.stHelper.getSetting(keys[i]));
        }
        // A second screen opens after quality is on, while the first is still open, so both GPS
        // requests are listed: "1000/1.0" as interval/distance and "0/0.0", asking for every fix.
        start();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<String> requests = new ArrayList<>();
        for (LocationRequest request : shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER)) {
            requests.add(request.getIntervalMillis() + "/" + request.getMinUpdateDistanceMeters());
        }
        assertTrue(requests.toString(), requests.contains("1000/1.0") && requests.contains("0/0.0"));
    }

    @Test
    public void gpsOffOpensTheLocationSettings() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, opening the screen sends the user to the location settings
        // for a result.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = start();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void closingTheMainScreenStopsGps() {
        // Not registered with keep, because this test destroys the screen itself.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        feedFix(30.51, 121.45);
        gnss(GnssStatus.CONSTELLATION_BEIDOU);
        GnssStatus status = StaticClass.gnssstatus;
        screen.pause().stop().destroy();
        // After destroy a new fix and status must leave the shared values as they were: latitude
        // stays exactly 30.51 and gnssstatus is the same object.
        feedFix(31.0, 122.0);
        gnss(GnssStatus.CONSTELLATION_GPS);
        assertEquals(30.51, StaticClass.latitude, 0);
        assertSame(status, StaticClass.gnssstatus);
    }

    private MainActivity start() {
        MainActivity main = keep(Robolectric.buildActivity(MainActivity.class)).setup().get();
        // Lets the notices shown on opening close before the test acts.
        settle();
        return main;
    }

    private <T extends ActivityController<?>> T keep(T controller) {
        controllers.add(controller);
        return controller;
    }

    // Lets the app's timed notices close, so that the next one is shown (and seen) anew.
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Clearing txt_time and waiting for it to refill proves at least one refresh ran after the
     * call.
     */
    private static void tick(MainActivity main) throws InterruptedException {
        main.txt_time.setText("");
        waitUntil(() -> main.txt_time.length() > 0);
    }

    /**
     * expected[0] is latitude and expected[1] longitude, as GpsUtils returns them, compared within
     * 1e-9.
     */
    private static void assertAt(double[] expected, LatLng actual) {
        assertEquals(expected[0], actual.latitude, 1e-9);
        assertEquals(expected[1], actual.longitude, 1e-9);
    }

    /**
     * Finds a marker by the resource its icon bitmap was created from; throws AssertionError when
     * none matches, so a call doubles as an assertion.
     */
    private static Marker marker(MainActivity main, int icon) {
        for (Overlay overlay : main.map.getOverlays()) {
            if (overlay instanceof Marker && shadowOf(((Marker) overlay).getIcon().getBitmap()).getCreatedFromResId() == icon) {
                return (Marker) overlay;
            }
        }
        throw new AssertionError("no marker of icon " + icon);
    }

    /**
     * Builds one used-in-fix satellite per constellation, with svid i+1 and signal 15, 35, 55 and
     * so on, at elevation 45 and azimuth 90, then idles so the listeners run.
     */
    private static void gnss(int... constellations) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < constellations.length; i++) {
            builder.addSatellite(constellations[i], i + 1, 15 + 20 * i, 45, 90, true, true, true, false, 0, false, 0);
        }
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateGnssStatus(builder.build());
        idle();
    }

    /**
     * Opens the btn_add popup and fires the listener for every item whose title matches exactly;
     * an unknown title clicks nothing.
     */
    private static void menu(MainActivity main, String title) {
        main.btn_add.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
            }
        }
        idle();
    }

    /**
     * The naming dialog's view is an EditText; the positive button confirms the name.
     */
    private static void name(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
