/*
 * Shows one item (id, name, info, coordinates, like count) passed in the launching intent: the map
 * is centred on its converted coordinates with a marker, and the text views show its name, info
 * and like count. Like state comes from the network in two ways: loadState asks whether the item
 * is already liked, and each tap on the like button sends a like or an unlike. Both run on a
 * worker thread and post the JSON reply to the main-thread handler, with what set to 0 or 1 to
 * tell them apart. The button's label is the only record of the current like state, so the labels
 * the handler sets decide what the next tap sends.
 */
package cn.wellevex.finelocation;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONObject;

public class FishPortDetailActivity extends BaseActivity {

    MapView mMapView;
    BaiduMap map;
    /**
     * Marker added by iniMap; stays null when the coordinates fail its positive-value check.
     */
    Overlay pointOverlay;

    /**
     * Filled from intent extras in onCreate before iniMap. Bundle getters give 0 or null for a
     * missing key, and an intent without extras leaves these fields at their defaults (id null,
     * lat and lng 0).
     */
    Integer id;
    String flag;
    String name;
    String info;
    String insertdate;
    double lat;
    double lng;
    /**
     * Like count shown as "点赞数：" plus this value; replaced by the server's count after each
     * successful like or unlike.
     */
    int zan;

    TextView btn_zan,txt_zan;
    TextView txt_name,txt_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fishportdetail);
        this.mContext = this;
        this.tag="FishPortDetailActivity";
        try {
            Intent intent=getIntent();
            if(intent!=null&&intent.getExtras()!=null) {
                id=intent.getExtras().getInt("id");
                flag=intent.getExtras().getString("flag");
                name=intent.getExtras().getString("name");
                info=intent.getExtras().getString("info");
                lat=intent.getExtras().getDouble("lat");
                lng=intent.getExtras().getDouble("lng");
                zan=intent.getExtras().getInt("zan");
                insertdate=intent.getExtras().getString("insertdate");
            }

            // The map must exist before iniMap runs, and iniMap must come after the extras are
            // read because it centres on lat and lng.
            mMapView = findViewById(R.id.bmapView);
            map = mMapView.getMap();
            iniMap();

            txt_zan=findViewById(R.id.txt_zan);
            txt_name=findViewById(R.id.txt_name);
            txt_info=findViewById(R.id.txt_info);
            txt_zan.setText("点赞数："+zan);
            txt_name.setText(name);
            txt_info.setText(info);
            btn_zan=findViewById(R.id.btn_zan);
            btn_zan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // -1 means neither label matched, so no request is sent. 1 marks a
                            // like and 0 an unlike, and the value rides in arg1 so the handler
                            // knows which label to show after success.
                            int liked = -1;
                            JSONObject jo=new JSONObject();
                            // The label is read at tap time: "点赞" sends a like and "已点赞" sends an
                            // unlike. A tap while the label matches neither of these does nothing.
                            if(btn_zan.getText().toString().equalsIgnoreCase("点赞")) {
                                liked =1;
                                jo=Data.fishportZan(id,true);
                            }
                            else if(btn_zan.getText().toString().equalsIgnoreCase("已点赞")) {
                                liked = 0;
                                jo=Data.fishportZan(id,false);
                            }
                            if (liked == -1)
                                return;
                            Message msg=new Message();
                            msg.what=1;
                            msg.arg1=liked;
                            msg.obj=jo;
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
            });

            // Runs after btn_zan is bound because the handler's case 0 writes the button label.
            loadState();
        }
        catch(Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    /**
     * Sets gestures and controls, then centres at zoom 18 and drops a marker, both only when lat
     * and lng are above zero. A point at 0, or in the southern or western hemisphere, keeps the
     * map's default centre and gets no marker. Any exception is logged and the rest of the setup
     * is skipped.
     */
    private void iniMap(){
        try {
            // 地图手势与控件设置
            UiSettings uiSetting = map.getUiSettings();
            uiSetting.setRotateGesturesEnabled(false);
            uiSetting.setCompassEnabled(true);
            uiSetting.setOverlookingGesturesEnabled(false);
            uiSetting.setScrollGesturesEnabled(true);
            uiSetting.setZoomGesturesEnabled(true);
            // Removes the MapView child at index 1 by position, so this depends on the order of
            // children the MapView builds.
            mMapView.removeViewAt(1);//百度logo
            mMapView.showScaleControl(true);
            mMapView.showZoomControls(true);
            // Zoom is clamped to 3 through 20, so the start level of 18 lies inside the range.
            map.setMaxAndMinZoomLevel(3, 20);
            // 设置状态
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.zoom(18.0f);
            if (lat > 0 && lng > 0)
                builder.target(StaticClass.GpsToBaiduConvert(new LatLng(lat, lng)));
            MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
            if (map != null)
                map.animateMapStatus(statusUpdate);
            // 初始化定位标注图层
            if (lat > 0 && lng > 0) {
                LatLng point = StaticClass.GpsToBaiduConvert(new LatLng(lat, lng));
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_gcoding);
                OverlayOptions options = new MarkerOptions()
                        .position(point)
                        .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                        .anchor(0.5f, 1);
                pointOverlay = map.addOverlay(options);
            }
        } catch (Exception ex) {
            Logs.addLog(tag,ex);
        }
    }

    /**
     * Created during instance construction on the main thread, so the no-argument Handler delivers
     * to the main looper and handleMessage may touch views. Case 0 is the initial state from
     * loadState; case 1 is the reply to a tap.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0:
                        JSONObject jos=(JSONObject) msg.obj;
                        if(jos==null) return;
                        // A "success" result with zan equal to 1 means already liked and shows
                        // "已点赞", and any other zan shows "点赞". A non-success result hides the
                        // button so no like can be sent, and a null reply changes nothing.
                        if(jos.getString("result").equalsIgnoreCase("success")){
                            if(jos.getInt("zan")==1)
                                btn_zan.setText("已点赞");
                            else
                                btn_zan.setText("点赞");
                        }
                        else{
                            btn_zan.setVisibility(View.GONE);
                        }
                        break;
                    case 1:
                        int liked=msg.arg1;
                        JSONObject jo=(JSONObject) msg.obj;
                        if(jo==null) return;
                        if(jo.getString("result").equalsIgnoreCase("success")){
                            // Here zan is the new total rather than a flag as in case 0, so it
                            // replaces the count shown.
                            zan=jo.getInt("zan");
                            txt_zan.setText("点赞数："+zan);
                            if(liked==0)
                                btn_zan.setText("点赞");
                            else if(liked==1)
                                btn_zan.setText("已点赞");
                        }
                        else{
                            btn_zan.setVisibility(View.GONE);
                        }
                        break;
                }
            }
            catch(Exception ex){
                Logs.addLog(tag,ex);
            }
        }
    };

    /**
     * Asks the server for this id's like state on a worker thread. An exception there is logged
     * and no message is sent, which leaves the button label as it was.
     */
    private void loadState(){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jo =Data.fishportZanState(id);
                        Message msg=new Message();
                        msg.what=0;
                        msg.obj=jo;
                        handler.sendMessage(msg);
                    }
                    catch (Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            }).start();
        }
        catch(Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    /**
     * Each lifecycle call is forwarded to the MapView, which needs them to resume, pause and
     * release the map.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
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
