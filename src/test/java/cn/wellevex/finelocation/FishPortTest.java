/*
 * Exercises the fishing-port screens through Robolectric: adding a port on FishPortActivity,
 * showing ports as markers on ZoneActivity, liking on FishPortDetailActivity, and editing or
 * deleting from FishPortListActivity. Each test starts from AppTestSupport.freshApp and
 * AppTestSupport.server, with StaticClass.flag as the acting user and a fixed current position.
 * Ports are seeded with Data.fishportAdd and read back through Data.fishportMy, so the assertions
 * check the stored records as well as the views. Switching StaticClass.flag between ME and OTHER
 * around Data calls makes a port belong to the other user. Work that finishes later is awaited
 * with AppTestSupport.waitUntil rather than a single idle.
 */
package cn.wellevex.finelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cn.wellevex.classes.Data;
import cn.wellevex.classes.StaticClass;

@RunWith(RobolectricTestRunner.class)
public class FishPortTest {
    /**
     * Two distinct user identities put into StaticClass.flag; a port added under one of them
     * belongs to it, which the ownership tests rely on.
     */
    static final String ME = "13800000001";
    static final String OTHER = "13900000002";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        AppTestSupport.server();
        // The flag is set after the fresh app, so every later request in the test acts as ME
        // unless a test switches it.
        StaticClass.flag = ME;
        // This position equals the near port seeded in the zone test, so that port is the one
        // expected on the opening map.
        StaticClass.latitude = 30.5;
        StaticClass.longitude = 114.3;
    }

    /**
     * Lists only the ports of the current flag, so tests that switched to OTHER set ME back before
     * calling this.
     */
    private static JSONArray myPorts() throws Exception {
        return Data.fishportMy().getJSONArray("datas");
    }

    /**
     * setup() runs create, start and resume; a null intent opens add mode (button "提交"), while an
     * intent with "type" 1 opens edit mode.
     */
    private static FishPortActivity open(Intent intent) {
        return Robolectric.buildActivity(FishPortActivity.class, intent).setup().get();
    }

    @Test
    public void addRefusesAnEmptyNameAndSavesANamedPortAtTheLongPressedPlace() throws Exception {
        FishPortActivity add = open(null);
        assertEquals("提交", add.btn_save.getText().toString());
        // Saving with no name shows the error dialog after one main-looper idle and leaves the
        // screen open.
        add.btn_save.performClick();
        AppTestSupport.idle();
        assertEquals("名称不能为空！", AppTestSupport.latestDialogMessage());
        assertFalse(add.isFinishing());

        // The long-pressed point is in Baidu coordinates, but the port is stored converted back by
        // BaiduToGpsConvert, so the expected lat and lng come from that same conversion within
        // 1e-9.
        LatLng pressed = new LatLng(30.51, 114.32);
        add.map.performLongClick(pressed);
        add.edt_name.setText("东港");
        add.edt_info.setText("水深");
        add.btn_save.performClick();
        // The screen finishes only after the save completes, so isFinishing is polled before the
        // port list is read.
        AppTestSupport.waitUntil(add::isFinishing);

        JSONArray ports = myPorts();
        assertEquals(1, ports.length());
        JSONObject port = ports.getJSONObject(0);
        assertEquals("东港", port.getString("name"));
        assertEquals("水深", port.getString("info"));
        LatLng gps = StaticClass.BaiduToGpsConvert(pressed);
        assertEquals(gps.latitude, port.getDouble("lat"), 1e-9);
        assertEquals(gps.longitude, port.getDouble("lng"), 1e-9);
    }

    @Test
    public void zoneMapShowsThePortsOfItsAreaAndATapOpensTheDetail() throws Exception {
        // Two ports half a degree of latitude apart (30.5 and 31.0); only the near one should be
        // on the first map.
        Data.fishportAdd("近港", "近", 30.5, 114.3);
        Data.fishportAdd("远港", "远", 31.0, 114.3);
        JSONObject near = myPorts().getJSONObject(0);
        ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> zone.map.getOverlays().size() == 1);
        Marker marker = (Marker) zone.map.getOverlays().get(0);
        // Markers are placed in Baidu coordinates converted from the stored GPS position of the
        // port.
        LatLng bd = StaticClass.GpsToBaiduConvert(new LatLng(30.5, 114.3));
        assertEquals(bd.latitude, marker.getPosition().latitude, 1e-9);
        assertEquals(bd.longitude, marker.getPosition().longitude, 1e-9);
        assertNotNull(marker.getIcon());

        // A handled marker click returns true and starts the detail screen with the port's fields;
        // zan is 0 because nobody has liked it, and id and insertdate are taken from the stored
        // record.
        assertTrue(zone.map.performMarkerClick(marker));
        Intent detail = shadowOf(zone).getNextStartedActivity();
        assertEquals(FishPortDetailActivity.class.getName(), detail.getComponent().getClassName());
        Bundle extras = detail.getExtras();
        assertEquals(near.getInt("id"), extras.getInt("id"));
        assertEquals(ME, extras.getString("flag"));
        assertEquals("近港", extras.getString("name"));
        assertEquals("近", extras.getString("info"));
        assertEquals(30.5, extras.getDouble("lat"), 1e-9);
        assertEquals(114.3, extras.getDouble("lng"), 1e-9);
        assertEquals(0, extras.getInt("zan"));
        assertEquals(near.getString("insertdate"), extras.getString("insertdate"));

        LatLng far = StaticClass.GpsToBaiduConvert(new LatLng(31.0, 114.3));
        // Moving the map to the far port's converted position makes the zone reload, and the wait
        // ends once the single marker is the far port, found by the "name" in its extra info.
        zone.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(far).build()));
        AppTestSupport.waitUntil(() -> zone.map.getOverlays().size() == 1
                && ((Marker) zone.map.getOverlays().get(0)).getExtraInfo().getString("name").equals("远港"));
    }

    @Test
    public void zoneButtonsOpenAddAndMyPorts() {
        ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
        zone.btn_add.performClick();
        Intent add = shadowOf(zone).getNextStartedActivity();
        assertEquals(FishPortActivity.class.getName(), add.getComponent().getClassName());
        // No extras at all is how FishPortActivity is opened in add mode.
        assertNull(add.getExtras());
        zone.btn_my.performClick();
        assertEquals(FishPortListActivity.class.getName(), shadowOf(zone).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void likeAndUnlikeChangeTheCountAndTheButton() throws Exception {
        // The port is added under OTHER and then liked by ME, so its count is 1 and ME's button
        // should read as already liked; id 1 is the first port after the fresh setup.
        StaticClass.flag = OTHER;
        Data.fishportAdd("港", "", 30.5, 114.3);
        StaticClass.flag = ME;
        Data.fishportZan(1, true);
        Intent intent = new Intent().putExtra("id", 1).putExtra("name", "港").putExtra("zan", 1)
                .putExtra("lat", 30.5).putExtra("lng", 114.3);
        FishPortDetailActivity detail = Robolectric.buildActivity(FishPortDetailActivity.class, intent).setup().get();
        // The count text comes straight from the "zan" extra, while the button state arrives
        // later, hence the wait on the button only.
        assertEquals("点赞数：1", detail.txt_zan.getText().toString());
        AppTestSupport.waitUntil(() -> detail.btn_zan.getText().toString().equals("已点赞"));

        // Each click toggles the like: unliking drops the count to 0 and the label to "点赞", liking
        // again restores 1 and "已点赞".
        detail.btn_zan.performClick();
        AppTestSupport.waitUntil(() -> detail.btn_zan.getText().toString().equals("点赞"));
        assertEquals("点赞数：0", detail.txt_zan.getText().toString());
        detail.btn_zan.performClick();
        AppTestSupport.waitUntil(() -> detail.btn_zan.getText().toString().equals("已点赞"));
        assertEquals("点赞数：1", detail.txt_zan.getText().toString());
    }

    @Test
    public void myListOpensMyPortForEditThenSavesAndDeletesIt() throws Exception {
        // One port for ME and one for OTHER, so the list must show exactly ME's port.
        Data.fishportAdd("我的港", "旧", 30.5, 114.3);
        StaticClass.flag = OTHER;
        Data.fishportAdd("别人的港", "", 30.6, 114.4);
        StaticClass.flag = ME;
        FishPortListActivity list = Robolectric.buildActivity(FishPortListActivity.class).setup().get();
        // The adapter is set only once the list has loaded.
        AppTestSupport.waitUntil(() -> list.list_main.getAdapter() != null);
        assertEquals(1, list.list_main.getAdapter().getCount());
        assertEquals("我的港", list.list_main.getAdapter().getItem(0));

        // Clicking row 0 starts FishPortActivity in edit mode (type 1) carrying that port's id,
        // info and position.
        list.list_main.performItemClick(null, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(FishPortActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("type", -1));
        assertEquals(1, edit.getIntExtra("id", -1));
        assertEquals("旧", edit.getStringExtra("info"));
        assertEquals(30.5, edit.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(114.3, edit.getDoubleExtra("lng", 0), 1e-9);

        // The edit screen shows "修改" and "删除" instead of submit and cancel, with the name filled
        // in.
        FishPortActivity port = open(edit);
        assertEquals("修改", port.btn_save.getText().toString());
        assertEquals("删除", port.btn_cancel.getText().toString());
        assertEquals("我的港", port.edt_name.getText().toString());
        port.edt_name.setText("新名");
        port.btn_save.performClick();
        AppTestSupport.waitUntil(port::isFinishing);
        assertEquals("新名", myPorts().getJSONObject(0).getString("name"));

        // Reopened with the same intent; deletion asks for confirmation and the positive button
        // carries it out, after which ME has no ports left.
        FishPortActivity again = open(edit);
        again.btn_cancel.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(again::isFinishing);
        assertEquals(0, myPorts().length());
    }

    @Test
    public void anotherUsersEditAndDeleteAreRefused() throws Exception {
        Data.fishportAdd("我的港", "", 30.5, 114.3);
        StaticClass.flag = OTHER;
        // Built by hand with the same extras the list would pass, so OTHER reaches edit mode on
        // ME's port.
        Intent edit = new Intent().putExtra("type", 1).putExtra("id", 1).putExtra("name", "我的港")
                .putExtra("info", "").putExtra("lat", 30.5).putExtra("lng", 114.3);
        FishPortActivity port = open(edit);
        port.edt_name.setText("改名");
        port.btn_save.performClick();
        // The edit is refused and reported as "发生错误".
        AppTestSupport.waitUntil(() -> "发生错误".equals(AppTestSupport.latestDialogMessage()));
        // Advances the main looper one second after the save error before the delete attempt is
        // made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        FishPortActivity again = open(edit);
        again.btn_cancel.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> "发生错误".equals(AppTestSupport.latestDialogMessage()));
        // Neither refusal closes its screen.
        assertFalse(port.isFinishing() || again.isFinishing());

        StaticClass.flag = ME;
        // Read back as ME, the port keeps its original name.
        assertEquals("我的港", myPorts().getJSONObject(0).getString("name"));
    }
}
