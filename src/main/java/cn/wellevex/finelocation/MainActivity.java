/*
 * Runs the main map screen. It reads the device position through LocationManager, keeps the latest
 * reading in shared StaticClass fields, and redraws the map once a second from those fields.
 * Location and satellite callbacks write the shared values and the satellite and location text,
 * while a background thread only posts messages that mHandler turns into map and text updates on
 * the UI thread. The mode field picks what each tick draws beside the current position: nothing
 * more, a saved point with a line to it, or a saved track with start and end pins. remember() and
 * stop() bracket a recording, during which updateToNewLocation appends each location to
 * trackerArray. favor() and stop() save their results as JSON arrays in settings.
 */
package cn.wellevex.finelocation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.wellevex.classes.AppUpdate;
import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Data;
import cn.wellevex.classes.GpsUtils;
import cn.wellevex.classes.Http;
import cn.wellevex.classes.HttpCallBack;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.Navigate;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.Times;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mContext, tag, Alert, AlertLong, Toast, ToastDuration, Dialog and checkVip are used here without
 * being declared in this class, so they come from BaseActivity or above.
 */
public class MainActivity extends BaseActivity {

    /**
     * Assigned in onCreate after setTimer has started. Tick messages are handled on the main
     * thread, so none can run before onCreate returns and the map exists.
     */
    MapView mMapView=null;
    /**
     * iniMap calls init with listener before it uses getAllUpdateInfo and update. Geo later calls
     * start, and listener reports the progress of both.
     */
    MKOfflineMap mOffline = new MKOfflineMap();
    /**
     * Set in getLocation. requestLocation and onDestroy both use it, and message 2 of the tick
     * reaches it through requestLocation.
     */
    LocationManager mLocationManager;
    TextView txt_log, txt_time;
    ImageView img_navigate, img_info, img_china;
    LinearLayout btn_point, btn_tracker, btn_add,btn_zone,btn_setting,btn_clear,btn_sharelocation,layout_satellite;
    InfoWindow mInfoWindow = null;

    /**
     * Taken from mMapView in iniMap. Every overlay in the tick is added to this map.
     */
    BaiduMap map;
    /**
     * The best enabled provider for fine accuracy, chosen once in getLocation and reused by
     * requestLocation for last known locations.
     */
    String pProvider;
    /**
     * Each Overlay pairs with an Options field below. The Options object keeps its settings across
     * ticks, and the Overlay is the drawn instance that is removed and added again on each tick.
     */
    Overlay pointOverlay;
    Overlay pointLineOverlay;
    Overlay trackerOverlay;
    Overlay trackerLineOverlay;
    Overlay trackerStartOverlay;
    Overlay trackerEndOverlay;
    Overlay markerOverlay;
    Overlay circleOverlay;


    /**
     * A null Options field tells the next tick to draw that item for the first time. In point and
     * track modes that first draw also fits the camera, and onActivityResult nulls these fields so
     * that a new selection is framed again.
     */
    OverlayOptions pointLineOptions;
    OverlayOptions trackerLineOptions;

    MarkerOptions pointOptions;
    MarkerOptions trackerOptions;
    MarkerOptions trackerStartOptions;
    MarkerOptions trackerEndOptions;
    MarkerOptions markerOptions;

    /**
     * True between remember() and stop(). While it is set, each location update is appended to
     * trackerArray, each tick shows a recording notice, and the add button offers menu2 instead of
     * menu1.
     */
    boolean tracker = false;
    /**
     * Holds the points of the recording in progress. Each point is an object with latitude,
     * longitude, provider, locationtime, speed, accuracy, altitude and time.
     */
    JSONArray trackerArray = new JSONArray();

    //-1:none 0:point 1:tracker
    int mode = -1;

    /**
     * These serve as request codes for the two list activities and as the result codes that
     * onActivityResult branches on. Their values also double as mode values.
     */
    final int CODE_POINT = 0;
    final int CODE_TRACKER = 1;

    /**
     * The saved point chosen in PointActivity, parsed from the extra_data string. The tick and the
     * navigate button read its latitude and longitude, and the info button also reads its other
     * fields.
     */
    JSONObject pointObject = new JSONObject();
    /**
     * The saved track chosen in TrackerActivity. The tick redraws the datas array of this object
     * in mode 1.
     */
    JSONObject trackerObject = new JSONObject();
    Location oldLocation;
    /**
     * The accuracy circle around the current position. It is created on the first tick, then moved
     * to the new centre and resized on each later tick.
     */
    CircleOptions circleOptions;

