/*
 * Runs the saved points and saved tracks lists end to end, starting from the main screen as a user
 * does. Each test seeds the shared settings with JSON arrays, opens a list screen, and then
 * exports, deletes, imports and opens rows through their buttons and dialogs. Work that starts
 * threads is wrapped in joinNewThreads and followed by idle, so uploads to the test server finish
 * before settings are read back. Opening a row returns its JSON to the main screen, whose map
 * overlays are then checked in the converted map coordinates from bd.
 */
package cn.wellevex.finelocation;

import static cn.wellevex.finelocation.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.wellevex.classes.Data;
import cn.wellevex.classes.GpsUtils;
import cn.wellevex.classes.StaticClass;

@RunWith(RobolectricTestRunner.class)
public class SavedListsTest {
    /**
     * Set by openList and passed back to receiveResult in open, so the main screen gets the list's
     * result for that request.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        freshApp();
        server();
        // The same current position is used by every test; the point test expects its line to
        // start there.
        StaticClass.stHelper.putSetting("policy", "1");
        // Starts the line drawn to an opened point, checked in the point test.
        StaticClass.latitude = 30.5;
        StaticClass.longitude = 114.3;
    }

    @Test
    public void pointsListOpensExportsImportsAndDeletes() throws Exception {
        // The stored order is boat, then home, and the list shows home in row 0, so rows appear in
        // the reverse of the stored order.
        StaticClass.stHelper.putSetting("data_point", "[" + point("boat", 30.52) + "," + point("home", 30.51) + "]");
        MainActivity main = openMain();
        ActivityController<PointActivity> list = openList(main, main.btn_point, PointActivity.class);
        assertEquals("home", name(list, 0));
        assertEquals("boat", name(list, 1));

        // Only row 0 can be exported by the helper, so the path must carry row 0's name.
        File file = export(list, "FineLocation/point/home.loc");
        // This delete runs before flag is set below; the later import and delete run with a number
        // bound.
        delete(list, 0, "是否删除当前位置", "data_point", "[boat]");
        // With a number bound, the import and the next delete upload the list, which onServer
        // reads back at the end.
        StaticClass.stHelper.putSetting("flag", "13900000003");
        assertEquals("位置文件已导入", importFile(list, file));
        // The imported point comes back as row 0, ahead of boat.
        assertEquals("home", name(list, 0));
        delete(list, 1, "是否删除当前位置", "data_point", "[home]");
        // The local copy is dropped and synced back, so this shows what the server kept.
        assertEquals("[home]", onServer("data_point"));

        assertEquals("home", open(list, main));
        LatLng home = bd(30.51, 114.31);
        // The map fills after the result arrives, so the test polls until the marker and a
        // two-point line both exist.
        waitUntil(() -> markerAt(main.map, home) && lineFrom(main.map).size() == 2);
        // The line runs from the current position in setUp to the saved point, both converted by
        // bd.
        assertTrue(near(lineFrom(main.map).get(0), bd(30.5, 114.3)) && near(lineFrom(main.map).get(1), home));
        assertEquals(View.VISIBLE, main.img_navigate.getVisibility());
        assertEquals(View.VISIBLE, main.img_info.getVisibility());
        main.img_info.performClick();
        assertEquals("位置信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        String info = latestDialogMessage();
        // The fields are separated by CRLF; the time line is left open because only its label is
        // fixed.
        assertTrue(info, info.startsWith("纬度：30.51\r\n经度：114.31\r\n方式：gps\r\n时间："));
        assertTrue(info, info.endsWith("速度：1.5米 / 秒\r\n误差：12.7米\r\n海拔：8米\r\n"));
    }

    @Test
    public void tracksListOpensExportsImportsAndDeletes() throws Exception {
        // Three points give the three-point line checked after opening; only latitude differs
        // between them.
        String lake = "{\"name\":\"lake\",\"datas\":[" + point("a", 30.51) + "," + point("b", 30.52) + "," + point("c", 30.53) + "]}";
        String river = "{\"name\":\"river\",\"datas\":[" + point("d", 30.6) + "," + point("e", 30.7) + "]}";
        // Lake is stored last, so it is row 0, the row exported below.
        StaticClass.stHelper.putSetting("data_tracker", "[" + river + "," + lake + "]");
        MainActivity main = openMain();
        ActivityController<TrackerActivity> list = openList(main, main.btn_tracker, TrackerActivity.class);

        File file = export(list, "FineLocation/tracker/lake.trac");
        delete(list, 0, "是否删除当前轨迹", "data_tracker", "[river]");
        StaticClass.stHelper.putSetting("flag", "13900000004");
        assertEquals("轨迹文件已导入", importFile(list, file));
        assertEquals("lake", name(list, 0));
        delete(list, 1, "是否删除当前轨迹", "data_tracker", "[lake]");
        assertEquals("[lake]", onServer("data_tracker"));

        assertEquals("lake", open(list, main));
        waitUntil(() -> lineFrom(main.map).size() == 3);
        // Only the first and last line points are checked, and markers are expected on both ends.
        assertTrue(near(lineFrom(main.map).get(0), bd(30.51, 114.31)) && near(lineFrom(main.map).get(2), bd(30.53, 114.31)));
        assertTrue(markerAt(main.map, bd(30.51, 114.31)) && markerAt(main.map, bd(30.53, 114.31)));
    }

    @Test
    public void importsRefuseWrongExtensionWrongTypeAndTakenName() throws Exception {
        // The stored names are capitalised while the files use lower case, so the taken-name check
        // shows that names match regardless of case.
        StaticClass.stHelper.putSetting("data_point", "[" + point("Boat", 30.5) + "]");
        StaticClass.stHelper.putSetting("data_tracker", "[{\"name\":\"River\",\"datas\":[]}]");
        // Built without keeping controllers, so imports here go through the Activity overload,
        // without waiting for threads.
        PointActivity points = Robolectric.buildActivity(PointActivity.class).setup().get();
        TrackerActivity tracks = Robolectric.buildActivity(TrackerActivity.class).setup().get();
        String track = "{\"name\":\"river\",\"type\":\"1\",\"datas\":[]}";
        // A point file carries type 0 and a track file type 1; the checks below swap these to test
        // the type check.
        String place = new JSONObject(point("boat", 30.5)).put("type", "0").toString();

        // The checks run in order: wrong extension, then the right extension with the wrong type,
        // then a name already taken.
        assertEquals("请选择.loc文件", importFile(points, write("boat.txt", place)));
        assertEquals("请导入位置格式的.loc文件", importFile(points, write("x.loc", place.replace("\"type\":\"0\"", "\"type\":\"1\""))));
        assertEquals("已存在相同名称的位置", importFile(points, write("boat.loc", place)));
        assertEquals("请选择.trac文件", importFile(tracks, write("river.loc", track)));
        assertEquals("请导入轨迹格式的.trac文件", importFile(tracks, write("y.trac", track.replace("\"1\"", "\"0\""))));
        assertEquals("已存在相同名称的轨迹", importFile(tracks, write("river.trac", track)));
        // Every import was refused, so both settings still hold only their seeded entry.
        assertEquals("[Boat]", names("data_point"));
        assertEquals("[River]", names("data_tracker"));
    }

    /**
     * Only the name and latitude vary; longitude 114.31 and the speed, accuracy and altitude in
     * the info test come from here.
     */
    private static String point(String name, double latitude) {
        return "{\"name\":\"" + name + "\",\"latitude\":" + latitude + ",\"longitude\":114.31,\"provider\":\"gps\",\"locationtime\":\"2024-05-01 08:00:00\","
                + "\"speed\":1.5,\"accuracy\":12.7,\"altitude\":8,\"time\":\"2024-05-01 08:00:01\"}";
    }

