/*
 * Shows fish ports on a Baidu map and reloads them whenever the view settles. Each finished pan or
 * zoom, and each resume, reads the visible bounds, converts their corners to GPS and asks
 * Data.fishportArea on a new thread. The reply reaches the handler on the main thread, which swaps
 * the markers in listOverlay for fresh ones carrying each port's details. Tapping a marker opens
 * the detail screen with those details, and the two buttons open the add and list screens.
 */
package cn.wellevex.finelocation;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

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
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map of the fish ports inside the area shown. Ports are stored in GPS coordinates, so the map's
 * bounds are turned back into GPS before asking, and each port into Baidu coordinates to draw it.
 */
public class ZoneActivity extends BaseActivity {

    /**
     * Both are set in onCreate; map is the MapView's controller, used for overlays and status.
     */
    MapView mMapView = null;
    BaiduMap map = null;
    TextView btn_add, btn_my;

    /**
     * The port markers now on the map, removed before the next set is drawn.
     */
    List<Overlay> listOverlay = new ArrayList<Overlay>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone);
        mContext = this;
        tag = "ZoneActivity";
        try {
            mMapView = findViewById(R.id.bmapView);
            map = mMapView.getMap();
            // iniMap needs map set, so it runs after getMap.
            iniMap();

            // 添加渔港：FishPortActivity without extras adds one at the current position
            btn_add = findViewById(R.id.btn_add);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(mContext, FishPortActivity.class);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            });
            // 我的渔港
            btn_my = findViewById(R.id.btn_my);
            btn_my.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(mContext, FishPortListActivity.class);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            });
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    private void iniMap() {
        // Any exception in this block skips the rest, including the two listeners below, and is
        // only logged.
        try {
            UiSettings setting = map.getUiSettings();
            setting.setRotateGesturesEnabled(false);
            setting.setCompassEnabled(true);
            setting.setOverlookingGesturesEnabled(false);
            setting.setScrollGesturesEnabled(true);
            setting.setZoomGesturesEnabled(true);
            mMapView.removeViewAt(1);//百度logo
            mMapView.showScaleControl(true);
            mMapView.showZoomControls(true);
            // Zoom stays between 3 and 20; the 12 used below falls inside that range.
            map.setMaxAndMinZoomLevel(3, 20);
            // 定位到当前位置
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.zoom(12f);
            // The stored position goes through GpsToBaiduConvert, the same conversion the port
            // markers use, before it becomes the map centre.
            builder.target(StaticClass.GpsToBaiduConvert(new LatLng(StaticClass.latitude, StaticClass.longitude)));
            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(builder.build());
            if (map != null) {
                map.animateMapStatus(msu);
            }

            // Set after the first move, so the ports are first loaded by onResume.
            map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus) {
                }

                @Override
                public void onMapStatusChange(MapStatus mapStatus) {
                }

                @Override
                public void onMapStatusChangeFinish(MapStatus mapStatus) {
                    // Each finished gesture or animation starts its own request thread; replies
                    // are applied in the order they arrive.
                    loadData();
                }
            });

            // 点击渔港查看详情
            map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    try {
                        // The marker's extra info holds the port's id, flag, name, info, lat,
                        // lng, zan and insertdate, the extras the detail screen reads.
                        Intent intent = new Intent(mContext, FishPortDetailActivity.class);
                        intent.putExtras(marker.getExtraInfo());
                        startActivity(intent);
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                    // Returning true consumes the tap, so the map does no default handling of it.
                    return true;
                }
            });
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * what 0 is the reply of Data.fishportArea: a null reply is dropped, a reply that is not
     * "success" shows an alert and keeps the markers drawn.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread: the no-argument Handler binds to the looper of the thread
            // that constructed the activity, so map overlays are changed there.
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0:
                        // msg.obj is whatever Data.fishportArea returned, which may be null.
                        JSONObject json = (JSONObject) msg.obj;
                        if (json == null)
                            return;
                        // A missing result key throws JSONException, which the outer catch logs
                        // without touching the markers.
                        if (!json.getString("result").equalsIgnoreCase("success")) {
                            Alert("发生错误");
                            return;
                        }
                        JSONArray datas = json.getJSONArray("datas");
                        // Removing each overlay takes it off the map; clearing the list afterwards
                        // leaves only the new set tracked.
                        for (int i = 0; i < listOverlay.size(); i++) {
                            listOverlay.get(i).remove();
                        }
                        listOverlay.clear();
                        // A port missing any of these keys throws mid-loop. Markers added before
                        // it stay on the map and in listOverlay, and the rest are skipped.
                        for (int i = 0; i < datas.length(); i++) {
                            JSONObject data = datas.getJSONObject(i);
                            Bundle info = new Bundle();
                            info.putInt("id", data.getInt("id"));
                            info.putString("flag", data.getString("flag"));
                            info.putString("name", data.getString("name"));
                            info.putString("info", data.getString("info"));
                            info.putDouble("lat", data.getDouble("lat"));
                            info.putDouble("lng", data.getDouble("lng"));
                            info.putInt("zan", data.getInt("zan"));
                            info.putString("insertdate", data.getString("insertdate"));
                            MarkerOptions options = new MarkerOptions();
                            // Ports arrive in GPS coordinates and are drawn at their Baidu
                            // equivalents, while the Bundle keeps the GPS values for the detail
                            // screen.
                            options.position(StaticClass.GpsToBaiduConvert(new LatLng(data.getDouble("lat"), data.getDouble("lng"))));
                            options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_gcoding)));
                            // Anchor (0.5, 1.0) puts the icon's bottom centre on the port's
                            // position.
                            options.anchor(0.5f, 1.0f);
                            options.clickable(true);
                            options.extraInfo(info);
                            // addOverlay returns the Overlay handle that is kept for the next
                            // removal.
                            listOverlay.add(map.addOverlay(options));
                        }
                        break;
                }
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }
    };

    // 加载地图范围内的渔港
    private void loadData() {
        try {
            // The bounds are in Baidu coordinates and are read on the main thread before the
            // worker starts.
            LatLngBounds bound = map.getMapStatus().bound;
            // The corners are converted to GPS to match how ports are stored, and are final so the
            // worker can capture them.
            final LatLng northeast = StaticClass.BaiduToGpsConvert(bound.northeast);
            final LatLng southwest = StaticClass.BaiduToGpsConvert(bound.southwest);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The argument order is northeast lat, lng, then southwest lat, lng; the
                        // network call stays off the main thread.
                        JSONObject json = Data.fishportArea(northeast.latitude, northeast.longitude, southwest.latitude, southwest.longitude);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = json;
                        // An exception before this point is only logged, so no reply arrives and
                        // the markers stay as they were.
                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The Baidu MapView needs the activity's resume, pause and destroy forwarded to it.
            mMapView.onResume();
            // Also refreshes the ports on return from the add, list or detail screens.
            loadData();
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
