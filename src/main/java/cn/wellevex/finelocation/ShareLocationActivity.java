/*
 * Shows a Baidu map where the user, under a group name and a display name kept in settings, keeps
 * sending their position through Data.shareLocation and draws each member in the reply as a marker
 * with a name label. onCreate sets up the map and buttons, loads the saved names, then starts two
 * threads: one watches StaticClass.latitude/longitude for changes, and one fires every 10 seconds.
 * Both threads call loadData, which allows at most one request per 5 seconds and posts the reply
 * to handler on the main thread. The fields groupname, name, lat, lng and loadTime are shared by
 * these threads, the dialog and the handler.
 */
package cn.wellevex.finelocation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Data;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareLocationActivity extends BaseActivity {

    MapView mMapView = null;

    ImageView btn_setting;

    ImageView btn_location;

    BaiduMap map;

    /**
     * Both names start empty and never become null: iniData maps a null setting to "", and the
     * dialog stores EditText text. loadData sends nothing while either is "".
     */
    String groupname = "";
    String name = "";
    /**
     * Last position copied from StaticClass by the watcher thread; 0 means no position yet, and
     * loadData sends nothing while either coordinate is 0.
     */
    double lat = 0;
    double lng = 0;
    /**
     * Time in milliseconds of the last loadData attempt, used to drop attempts that come less than
     * 5000 ms after it.
     */
    long loadTime = 0;

    /**
     * Overlays drawn from the last successful reply, two per member (marker, then label), kept so
     * that the next reply can remove them all before drawing again.
     */
    List<Overlay> listOverlay = new ArrayList<Overlay>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharelocation);
        mContext = this;
        tag = "ShareLocationActivity";
        try {

            // 获取地图控件引用
            mMapView = findViewById(R.id.bmapView);
            // map must be set before iniMap runs, because iniMap reads both map and mMapView.
            map = mMapView.getMap();

            // 初始化地图
            iniMap();
            btn_setting = findViewById(R.id.btn_setting);
            btn_setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSetting();
                }
            });
            btn_location = findViewById(R.id.btn_location);
            btn_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestLocation();
                }
            });

            // iniData runs before the threads start, so the first loadData already sees the saved
            // names; if either name is missing, the settings dialog opens here.
            iniData();

            // 位置变化时刷新; both threads end once the screen is destroyed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!isDestroyed()) {
                            Thread.sleep(100);
                            // The loop polls every 100 ms and treats a 0 coordinate as no position
                            // yet.
                            if(StaticClass.latitude == 0 || StaticClass.longitude == 0){
                                continue;
                            }
                            // Only a changed position calls loadData, so a repeated 30.5, 114.3
                            // sends nothing; even a new position is dropped by loadData if the
                            // last attempt was under 5 s ago.
                            if(StaticClass.latitude == lat && StaticClass.longitude == lng){
                                continue;
                            }
                            lat = StaticClass.latitude;
                            lng = StaticClass.longitude;
                            loadData();
                        }
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }).start();

            // 定时刷新
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!isDestroyed()) {
                            // Calls loadData at once and then every 10 seconds, so positions
                            // refresh even when the user stands still; this first call stamps
                            // loadTime, so a position change within the next 5 s is dropped.
                            loadData();
                            Thread.sleep(10000);
                        }
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }).start();

            Toast("只能在有网络的时候使用");

        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * The Handler is created on the main thread together with the activity, so handleMessage runs
     * there and may change the map; a message with what 0 carries the JSONObject reply from
     * loadData.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 0) {
                    JSONObject json = (JSONObject) msg.obj;
                    String result = json.getString("result");
                    // Any result other than "success" shows an alert and leaves the old overlays
                    // on the map.
                    if (result.equalsIgnoreCase("success")) {
                        JSONArray datas = json.getJSONArray("datas");

                        // Before drawing, every overlay from the previous reply is removed, so
                        // members missing from this reply leave no stale marker.
                        for (int i = 0; i < listOverlay.size(); i++) {
                            listOverlay.get(i).remove();
                        }
                        listOverlay.clear();

                        for (int i = 0; i < datas.length(); i++) {
                            JSONObject data = datas.getJSONObject(i);
                            String locationname = data.getString("name");
                            double lat = data.getDouble("lat");
                            double lng = data.getDouble("lng");
                            // The marker and its label use the same converted position, so the
                            // name sits on the pin.
                            LatLng pos = StaticClass.GpsToBaiduConvert(new LatLng(lat, lng));
                            MarkerOptions options = new MarkerOptions();
                            options.position(pos);
                            options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.user)));
                            // Anchor (0.5, 1.0) puts the bottom centre of the icon on the
                            // position, so the tip of the pin marks the point.
                            options.anchor(0.5f, 1.0f);
                            options.clickable(true);
                            Overlay overlay = map.addOverlay(options);
                            listOverlay.add(overlay);

                            // The colours are ARGB: alpha 0xAA gives a half-see-through
                            // background, and 0xFFFFFFFF gives opaque white text.
                            TextOptions txtoption = new TextOptions().text(locationname).bgColor(0xAA1296DB).fontSize(34).fontColor(0xFFFFFFFF).rotate(0).position(pos);
                            Overlay txtoverlay = map.addOverlay(txtoption);
                            listOverlay.add(txtoverlay);
                        }
                    } else {
                        Alert("发生错误");
                    }
                }
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }
    };

    // 加载分享数据
    private void loadData() {
        try
        {
            // Each call starts its own thread, so the caller returns at once; the reply reaches
            // the map only through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Throttle: attempts at 0 s, 3 s and 10 s send requests only at 0 s and 10
                        // s.
                        if (System.currentTimeMillis() - loadTime < 5000) {
                            return;
                        }
                        // loadTime is stamped before the name and position check, so an attempt
                        // that sends nothing still blocks the next 5 s.
                        loadTime = System.currentTimeMillis();
                        if ("".equals(groupname) || "".equals(name) || lat == 0 || lng == 0) {
                            return;
                        }
                        JSONObject json = Data.shareLocation(groupname, name, lat, lng);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = json;
                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }).start();

        }catch (Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    // 加载信息
    private void iniData(){
        try
        {
            groupname = StaticClass.stHelper.getSetting("sharelocation_groupname");
            name = StaticClass.stHelper.getSetting("sharelocation_name");
            // A null setting becomes "", so the equalsIgnoreCase calls below cannot throw.
            if(groupname == null){
                groupname ="";
            }
            if(name == null){
                name = "";
            }
            // If either name is missing, the dialog opens at once; this is how a first run asks
            // for the names.
            if(groupname.equalsIgnoreCase("") || name.equalsIgnoreCase("")) {
                openSetting();
            }

        }catch (Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    // 打开设置页面
    private void openSetting(){
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_sharelocation, null);
            final EditText edt_groupname = view.findViewById(R.id.edt_groupname);
            final EditText edt_name = view.findViewById(R.id.edt_name);
            // The fields start with the current values, so the same dialog serves both first entry
            // and editing from the settings button.
            edt_groupname.setText(groupname);
            edt_name.setText(name);
            builder.setTitle("编辑个人信息");
            builder.setView(view);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try
                    {
                        // Values are saved as typed, empty ones included; with an empty field,
                        // loadData returns early until the dialog is filled in again.
                        groupname = edt_groupname.getText().toString();
                        name = edt_name.getText().toString();
                        StaticClass.stHelper.putSetting("sharelocation_groupname",groupname);
                        StaticClass.stHelper.putSetting("sharelocation_name",name);
                        Toast("已保存");
                    }catch (Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }catch (Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    //初始化地图
    private void iniMap() {
        try {

            UiSettings setting = map.getUiSettings();
            setting.setRotateGesturesEnabled(false);
            setting.setCompassEnabled(true);
            setting.setOverlookingGesturesEnabled(false);
            setting.setScrollGesturesEnabled(true);
            setting.setZoomGesturesEnabled(true);

            // 隐藏LOGO
            mMapView.removeViewAt(1);
            mMapView.showScaleControl(true);
            mMapView.showZoomControls(true);

            map.setMaxAndMinZoomLevel(3, 20);

            MapStatus.Builder builder = new MapStatus.Builder();
            builder.zoom(12f);
            // The map starts at zoom 12, centred on whatever StaticClass holds at creation, even
            // before a position arrives.
            builder.target(StaticClass.GpsToBaidu(new LatLng(StaticClass.latitude, StaticClass.longitude)));

            // 改变地图状态
            MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
            if (map != null) {
                map.animateMapStatus(statusUpdate);
            }

        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }

    }

    // 定位
    private void requestLocation() {
        try {
            MapStatus.Builder builder = new MapStatus.Builder();
            // The button re-centres on the position StaticClass holds now; the watcher thread
            // reads the same values.
            builder.target(StaticClass.GpsToBaidu(new LatLng(StaticClass.latitude, StaticClass.longitude)));

            // 改变地图状态
            MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
            if (map != null) {
                map.animateMapStatus(statusUpdate);
            }
            Toast("已定位");
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // MapView is given each lifecycle step of the activity, so the map resumes, pauses and
            // frees its resources along with the screen.
            mMapView.onResume();
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            mMapView.onPause();
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mMapView.onDestroy();
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

}