    private static MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for startup to settle sp at 0, then sets it to 1 before any list button is tapped.
        waitUntil(() -> StaticClass.sp == 0);
        StaticClass.sp = 1;
        return main;
    }

    private <T extends Activity> ActivityController<T> openList(MainActivity main, View button, Class<T> screen) {
        // The click starts the list screen for a result from the main screen; the test builds that
        // screen itself with its own intent.
        button.performClick();
        request = new Intent(main, screen);
        return Robolectric.buildActivity(screen, request).setup();
    }

    private static View row(Activity list, int position) {
        ListView view = list.findViewById(R.id.list_main);
        // Without populating, the ListView has no child rows for getChildAt to return.
        shadowOf(view).populateItems();
        return view.getChildAt(position);
    }

    private static CharSequence name(ActivityController<?> list, int position) {
        return ((TextView) row(list.get(), position).findViewById(R.id.txt_name)).getText();
    }

    private static File export(ActivityController<?> list, String path) {
        row(list.get(), 0).findViewById(R.id.btn_exportfile).performClick();
        // Files land under the app's SD card path with the given relative path.
        File file = new File(StaticClass.getSdCardPath(list.get()) + path);
        assertEquals("文件已保存到" + file.getPath(), latestToast());
        return file;
    }

    /** Deletes a row as the user does, waiting for the upload that a bound phone makes. */
    private static void delete(ActivityController<?> list, int position, String question, String setting, String left) throws Exception {
        row(list.get(), position).findViewById(R.id.btn_del).performClick();
        assertEquals(question, latestDialogMessage());
        // The confirm click may start an upload thread; joinNewThreads waits for it, and idle runs
        // what it posts back.
        joinNewThreads(() -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertEquals(left, names(setting));
    }

    private static String importFile(Activity list, File file) {
        list.findViewById(R.id.btn_importfile).performClick();
        // The import button starts a picker; answering it with RESULT_OK and the file's Uri feeds
        // the file to the screen, which reports by toast.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return latestToast();
    }

    /** Imports on the open screen, waits for the upload of a bound phone and lets the screen rebuild. */
    private static String importFile(ActivityController<?> list, File file) throws Exception {
        // The import runs inside joinNewThreads so its upload finishes, and the toast is read
        // again after idle because the rebuild may post a later one.
        joinNewThreads(() -> importFile(list.get(), file));
        idle();
        return latestToast();
    }

    /** The names the stand-in server holds: the phone's copy is dropped and synced back from it. */
    private static String onServer(String setting) throws Exception {
        // Emptying the setting makes Data.ini in mode 0 fill it from the server.
        StaticClass.stHelper.putSetting(setting, "");
        joinNewThreads(() -> Data.ini(RuntimeEnvironment.getApplication(), 0));
        return names(setting);
    }

    private String open(ActivityController<?> list, MainActivity main) throws Exception {
        Activity screen = list.get();
        row(screen, 0).findViewById(R.id.btn_nav).performClick();
        // Tapping nav must finish the list, with its result holding the row's JSON under
        // extra_data.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), result);
        return new JSONObject(result.getStringExtra("extra_data")).getString("name");
    }

    private static File write(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static String names(String setting) throws Exception {
        // A setting that is not a JSON array makes JSONArray throw, which fails the test.
        JSONArray array = new JSONArray(StaticClass.stHelper.getSetting(setting));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) names.add(array.getJSONObject(i).getString("name"));
        // Gives a list like [boat], the form the assertions compare against.
        return names.toString();
    }

    private static LatLng bd(double latitude, double longitude) {
        // Saved points are plain latitude and longitude, while the map holds converted ones, so
        // expected positions pass through the same conversion.
        double[] bd = GpsUtils.gps84_To_bd09(latitude, longitude);
        return new LatLng(bd[0], bd[1]);
    }

    private static boolean near(LatLng a, LatLng b) {
        // Both axes must agree within 1e-9 degrees, which allows for floating-point rounding in
        // the conversion.
        return Math.abs(a.latitude - b.latitude) < 1e-9 && Math.abs(a.longitude - b.longitude) < 1e-9;
    }

    private static boolean markerAt(BaiduMap map, LatLng position) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && near(((Marker) overlay).getPosition(), position)) return true;
        }
        return false;
    }

    private static List<LatLng> lineFrom(BaiduMap map) {
        for (Overlay overlay : map.getOverlays()) {
            // The first polyline found is returned; with none yet, the empty list keeps the
            // caller's waitUntil polling.
            if (overlay.getOptions() instanceof PolylineOptions) return ((PolylineOptions) overlay.getOptions()).getPoints();
        }
        return new ArrayList<>();
    }
}