    /**
     * Created on the main thread when the activity is constructed, so its messages run on the UI
     * thread and may touch btn_clear.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 re-posts itself 100 ms after every run. So the clear button's visibility
            // keeps following `mode` (hidden at -1, shown for 0 or 1) without each caller having
            // to update it, and the main looper still goes idle between runs.
            if (msg.what == 0) {
                if (mode == -1) {
                    btn_clear.setVisibility(View.GONE);
                } else {
                    btn_clear.setVisibility(View.VISIBLE);
                }

                // msg
                Message msg1 = new Message();
                msg1.what = 0;
                handler.sendMessageDelayed(msg1, 100);
            }
        }
    };

    /**
     * Wires every button, then starts the GPS check, the location listeners, the timer and the map
     * in that order. It then shows the power warning, initialises data, checks for updates, loads
     * the remote config and starts the message-0 loop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this activity is shown, so the map and its one-second updates
        // stay visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        mContext = this;
        tag = "MainActivity";

        try {
            // The device setting is written once, from a timestamp, when it is still empty. Later
            // launches reuse the stored value for StaticClass.device.
            if (StaticClass.stHelper.getSetting("device").equalsIgnoreCase("")) {
                StaticClass.stHelper.putSetting("device", Times.timestamp());
            }
            StaticClass.device = StaticClass.stHelper.getSetting("device");

            // An empty policy setting sends the user to PolicyActivity and finishes this screen.
            if (StaticClass.stHelper.getSetting("policy").equalsIgnoreCase("")) {
                Intent intent = new Intent(mContext, PolicyActivity.class);
                startActivity(intent);
                finish();
            }

            //GPS
            txt_log = findViewById(R.id.txt_log);
            // Opens SatelliteActivity only on API 24 (N) or later and only when checkVip() allows
            // it. On older devices the tap does nothing.
            txt_log.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            if (!checkVip()) return;
                            Intent intent = new Intent(mContext, SatelliteActivity.class);
                            startActivity(intent);
                        }
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            txt_time = findViewById(R.id.txt_time);
            layout_satellite=findViewById(R.id.layout_satellite);
            // The signal bar strip behaves the same as the log text and also opens
            // SatelliteActivity.
            layout_satellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            if (!checkVip()) return;
                            Intent intent = new Intent(mContext, SatelliteActivity.class);
                            startActivity(intent);
                        }
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //pointlist
            btn_point = findViewById(R.id.btn_point);
            btn_point.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!checkVip()) return;
                        Intent intent = new Intent(mContext, PointActivity.class);
                        // Started for a result, so the chosen point comes back through
                        // onActivityResult, which switches the map into point mode.
                        startActivityForResult(intent, CODE_POINT);
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //trackerlist
            btn_tracker = findViewById(R.id.btn_tracker);
            btn_tracker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!checkVip()) return;
                        Intent intent = new Intent(mContext, TrackerActivity.class);
                        // Started for a result, so the chosen track comes back through
                        // onActivityResult, which switches the map into track mode.
                        startActivityForResult(intent, CODE_TRACKER);
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //zone
            btn_zone = findViewById(R.id.btn_zone);
            btn_zone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!checkVip()) return;
                        Intent intent = new Intent(mContext, ZoneActivity.class);
                        startActivity(intent);
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //sharelocation
            btn_sharelocation = findViewById(R.id.btn_sharelocation);
            btn_sharelocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!checkVip()) return;
                        Intent intent = new Intent(mContext, ShareLocationActivity.class);
                        startActivity(intent);
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //add
            btn_add = findViewById(R.id.btn_add);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        PopupMenu popup = new PopupMenu(mContext, view);
                        // menu1 is shown while not recording and menu2 while recording, so the
                        // choices offered follow the tracker flag.
                        if (!tracker) {
                            popup.getMenuInflater().inflate(R.menu.menu1, popup.getMenu());
                        } else {
                            popup.getMenuInflater().inflate(R.menu.menu2, popup.getMenu());
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // Items are matched by their displayed title, so a title changed
                                // in the menu resources no longer reaches favor(), remember() or
                                // stop(). Returning false leaves the click unconsumed.
                                if (item.getTitle().toString().equalsIgnoreCase("收藏当前位置")) {
                                    favor();
                                } else if (item.getTitle().toString().equalsIgnoreCase("开始记录轨迹")) {
                                    remember();
                                } else if (item.getTitle().toString().equalsIgnoreCase("结束记录轨迹")) {
                                    stop();
                                }
                                return false;
                            }
                        });
                        popup.show();
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //setting
            btn_setting = findViewById(R.id.btn_setting);
            btn_setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, ConfigActivity.class);
                        startActivity(intent);
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //clear
            btn_clear = findViewById(R.id.btn_clear);
            btn_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // This only resets mode. The next tick removes the point and track
                        // overlays and goes back to following the current position, and the
                        // message-0 loop then hides this button.
                        mode = -1;
                        Alert("已清除");
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //beidou
            img_china = findViewById(R.id.img_china);
            img_china.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Dialog("北斗导航","已启用北斗导航卫星","好的");
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            img_navigate = findViewById(R.id.img_navigate);
            // Hidden until a tick sees mode 0, and hidden again by the tick in any other mode.
            img_navigate.setVisibility(View.GONE);
            img_navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String[] maps = Navigate.getMap(mContext);
                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle("地图导航")
                                .setItems(maps, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The saved point holds raw Location coordinates. They
                                            // pass through gps84_To_Gcj02 before going to the
                                            // chosen navigation helper.
                                            double[] gcj02 = GpsUtils.gps84_To_Gcj02(pointObject.getDouble("latitude"),
                                                    pointObject.getDouble("longitude"));
                                            // which is the index of the tapped entry in the array
                                            // from Navigate.getMap. Indexes 0 to 2 go to the three
                                            // helpers, and any other index does nothing.
                                            switch (which) {
                                                case 0:
                                                    Navigate.gaodeGuide(mContext, gcj02);
                                                    break;
                                                case 1:
                                                    Navigate.baiduGuide(mContext, gcj02);
                                                    break;
                                                case 2:
                                                    Navigate.tencentGuide(mContext, gcj02);
                                                    break;
                                            }
                                        } catch (Exception error) {
                                            Logs.addLog(tag, error);
                                        }
                                    }
                                })
                                .create();
                        dialog.show();
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            img_info = findViewById(R.id.img_info);
            img_info.setVisibility(View.GONE);
            img_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The pattern ##.## keeps at most two decimals, so 31.23456 shows as 31.23
                        // and 5.0 shows as 5.
                        NumberFormat format = new DecimalFormat("##.##");
                        String location = "";
                        // A gpsformat value of 1 shows coordinates through GPSToDFM. Any other
                        // value, including an empty one, uses the two-decimal format.
                        if (StaticClass.stHelper.getSetting("gpsformat").equalsIgnoreCase("1")) {
                            location += "纬度：" + StaticClass.GPSToDFM(pointObject.getDouble("latitude")) + "\r\n";
                            location += "经度：" + StaticClass.GPSToDFM(pointObject.getDouble("longitude")) + "\r\n";
                        } else {
                            location += "纬度：" + format.format(pointObject.getDouble("latitude")) + "\r\n";
                            location += "经度：" + format.format(pointObject.getDouble("longitude")) + "\r\n";
                        }
                        location += "方式：" + pointObject.getString("provider") + "\r\n";
                        // locationtime is the time the location was received, stored when the
                        // point was saved; Times.Diff formats it for display.
                        location += "时间：" + Times.Diff(pointObject.getString("locationtime")) + "\r\n";
                        location += "速度：" + format.format(pointObject.getDouble("speed")) + "米 / 秒\r\n";
                        location += "误差：" + format.format(pointObject.getDouble("accuracy")) + "米\r\n";
                        location += "海拔：" + format.format(pointObject.getDouble("altitude")) + "米\r\n";
                        Dialog("位置信息", location, "好的");
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            //open gps
            openGPSSettings();
            //gps callback
            getLocation();
            //timer
            setTimer();
            //map
            mMapView=findViewById(R.id.bmapView);
            // iniMap runs after getLocation, so StaticClass latitude and longitude may already
            // hold the last known location when Geo builds its request.
            iniMap();
            AlertLong("本应用使用GPS定位，耗电量比较大，望知晓。");
            Data.ini(mContext, 0);
            AppUpdate.check(mContext, 0);
            // The config is fetched asynchronously, so StaticClass.sp is only set once the
            // response arrives.
            loadSp();
            Message msg = new Message();
            msg.what = 0;
            // Starts the self-repeating message-0 loop that keeps btn_clear in step with mode.
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Asks for a name, then appends the current StaticClass location to the data_point array in
     * settings. Nothing happens unless checkVip() passes.
     */
    private void favor() {
        try {
            if (!checkVip()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("请输入位置名称");
            final EditText edit = new EditText(mContext);
            // The default name is a prefix followed by the current time to the second, so saves
            // made in different seconds get different default names.
            edit.setText("位置_" + Times.getFormatTimes("yyyyMMddHHmmss"));
            builder.setView(edit);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String name = edit.getText().toString();
                        String data = StaticClass.stHelper.getSetting("data_point");
                        // An empty setting means nothing has been saved yet, so it is read as an
                        // empty array.
                        if (data.equalsIgnoreCase("")) {
                            data = "[]";
                        }
                        JSONArray dataList = new JSONArray(data);
                        // Names are compared without regard to case, so Home and home clash. On a
                        // clash nothing is written.
                        for (int i = 0; i < dataList.length(); i++) {
                            if (dataList.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
                                Alert("已存在相同名称的位置");
                                return;
                            }
                        }
                        // The location values are read when the positive button is pressed, not
                        // when the dialog opened, so any update that arrives in between is the one
                        // saved.
                        JSONObject jo = new JSONObject();
                        jo.put("name", name);
                        jo.put("latitude", StaticClass.latitude);
                        jo.put("longitude", StaticClass.longitude);
                        jo.put("provider", StaticClass.provider);
                        jo.put("locationtime", StaticClass.locationtime);
                        jo.put("speed", StaticClass.speed);
                        jo.put("accuracy", StaticClass.accuracy);
                        jo.put("altitude", StaticClass.altitude);
                        jo.put("time", Times.getFullTimes());
                        dataList.put(jo);
                        // The whole array is rewritten as one JSON string under data_point.
                        StaticClass.stHelper.putSetting("data_point", dataList.toString());
                        AlertLong("当前位置已收藏，请前往位置列表查看");
                        Data.ini(mContext, 1);
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            // Back does not dismiss the dialog, but a touch outside it does.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Ends a recording and asks for a name under which trackerArray is saved to data_tracker. It
     * does nothing unless tracker is set.
     */
    private void stop() {
        try {
            if (!checkVip()) return;
            if (tracker) {
                // Recording ends as soon as the dialog opens, whichever button is pressed
                // afterwards, so no more locations are appended while it is shown.
                tracker = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("请输入轨迹名称");
                final EditText edit = new EditText(mContext);
                edit.setText("轨迹_" + Times.getFormatTimes("yyyyMMddHHmmss"));
                builder.setView(edit);
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String name = edit.getText().toString();
                            // A track needs at least two points. remember() supplies the first, so
                            // at least one more location must have been added during the
                            // recording.
                            if (trackerArray.length() < 2) {
                                Alert("轨迹至少需要2个位置点");
                                return;
                            }
                            String data = StaticClass.stHelper.getSetting("data_tracker");
                            if (data.equalsIgnoreCase("")) {
                                data = "[]";
                            }
                            JSONArray dataList = new JSONArray(data);
                            for (int i = 0; i < dataList.length(); i++) {
                                if (dataList.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
                                    Alert("已存在相同名称的轨迹");
                                    return;
                                }
                            }
                            JSONObject jo = new JSONObject();
                            jo.put("name", name);
                            // The live array is put into the new entry and serialized with
                            // dataList before trackerArray is replaced, so later changes to the
                            // new array do not reach the saved text.
                            jo.put("datas", trackerArray);
                            dataList.put(jo);
                            StaticClass.stHelper.putSetting("data_tracker", dataList.toString());
                            AlertLong("当前轨迹已记录，请前往轨迹列表查看");
                            Data.ini(mContext, 1);
                            // In stop, only a successful save replaces trackerArray. After a
                            // rejected or cancelled save the points stay in memory until
                            // remember() starts a new array.
                            trackerArray = new JSONArray();
                        } catch (Exception error) {
                            Logs.addLog(tag, error);
                        }

                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Starts a recording seeded with the current StaticClass location, so the track has a first
     * point before the next update arrives.
     */
    private void remember() {
        try {
            if (!checkVip()) return;
            if (!tracker) {
                tracker = true;
                // Each recording gets a fresh array, so points from an earlier unsaved recording
                // are dropped here.
                trackerArray = new JSONArray();
                //add currentLocation to tracker list
                JSONObject jo = new JSONObject();
                jo.put("latitude", StaticClass.latitude);
                jo.put("longitude", StaticClass.longitude);
                jo.put("provider", StaticClass.provider);
                jo.put("locationtime", StaticClass.locationtime);
                jo.put("speed", StaticClass.speed);
                jo.put("accuracy", StaticClass.accuracy);
                jo.put("altitude", StaticClass.altitude);
                jo.put("time", Times.getFullTimes());
                trackerArray.put(jo);
            }
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Branches on resultCode, the value the returning activity set, not on requestCode. A return
     * without data leaves mode and the overlays unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (resultCode) {
                case CODE_POINT:
                    if (data == null) return;
                    // Switching mode and clearing the options makes the next tick draw the new
                    // point and fit the camera to it and to the current position.
                    mode = CODE_POINT;
                    // mode is already 0 here. If extra_data does not parse, the error is logged,
                    // the old pointObject is kept and the options are not cleared.
                    pointObject = new JSONObject(data.getStringExtra("extra_data"));
                    //del
                    pointOptions = null;
                    if (pointOverlay != null) {
                        pointOverlay.remove();
                        pointOverlay = null;
                    }
                    pointLineOptions = null;
                    if (pointLineOverlay != null) {
                        pointLineOverlay.remove();
                        pointLineOverlay = null;
                    }
                    break;
                case CODE_TRACKER:
                    if (data == null) return;
                    mode = CODE_TRACKER;
                    // The parsed object must carry a datas array, which the tick reads again on
                    // every run.
                    trackerObject = new JSONObject(data.getStringExtra("extra_data"));
                    //del
                    trackerOptions = null;
                    if (trackerOverlay != null) {
                        trackerOverlay.remove();
                        trackerOverlay = null;
                    }
                    trackerLineOptions = null;
                    if (trackerLineOverlay != null) {
                        trackerLineOverlay.remove();
                        trackerLineOverlay = null;
                    }
                    trackerStartOptions = null;
                    if (trackerStartOverlay != null) {
                        trackerStartOverlay.remove();
                        trackerStartOverlay = null;
                    }
                    trackerEndOptions = null;
                    if (trackerEndOverlay != null) {
                        trackerEndOverlay.remove();
                        trackerEndOverlay = null;
                    }
                    break;
            }
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Sets up offline maps, then configures the map view and zoom. The listener given to init
     * receives progress for the update calls here and for the start call in Geo.
     */
    private void iniMap() {
        try {
            //offline
            mOffline.init(listener);
            ArrayList<MKOLUpdateElement> localMapList = mOffline.getAllUpdateInfo();
            // With no offline map stored, Geo looks up the city of the current position and starts
            // its download. Otherwise only the cities flagged for update are collected.
            if (localMapList == null || localMapList.size() == 0) {
                Geo();
            } else {
                for (MKOLUpdateElement element : localMapList) {
                    if (element.update) {
                        listCityID.add(element.cityID);
                    }
                }
                // The prompt appears only when at least one stored city needs an update, and
                // accepting it updates every collected city.
                if (listCityID.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("离线地图需要更新");
                    builder.setMessage("离线地图需要更新");
                    builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                for (int cityid : listCityID) {
                                    mOffline.update(cityid);
                                }
                            } catch (Exception error) {
                                Logs.addLog(tag, error);
                            }
                        }
                    });
                    builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
            //map
            map = mMapView.getMap();
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setCompassEnabled(true);
            uiSettings.setOverlookingGesturesEnabled(false);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            mMapView.removeViewAt(1);
            mMapView.showScaleControl(true);
            mMapView.showZoomControls(true);
            // Zoom is limited to 3..20, and the tick relies on that lower bound when it treats a
            // zoom under 3 as unset.
            map.setMaxAndMinZoomLevel(3, 20);
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.zoom(18);
            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(builder.build());
            if (map != null) {
                map.animateMapStatus(msu);
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Animates the camera. A level of 0 keeps the current zoom and a null point keeps the current
     * centre, so either one can be changed alone.
     */
    private void setMapLocation(LatLng geoPoint, float level) {
        try {
            MapStatus.Builder builder = new MapStatus.Builder();
            if (level != 0) {
                builder.zoom(level);
            }
            if (geoPoint != null) {
                builder.target(geoPoint);
            }

            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(builder.build());
            if (map != null) {
                map.animateMapStatus(msu);
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    private void openGPSSettings() {
        try {
            LocationManager alm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // When GPS is enabled this only reports it. Otherwise the user is sent to the location
            // settings screen, and the result comes back as result code 0 with no data.
            if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                StaticClass.log = "GPS模块正常";
                txt_log.setText(StaticClass.log);
                Alert(StaticClass.log);
                return;
            }
            Alert(" 请开启GPS！ ");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Picks a provider, pulls a last known location, then registers the location, GPS status and
     * NMEA listeners and, on API 24 and above, a GNSS callback.
     */
    private void getLocation() {
        try {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            criteria.setBearingRequired(true);
            criteria.setSpeedRequired(true);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            // enabledOnly is true, so only a provider that is switched on can be chosen.
            pProvider = mLocationManager.getBestProvider(criteria, true);
            //get permission
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without fine or coarse permission, none of the listeners below is registered.
                Alert(" 请开启定位权限！ ");
                return;
            }
            // Pulls a last known location so StaticClass has a position before the first update
            // arrives.
            requestLocation();
            mLocationManager.addGpsStatusListener(gpsListener);
            //nmea listener
            mLocationManager.addNmeaListener(nmeaListener);
            //gps callback
            long minTime = 1000;
            // By default updates come at most every 1000 ms and only after the device has moved at
            // least 1 m.
            float minDistance = 1;
            if (StaticClass.stHelper.getSetting("quality").equalsIgnoreCase("1")) {
                //high quality: no minimum time or distance between updates
                minTime = 0;
                minDistance = 0;
            }
            mLocationManager.requestLocationUpdates(pProvider, minTime, minDistance, locationListener);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                // On API 24 and above satellite data comes from this callback, while gpsListener
                // skips its satellite branch there. So only one of the two fills
                // StaticClass.satellite_signal.
                gnssCallback=new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        super.onSatelliteStatusChanged(status);
                        StaticClass.gnssstatus=status;
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            StaticClass.log="卫星状态改变";


                            // Holds one C/N0 value per satellite index, in the order the status
                            // lists them. The tick draws one bar per entry.
                            ArrayList<Float> signalList=new ArrayList<Float>();
                            for(int i=0;i<status.getSatelliteCount();i++){
                                signalList.add(status.getCn0DbHz(i));
                            }
                            StaticClass.satellite_signal=signalList;

                            satellite="搜索到："+status.getSatelliteCount()+"颗卫星";
                            // location is the text the tick built last, so this line shows the new
                            // count with the previous coordinates until the next tick.
                            txt_log.setText(satellite+","+location);
                        }
                        //北斗
                        boolean hasBeidou=false;
                        // Stops at the first BeiDou satellite. setBeidou(1) shows the blinking
                        // icon, and 0 hides it.
                        for(int i=0;i<status.getSatelliteCount();i++){
                            int type=status.getConstellationType(i);
                            if(type==GnssStatus.CONSTELLATION_BEIDOU){
                                hasBeidou=true;
                                break;
                            }
                        }
                        setBeidou(hasBeidou?1:0);
                    }
                };
                mLocationManager.registerGnssStatusCallback(gnssCallback);
            }
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Copies a location into the shared StaticClass fields that the tick, favor, remember and Geo
     * read, and appends it to trackerArray while recording. A null location is ignored.
     */
    private void updateToNewLocation(Location location) {
        if (location != null) {
            try {
                //data
                StaticClass.provider = location.getProvider();
                StaticClass.latitude = location.getLatitude();
                StaticClass.longitude = location.getLongitude();
                // locationtime is the time the location was received here, not Location.getTime().
                StaticClass.locationtime = Times.getFullTimes();
                StaticClass.speed = location.getSpeed();
                StaticClass.accuracy = location.getAccuracy();
                StaticClass.altitude = location.getAltitude();
                // One point is added per delivered location, so with minTime and minDistance both
                // 0 this can be every location the provider reports.
                if (tracker) {
                    JSONObject jo = new JSONObject();
                    jo.put("latitude", StaticClass.latitude);
                    jo.put("longitude", StaticClass.longitude);
                    jo.put("provider", StaticClass.provider);
                    jo.put("locationtime", StaticClass.locationtime);
                    jo.put("speed", StaticClass.speed);
                    jo.put("accuracy", StaticClass.accuracy);
                    jo.put("altitude", StaticClass.altitude);
                    jo.put("time", Times.getFullTimes());
                    trackerArray.put(jo);
                }
                oldLocation = location;
            } catch (Exception error) {
                Logs.addLog(tag, error);
            }
        }
    }

    //location listener
    private LocationListener locationListener = new LocationListener() {
        // Requested without a Looper from onCreate, so updates arrive on the main thread.
        @Override
        public void onLocationChanged(Location location) {
            updateToNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            try {
                // Each of the three provider states sets the log text and shows a toast, and other
                // values are ignored. The tick overwrites txt_log within a second.
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        StaticClass.log = "当前GPS状态为服务区外状态";
                        txt_log.setText(StaticClass.log);
                        Toast(StaticClass.log);
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        StaticClass.log = "当前GPS状态为暂停服务状态";
                        txt_log.setText(StaticClass.log);
                        Toast(StaticClass.log);
                        break;
                    case LocationProvider.AVAILABLE:
                        StaticClass.log = "当前GPS状态为可见状态";
                        txt_log.setText(StaticClass.log);
                        Toast(StaticClass.log);
                        break;
                }
            } catch (Exception error) {
                Logs.addLog(tag, error);
            }
        }


        // When a provider is switched back on, its last known location is pulled at once instead
        // of waiting for the next update.
        @Override
        public void onProviderEnabled(String provider) {
            requestLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Alert(" 定位已停止！ ");
        }
    };

    /**
     * Satellite count text, written by whichever satellite callback runs on this API level. The
     * tick and both callbacks show it before the coordinates.
     */
    String satellite="";

    /**
     * The parameter mode shadows the field mode, so this only toggles img_china and never changes
     * the map mode. A value of 1 shows the icon fading to transparent and back, 500 ms each way,
     * without end; any other value hides it.
     */
    private void setBeidou(int mode){
        try{
            if(mode==1){
                img_china.setVisibility(View.VISIBLE);
                Animation alphaAnimation = new AlphaAnimation(1,0);
                alphaAnimation.setDuration(500);
                alphaAnimation.setInterpolator(new LinearInterpolator());
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                img_china.setAnimation(alphaAnimation);
            }else{
                img_china.setVisibility(View.GONE);
            }
        }catch (Exception error){
            Logs.addLog(tag,error);
        }
    }

    /**
     * Stays null below API 24, and onDestroy checks it before unregistering.
     */
    GnssStatus.Callback gnssCallback=null;

    //listener
    GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        // Handles the legacy GPS status events, updating the log text. Its satellite branch only
        // runs below API 24.
        @SuppressLint("MissingPermission")
        @Override
        public void onGpsStatusChanged(int event) {
            try {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        StaticClass.log = "第一次卫星定位";
                        txt_log.setText(StaticClass.log);
                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        StaticClass.log = "定位启动";
                        txt_log.setText(StaticClass.log);
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        StaticClass.log = "定位结束";
                        txt_log.setText(StaticClass.log);
                        break;
                    //卫星状态改变
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
                            StaticClass.log="卫星状态改变";
                            //get permission
                            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                Alert(" 请开启定位权限！ ");
                                return;
                            }
                            //获取卫星颗数的默认最大值
                            GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
                            // The upper bound on how many satellites the loop below collects.
                            int maxSatellites = gpsStatus.getMaxSatellites();
                            //创建一个迭代器保存所有卫星
                            Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                            int count = 0;
                            ArrayList<Float> satelliteList=new ArrayList<>();
                            // Collects SNR values until the iterator ends or count passes
                            // maxSatellites.
                            while (iters.hasNext() && count <= maxSatellites) {
                                count++;
                                GpsSatellite gpsSatellite=iters.next();
                                satelliteList.add(gpsSatellite.getSnr());
                            }
                            StaticClass.satellite_signal=satelliteList;

                            // count is the number of values collected, shown together with the
                            // last location text.
                            satellite="搜索到："+count+"颗卫星";
                            txt_log.setText(satellite+","+location);
                        }
                        break;
                }
            } catch (Exception error) {
                Logs.addLog(tag, error);
            }
        }
    };

    /**
     * Splits each NMEA block on newlines and writes each sentence to the debug log under the tag
     * NMEA. Nothing else in this class reads it.
     */
    GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            try {
                String[] nmeaStr = nmea.split("\n");
                //log each NMEA sentence
                for (String sentence : nmeaStr) {
                    Log.d("NMEA",sentence);
                }
            } catch (Exception error) {
                Logs.addLog(tag, error);
            }
        }
    };

    /**
     * The last coordinate text built by the tick. The satellite callbacks append it after the
     * satellite count.
     */
    String location = "";

    /**
     * Reports offline map events. For TYPE_DOWNLOAD_UPDATE, state is the city id whose progress is
     * looked up.
     */
    MKOfflineMapListener listener = new MKOfflineMapListener() {
        @Override
        public void onGetOfflineMapState(int type, int state) {
            try {
                switch (type) {
                    case MKOfflineMap.TYPE_NEW_OFFLINE:
                        // 有新离线地图安装
                        Toast("地图新增");
                        break;
                    case MKOfflineMap.TYPE_VER_UPDATE:
                        // 版本更新
                        Toast("地图更新");
                        break;
                    case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
                        MKOLUpdateElement e = mOffline.getUpdateInfo(state);
                        if (e != null) {
                            // ratio is the percentage done, so a value of 45 shows as 45% after
                            // the city name.
                            Alert(String.format("地图更新 %s : %d%%", e.cityName, e.ratio));
                        }
                        break;
                }
            } catch (Exception error) {
                Logs.addLog(tag, error);
            }
        }
    };

    /**
     * City ids flagged for update in iniMap, which the update dialog then walks.
     */
    List<Integer> listCityID = new ArrayList<>();

    /**
     * timer keeps the loop in setTimer running until onDestroy clears it, and tick counts the
     * loop's passes.
     */
    boolean timer = true;
    int tick = 0;

    /**
     * Reverse geocodes the current StaticClass position and starts the offline download for the
     * city code in the reply.
     */
    private void Geo() {
        try {
            // The system property finelocation.geocoder replaces the base address. The query asks
            // for JSON and marks the coordinates as WGS-84 latitude,longitude.
            String url = System.getProperty("finelocation.geocoder", "http://api.map.baidu.com/reverse_geocoding/v3/") + "?ak=YOUR_BAIDU_MAP_AK&output=json&coordtype=wgs84ll&location=" + StaticClass.latitude + "," + StaticClass.longitude;
            new Http().getHttp(url, new HttpCallBack() {
                @Override
                public void work(String response) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // status is compared as a string and must be 0. Any other status leaves
                        // the offline map untouched.
                        if (jo.getString("status").equalsIgnoreCase("0")) {
                            JSONObject jo2 = jo.getJSONObject("result");
                            int cityCode = jo2.getInt("cityCode");
                            mOffline.start(cityCode);
                        }
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    //定时器
    private Handler mHandler;

    {
        // Created in an instance initializer while the activity is being built on the main thread,
        // so the timer thread's messages are handled on the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // what 1 is the one-second tick that redraws everything. what 2, sent every 60
                    // ticks, pulls a last known location.
                    switch (msg.what) {
                        //时间
                        case 1:
                            txt_time.setText(Times.getFullTimes());
                            NumberFormat format = new DecimalFormat("##.##");
                            // Stored positions are raw Location coordinates, and each one goes
                            // through GpsToBaidu before it is drawn on the map.
                            final LatLng geoPoint = new LatLng(StaticClass.latitude, StaticClass.longitude);
                            LatLng baiduPoint=StaticClass.GpsToBaidu(geoPoint);
                            // The navigate and info buttons are shown only in point mode, since
                            // both read pointObject.
                            if (mode == CODE_POINT) {
                                img_navigate.setVisibility(View.VISIBLE);
                                img_info.setVisibility(View.VISIBLE);
                            } else {
                                img_navigate.setVisibility(View.GONE);
                                img_info.setVisibility(View.GONE);
                            }
                            // Mode -1 follows the current position on each tick and removes every
                            // point and track overlay. The Options fields are left alone, and a
                            // new selection through onActivityResult clears them.
                            if (mode == -1) {
                                if (map != null && map.getMapStatus() != null) {
                                    float level = map.getMapStatus().zoom;
                                    // A zoom below the minimum of 3 is replaced by 16. Otherwise
                                    // the user's zoom is kept while the centre follows the
                                    // location.
                                    if (level < 3) {
                                        level = 16;
                                    }
                                    setMapLocation(baiduPoint, level);
                                }
                                //del
                                if (pointOverlay != null) {
                                    pointOverlay.remove();
                                    pointOverlay = null;
                                }
                                if (pointLineOverlay != null) {
                                    pointLineOverlay.remove();
                                    pointLineOverlay = null;
                                }
                                if (trackerOverlay != null) {
                                    trackerOverlay.remove();
                                    trackerOverlay = null;
                                }
                                if (trackerLineOverlay != null) {
                                    trackerLineOverlay.remove();
                                    trackerLineOverlay = null;
                                }
                                if (trackerStartOverlay != null) {
                                    trackerStartOverlay.remove();
                                    trackerStartOverlay = null;
                                }
                                if (trackerEndOverlay != null) {
                                    trackerEndOverlay.remove();
                                    trackerEndOverlay = null;
                                }
                            } else if (mode == CODE_POINT) {
                                // The saved point is converted again on each tick, and the pin is
                                // redrawn at that position.
                                LatLng geoPoint2 = StaticClass.GpsToBaidu(new LatLng(pointObject.getDouble("latitude"), pointObject.getDouble("longitude")));
                                // On the first draw after a selection, the pin is created anchored
                                // at its bottom centre and the camera is fitted.
                                if (pointOptions == null) {
                                    pointOptions = new MarkerOptions()
                                            .position(geoPoint2);
                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_gcoding);
                                    pointOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                    pointOptions.anchor(0.5f, 1.0f);
                                    pointOptions.clickable(true);
                                    pointOverlay = map.addOverlay(pointOptions);

                                    // Both points are padded by 0.005 degrees each way, so the box
                                    // keeps a size even when they coincide. For example, latitudes
                                    // of 30.000 and 30.010 give a box from 29.995 to 30.015.
                                    LatLngBounds bound = new LatLngBounds.Builder()
                                            .include(baiduPoint)
                                            .include(new LatLng(baiduPoint.latitude+0.005, baiduPoint.longitude+0.005))
                                            .include(new LatLng(baiduPoint.latitude-0.005, baiduPoint.longitude-0.005))
                                            .include(geoPoint2)
                                            .include(new LatLng(geoPoint2.latitude+0.005, geoPoint2.longitude+0.005))
                                            .include(new LatLng(geoPoint2.latitude-0.005, geoPoint2.longitude-0.005))
                                            .build();
                                    // The box is fitted to the view's current pixel size.
                                    MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngBounds(bound, mMapView.getWidth(), mMapView.getHeight());
                                    map.animateMapStatus(msu);
                                } else {
                                    // Later ticks remove the previous pin and add it again at the
                                    // same options. The camera stays where the user left it.
                                    if (pointOverlay != null) {
                                        pointOverlay.remove();
                                    }
                                    pointOptions.position(geoPoint2);
                                    pointOverlay = map.addOverlay(pointOptions);
                                }
                                //line
                                List<LatLng> points = new ArrayList<>();
                                // The line runs from the current position to the saved point. It
                                // is rebuilt on each tick because the current position moves.
                                points.add(baiduPoint);
                                points.add(geoPoint2);
                                if (pointLineOptions == null) {
                                    pointLineOptions = new PolylineOptions()
                                            .width(13)
                                            .color(0xAAFF0000)
                                            .points(points);
                                    pointLineOverlay = map.addOverlay(pointLineOptions);
                                } else {
                                    if (pointLineOverlay != null) {
                                        pointLineOverlay.remove();
                                    }
                                    pointLineOptions = new PolylineOptions()
                                            .width(13)
                                            .color(0xAAFF0000)
                                            .points(points);
                                    pointLineOverlay = map.addOverlay(pointLineOptions);
                                }
                            } else if (mode == CODE_TRACKER) {
                                List<LatLng> points = new ArrayList<>();
                                // Track points are converted and redrawn on each tick, but the
                                // camera is fitted only on the first draw.
                                JSONArray trackerList = trackerObject.getJSONArray("datas");
                                LatLng startPoint = new LatLng(0, 0);
                                LatLng endPoint = new LatLng(0, 0);
                                // Index 0 becomes the start point and the last index becomes the
                                // end point. With a single point, endPoint stays at 0,0.
                                for (int i = 0; i < trackerList.length(); i++) {
                                    LatLng tmpPoint = StaticClass.GpsToBaidu(new LatLng(trackerList.getJSONObject(i).getDouble("latitude"),
                                            trackerList.getJSONObject(i).getDouble("longitude")));
                                    points.add(tmpPoint);
                                    if (i == 0) {
                                        startPoint = tmpPoint;
                                    } else {
                                        endPoint = tmpPoint;
                                    }
                                }
                                if (trackerLineOptions == null) {
                                    // Fewer than two points ends track mode. The break leaves the
                                    // switch, so this tick skips the circle, the marker, the text
                                    // and the signal bars.
                                    if (points.size() < 2) {
                                        AlertLong("轨迹最少需要2个位置点");
                                        mode = -1;
                                        break;
                                    }
                                    trackerLineOptions = new PolylineOptions()
                                            .width(13)
                                            .color(0xAAFF0000)
                                            .points(points);
                                    trackerLineOverlay = map.addOverlay(trackerLineOptions);
                                    LatLngBounds.Builder builder1 = new LatLngBounds.Builder();
                                    // The bounds cover every track point but not the current
                                    // position.
                                    for (int i = 0; i < points.size(); i++) {
                                        builder1.include(points.get(i));
                                    }
                                    MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngBounds(builder1.build(), mMapView.getWidth(), mMapView.getHeight());
                                    map.animateMapStatus(msu);
                                } else {
                                    if (trackerLineOverlay != null) {
                                        trackerLineOverlay.remove();
                                    }
                                    trackerLineOptions = new PolylineOptions()
                                            .width(13)
                                            .color(0xAAFF0000)
                                            .points(points);
                                    trackerLineOverlay = map.addOverlay(trackerLineOptions);
                                }

                                if (trackerStartOptions == null) {
                                    trackerStartOptions = new MarkerOptions()
                                            .position(startPoint);
                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_start);
                                    trackerStartOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                    trackerStartOptions.anchor(0.5f, 1.0f);
                                    trackerStartOverlay = map.addOverlay(trackerStartOptions);
                                } else {
                                    if (trackerStartOverlay != null) {
                                        trackerStartOverlay.remove();
                                    }
                                    trackerStartOptions.position(startPoint);
                                    trackerStartOverlay = map.addOverlay(trackerStartOptions);
                                }

                                if (trackerEndOptions == null) {
                                    trackerEndOptions = new MarkerOptions()
                                            .position(endPoint);
                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_end);
                                    trackerEndOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                    trackerEndOptions.anchor(0.5f, 1.0f);
                                    trackerEndOverlay = map.addOverlay(trackerEndOptions);
                                } else {
                                    if (trackerEndOverlay != null) {
                                        trackerEndOverlay.remove();
                                    }
                                    trackerEndOptions.position(endPoint);
                                    trackerEndOverlay = map.addOverlay(trackerEndOptions);
                                }
                            }
                            // While recording, a notice is shown on each tick.
                            if (tracker) {
                                ToastDuration("正在记录轨迹", 10);
                            }
                            //circle
                            if (circleOptions == null) {
                                circleOptions = new CircleOptions();
                                circleOptions.center(baiduPoint);
                                circleOptions.stroke(new Stroke(0, Color.parseColor("#ffffff")));
                                circleOptions.fillColor(Color.parseColor("#30ADD8E6"));
                                // The radius is the accuracy in whole metres, truncated, so 12.7
                                // becomes 12.
                                circleOptions.radius((int) StaticClass.accuracy);
                                circleOverlay = map.addOverlay(circleOptions);
                            } else {
                                if (circleOverlay != null) {
                                    circleOverlay.remove();
                                }
                                circleOptions.center(baiduPoint);
                                circleOptions.radius((int) StaticClass.accuracy);
                                circleOverlay = map.addOverlay(circleOptions);
                            }

                            //marker
                            if (markerOptions == null) {
                                // The current-position icon is anchored at its centre, while the
                                // pins sit on their bottom edge.
                                markerOptions = new MarkerOptions()
                                        .position(baiduPoint);
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_geo);
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                markerOptions.anchor(0.5f, 0.5f);
                                markerOverlay = map.addOverlay(markerOptions);
                            } else {
                                if (markerOverlay != null) {
                                    markerOverlay.remove();
                                }
                                markerOptions.position(baiduPoint);
                                markerOverlay = map.addOverlay(markerOptions);
                            }
                            // The same gpsformat rule as the info button picks the coordinate
                            // text. location is kept in a field so the satellite callbacks can
                            // reuse it.
                            String gpsFormat = StaticClass.stHelper.getSetting("gpsformat");
                            if (gpsFormat.equalsIgnoreCase("1")) {
                                location = "纬度：" + StaticClass.GPSToDFM(StaticClass.latitude) + "," + "经度：" + StaticClass.GPSToDFM(StaticClass.longitude);
                            } else {
                                location = "纬度：" + format.format(StaticClass.latitude) + "," + "经度：" + format.format(StaticClass.longitude);
                            }
                            // This rewrites txt_log every second, replacing any status message a
                            // listener wrote.
                            txt_log.setText(satellite+","+location);
                            // When the location setting is 1, a full readout of the current
                            // location is shown in an info window at the current position.
                            if (StaticClass.stHelper.getSetting("location").equalsIgnoreCase("1")) {
                                String locationTotal = "";
                                if (gpsFormat.equalsIgnoreCase("1")) {
                                    locationTotal += "纬度：" + StaticClass.GPSToDFM(StaticClass.latitude) + "\r\n";
                                    locationTotal += "经度：" + StaticClass.GPSToDFM(StaticClass.longitude) + "\r\n";
                                } else {
                                    locationTotal += "纬度：" + format.format(StaticClass.latitude) + "\r\n";
                                    locationTotal += "经度：" + format.format(StaticClass.longitude) + "\r\n";
                                }
                                locationTotal += "方式：" + StaticClass.provider + "\r\n";
                                locationTotal += "时间：" + Times.Diff(StaticClass.locationtime) + "\r\n";
                                locationTotal += "速度：" + format.format(StaticClass.speed) + "米/秒\r\n";
                                locationTotal += "误差：" + format.format(StaticClass.accuracy) + "米\r\n";
                                locationTotal += "海拔：" + format.format(StaticClass.altitude) + "米\r\n";
                                if (mInfoWindow == null) {
                                    Button button = new Button(getApplicationContext());
                                    button.setBackgroundColor(Color.parseColor("#EEADD8E6"));
                                    button.setPadding(10, 22, 10, -22);
                                    button.setText(locationTotal);
                                    InfoWindow infoWindow = new InfoWindow(button, baiduPoint, -40);
                                    map.showInfoWindow(infoWindow);
                                } else {
                                    map.hideInfoWindow(mInfoWindow);
                                    Button button = (Button) mInfoWindow.getView();
                                    button.setText(locationTotal);
                                    map.showInfoWindow(mInfoWindow);
                                }
                            }
                            //satellite signal list
                            if(StaticClass.satellite_signal!=null&&StaticClass.satellite_signal.size()>0){
                                // One bar is drawn per satellite across layout_satellite, and
                                // nothing is drawn until a callback has filled the list. Each bar
                                // has a 1 px right margin, so one pixel per bar is taken off
                                // first: a 300 px strip with 10 satellites gives (300 - 10) / 10 =
                                // 29 px bars, or 30 px with the margin.
                                int width=(layout_satellite.getWidth()-StaticClass.satellite_signal.size())/StaticClass.satellite_signal.size();
                                layout_satellite.removeAllViews();
                                for(int k=0;k<StaticClass.satellite_signal.size();k++){
                                    float signal=StaticClass.satellite_signal.get(k);
                                    View view=new View(mContext);
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                                    if(layoutParams==null){
                                        layoutParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT);
                                    }
                                    layoutParams.width=width;
                                    layoutParams.height=30;
                                    layoutParams.rightMargin=1;
                                    view.setLayoutParams(layoutParams);
                                    // The signal is sorted into five colours by the inclusive
                                    // upper bounds 10, 20, 30 and 50. For example, 25 falls in the
                                    // third band and 51 in the last.
                                    if(signal<=10){
                                        view.setBackgroundColor(Color.parseColor("#ED0009"));
                                    }else if(signal<=20){
                                        view.setBackgroundColor(Color.parseColor("#F18000"));
                                    }else if(signal<=30){
                                        view.setBackgroundColor(Color.parseColor("#FDFF00"));
                                    }else if(signal<=50){
                                        view.setBackgroundColor(Color.parseColor("#DDFF00"));
                                    }else{
                                        view.setBackgroundColor(Color.parseColor("#68FF00"));
                                    }
                                    layout_satellite.addView(view);
                                }
                            }
                            break;
                        //定位
                        case 2:
                            // Every 60 ticks the last known location is pulled again, even if no
                            // update has arrived.
                            requestLocation();
                            break;
                        default:
                            break;
                    }
                } catch (Exception error) {
                    Logs.addLog(tag, error);
                }
            }
        };
    }

    /**
     * Background loop that only posts messages. All view work happens in mHandler on the UI thread.
     */
    private void setTimer() {
        // Sleeps one second and then posts message 1, and on ticks 60, 120 and so on it also posts
        // message 2. timer is read only between sleeps, so the loop ends about a second after
        // onDestroy clears it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (timer) {
                    try {
                        Thread.sleep(1000);
                        mHandler.sendEmptyMessage(1);
                        tick++;
                        if (tick % 60 == 0) {
                            mHandler.sendEmptyMessage(2);
                        }
                    } catch (Exception error) {
                        // A failed sleep or send is logged and the loop carries on.
                        Logs.addLog(tag, error);
                    }
                }
            }
        }).start();
    }

    /**
     * Feeds the provider's last known location through updateToNewLocation. A null location
     * changes nothing.
     */
    private void requestLocation() {
        try {
            //get permission
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Alert(" 请开启定位权限！ ");
                return;
            }

            // pProvider is the provider chosen in getLocation.
            Location location = mLocationManager.getLastKnownLocation(pProvider);
            if (location != null) {
                updateToNewLocation(location);
            }
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Passes the resume on to the map view and calls Data.ini with 0, as onCreate does.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            mMapView.onResume();
            Data.ini(mContext, 0);
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Passes the pause on to the map view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            mMapView.onPause();
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Data.ini is called with 1 first. Then the map view is destroyed, the timer loop is told to
     * stop, and the location callbacks are removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            Data.ini(mContext, 1);
            mMapView.onDestroy();
            timer = false;
            // Stops GPS: the listeners getLocation registered.
            mLocationManager.removeUpdates(locationListener);
            mLocationManager.removeGpsStatusListener(gpsListener);
            mLocationManager.removeNmeaListener(nmeaListener);
            if (gnssCallback != null) {
                mLocationManager.unregisterGnssStatusCallback(gnssCallback);
            }
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * super.onBackPressed() is not called, so Back closes the screen only after the confirm
     * dialog's positive button calls finish().
     */
    @Override
    public void onBackPressed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("确定要退出吗?");
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }

    /**
     * Fetches a remote JSON config, whose address the finelocation.config system property can
     * override. It sets StaticClass.sp to 1 when the version stored under a fixed key equals this
     * app's versionName, and to 0 otherwise.
     */
    private void loadSp() {
        try {
            Http http = new Http();
            http.getHttp(System.getProperty("finelocation.config", "http://config.example/config.json"), new HttpCallBack() {
                @Override
                public void work(String response) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // A missing key throws; the error is logged and StaticClass.sp stays
                        // unchanged. Versions are compared without regard to case.
                        String versionName = jo.getString("海上定位");
                        PackageManager pm = mContext.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
                        String currentVersionName = pi.versionName;
                        if (versionName.equalsIgnoreCase(currentVersionName)) {
                            StaticClass.sp = 1;
                        } else {
                            StaticClass.sp = 0;
                        }
                    } catch (Exception error) {
                        Logs.addLog(tag, error);
                    }
                }
            });
        } catch (Exception error) {
            Logs.addLog(tag, error);
        }
    }


}
