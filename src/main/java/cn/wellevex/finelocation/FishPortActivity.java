/*
 * Screen for adding one map point, or for editing or deleting an existing one, each with a name,
 * an info text and coordinates. Intent extras choose the mode (type 0 adds, 1 edits) and preload
 * the id, texts and coordinates. If no coordinates are given, it uses the current position held in
 * StaticClass. The map shows a marker at the point, and a long press moves it. The lat and lng
 * fields keep the coordinates in the frame that StaticClass.GpsToBaiduConvert takes as input and
 * BaiduToGpsConvert returns. Save and delete call Data on a background thread and post the
 * JSONObject they return to handler. On the UI thread, handler shows a toast and closes the screen
 * when the reply's "result" is "success", and shows an alert otherwise. The map view's lifecycle
 * is forwarded from the activity's own.
 */
package cn.wellevex.finelocation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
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
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONObject;

public class FishPortActivity extends BaseActivity {

    MapView mMapView = null;
    BaiduMap map = null;
    TextView btn_cancel, btn_save;
    EditText edt_name, edt_info;
    /**
     * Holds the single marker on the map; a long press removes it before adding the new one.
     */
    Overlay pointOverlay;

    /**
     * Decides the button labels, what the cancel button does and which Data call saving makes.
     */
    int type = 0; //  0 添加  1 编辑
    /**
     * Used only for update and delete, so it matters only when type is 1.
     */
    int id = 0;
    /**
     * A zero in either one means no position was given; see the fallback in onCreate.
     */
    double lat = 0, lng = 0;
    String name = "", info = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fishport);
        mContext = this;
        tag = "FishPortActivity";

        try {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                // Each value replaces its default only when that extra is present in the intent.
                if (intent.getExtras().get("type") != null)
                    type = intent.getExtras().getInt("type");
                if (intent.getExtras().get("id") != null)
                    id = intent.getExtras().getInt("id");
                if (intent.getExtras().get("name") != null)
                    name = intent.getExtras().getString("name");
                if (intent.getExtras().get("info") != null)
                    info = intent.getExtras().getString("info");
                if (intent.getExtras().get("lat") != null)
                    lat = intent.getExtras().getDouble("lat");
                if (intent.getExtras().get("lng") != null)
                    lng = intent.getExtras().getDouble("lng");
            }

            // 坐标默认为当前位置
            if (lat == 0 || lng == 0) {
                lat = StaticClass.latitude;
                lng = StaticClass.longitude;
            }

            mMapView = findViewById(R.id.bmapView);
            map = mMapView.getMap();

            // Runs after the fallback above because iniMap reads lat and lng to place the first
            // marker.
            iniMap();

            // 取消按钮
            btn_cancel = findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // In add mode this button simply closes the screen; in edit mode it is
                        // relabelled as delete and asks for confirmation first.
                        if (type == 0) {
                            finish();
                        } else if (type == 1) {
                            // 删除
                            AlertDialog dialog = new AlertDialog.Builder(mContext)
                                    .setTitle("是否删除")
                                    .setMessage("确定要删除这个钓点？")
                                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                // Runs Data.fishportDelete off the UI thread and
                                                // hands the JSONObject it returns to handler, which
                                                // decides whether to close the screen.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            JSONObject json = Data.fishportDelete(id);
                                                            Message msg = new Message();
                                                            msg.what = 0;
                                                            msg.obj = json;
                                                            handler.sendMessage(msg);
                                                        } catch (Exception e) {
                                                            Logs.addLog(tag, e);
                                                        }
                                                    }
                                                }).start();
                                            } catch (Exception ex) {
                                                Logs.addLog(tag, ex);
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        // Declining only closes the dialog; nothing is sent.
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .create();
                            dialog.show();
                        }
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            // 保存按钮
            btn_save = findViewById(R.id.btn_save);
            // Any type other than 0 gets the edit labels, including the delete label on the cancel
            // button.
            if (type == 0) {
                btn_save.setText("提交");
            } else {
                btn_save.setText("修改");
                btn_cancel.setText("删除");
            }
            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // edt_name and edt_info are looked up later in onCreate, but a click can
                        // only arrive after onCreate has returned, so both are set by then.
                        name = edt_name.getText().toString();
                        info = edt_info.getText().toString();
                        // Only an exactly empty name is refused; a name of just spaces, such as "
                        // ", passes.
                        if (name.equals("")) {
                            Alert("名称不能为空！");
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Stays an empty object when type is neither 0 nor 1, and it
                                    // is posted like any other reply.
                                    JSONObject json = new JSONObject();

                                    if (type == 0) {
                                        // The name, info, lat and lng fields are read when the
                                        // thread runs, so a long press made just before saving is
                                        // included.
                                        json = Data.fishportAdd(name, info, lat, lng);
                                    } else if (type == 1) {
                                        json = Data.fishportUpdate(id, name, info, lat, lng);
                                    }

                                    // Add, update and delete all post with what 0, so handler
                                    // treats every reply the same way.
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.obj = json;
                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    Logs.addLog(tag, e);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            edt_name = findViewById(R.id.edt_name);
            edt_info = findViewById(R.id.edt_info);

            edt_name.setText(name);
            edt_info.setText(info);

            Toast("长按选择位置");
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    private void iniMap() {
        try {
            // Gestures are limited to panning and zooming; rotation and tilt are turned off.
            UiSettings setting = map.getUiSettings();
            // 禁止地图旋转
            setting.setRotateGesturesEnabled(false);
            // 显示指南针
            setting.setCompassEnabled(true);
            // 禁止地图3D view
            setting.setOverlookingGesturesEnabled(false);
            // 允许手势移动地图
            setting.setScrollGesturesEnabled(true);
            // 允许手势缩放
            setting.setZoomGesturesEnabled(true);

            // 移除地图的第二个子视图
            mMapView.removeViewAt(1);
            // 设置显示比例尺
            mMapView.showScaleControl(true);
            // 设置显示缩放控制
            mMapView.showZoomControls(true);
            // 设置地图最大级别，最小级别
            map.setMaxAndMinZoomLevel(3f, 20.0f);

            // 定位到当前位置
            MapStatus.Builder builder = new MapStatus.Builder();
            // Zoom 18 lies inside the 3 to 20 range set just above.
            builder.zoom(18.0f);
            // The camera centres on the current position from StaticClass, not on lat and lng,
            // even when editing a stored point.
            builder.target(StaticClass.GpsToBaiduConvert(new LatLng(StaticClass.latitude, StaticClass.longitude)));
            MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(builder.build());
            if (map != null) {
                map.animateMapStatus(msu);
            }

            // 显示标记的位置
            if (lat > 0 && lng > 0) {
                LatLng point = StaticClass.GpsToBaiduConvert(new LatLng(lat, lng));
                MarkerOptions options = new MarkerOptions();
                options.position(point);
                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_gcoding)));
                // Anchor (0.5, 1.0) puts the bottom centre of the icon on the point, so the tip of
                // the pin marks the spot.
                options.anchor(0.5f, 1.0f);

                pointOverlay = map.addOverlay(options);
            }

            // 长按地图选择位置
            map.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // The stored coordinate is converted back from the map's frame, while the
                    // marker uses the raw pressed position so it appears exactly where the user
                    // pressed.
                    LatLng point = StaticClass.BaiduToGpsConvert(latLng);
                    lat = point.latitude;
                    lng = point.longitude;
                    // Removing the old marker first keeps at most one marker on the map.
                    if (pointOverlay != null) {
                        pointOverlay.remove();
                        pointOverlay = null;
                    }
                    MarkerOptions options = new MarkerOptions();
                    options.position(latLng);
                    options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_gcoding)));
                    options.anchor(0.5f, 1.0f);
                    pointOverlay = map.addOverlay(options);
                }
            });
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and can show
     * toasts and finish the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 0) {
                    JSONObject json = (JSONObject) msg.obj;
                    // A null reply from Data ends here silently, and the screen stays open.
                    if (json == null) {
                        return;
                    }
                    // 返回结果
                    if (json.getString("result").equalsIgnoreCase("success")) {
                        Toast("完成");
                        // Closing after success returns the user to the screen that opened this
                        // one.
                        finish();
                    } else {
                        Alert("发生错误");
                    }
                }
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The map view gets the activity's resume, pause and destroy calls passed on to it in
            // the three methods here.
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
