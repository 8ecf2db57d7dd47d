/*
 * Lists the entries returned by Data.fishportMy as plain rows of names. The entries are fetched on
 * a worker thread and handed to the main-thread handler, which stores the array and rebuilds the
 * adapter. Tapping a row starts FishPortActivity with type 1 and that entry's id, name, info and
 * coordinates. The list is fetched again on each return to the screen once a first load has
 * succeeded.
 */
package cn.wellevex.finelocation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Data;
import cn.wellevex.classes.Logs;

import org.json.JSONArray;
import org.json.JSONObject;

public class FishPortListActivity extends BaseActivity {

    /**
     * Last array received from the server. Row positions index straight into it, so it must match
     * the adapter that bindList built from it.
     */
    JSONArray arrayData;
    ListView list_main;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fishportlist);
        this.mContext = this;
        this.tag="FishPortListActivity";
        try {
            list_main = findViewById(R.id.list_main);
            // The no-data view shows while the list has no adapter or an empty one.
            list_main.setEmptyView(findViewById(R.id.txt_nodata));
            list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // position maps directly to the array index because bindList builds rows
                        // in array order. A missing key aborts the launch and is logged.
                        JSONObject child=arrayData.getJSONObject(position);
                        Intent intent=new Intent(mContext, FishPortActivity.class);
                        intent.putExtra("type",1);
                        intent.putExtra("id",child.getInt("id"));
                        intent.putExtra("name",child.getString("name"));
                        intent.putExtra("info",child.getString("info"));
                        intent.putExtra("lat",child.getDouble("lat"));
                        intent.putExtra("lng",child.getDouble("lng"));
                        startActivity(intent);
                    }
                    catch(Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            });
            loadFishPort();
            Toast("长按编辑");
        }
        catch(Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // arrayData stays null until a first load succeeds. This skips a second fetch on the
            // resume right after onCreate, but it also means nothing reloads on resume after a
            // failed first load.
            if(arrayData!=null) {
                loadFishPort();
            }
        }
        catch(Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    private void bindList(){
        try{
            // Keeps array order, so row i shows the name of arrayData[i]; each load replaces the
            // old adapter with a new one.
            String[] fp=new String[arrayData.length()];
            for(int i=0;i<arrayData.length();i++){
                JSONObject j=arrayData.getJSONObject(i);
                fp[i]=j.getString("name");
            }
            ArrayAdapter<String> adapter=new ArrayAdapter<String>(mContext,android.R.layout.simple_list_item_1,fp);
            list_main.setAdapter(adapter);
        }
        catch (Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{
                switch (msg.what) {
                    case 0:
                        JSONObject json_data = (JSONObject) msg.obj;
                        if (json_data == null)
                            return;
                        // Only a success result replaces arrayData. Otherwise an alert shows and
                        // the old list stays.
                        if (json_data.getString("result").equalsIgnoreCase("success")) {
                            arrayData = json_data.getJSONArray("datas");
                            bindList();
                        } else {
                            Alert("发生错误");
                        }
                        break;
                }
            }
            catch(Exception ex){
            Logs.addLog(tag, ex);
            }
        }
    };

    private void loadFishPort(){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jo =Data.fishportMy();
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
}
