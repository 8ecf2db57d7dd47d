/*
 * Lists saved tracks, which are kept as a JSON array string in the "data_tracker" setting, and
 * imports more tracks from .trac files the user picks. onCreate loads the array into
 * TrackerAdapter, whose delete callback hands back the reduced array to store. The import button
 * opens a file picker; its result goes through onActivityResult to openFile, which checks the
 * file, appends it to the stored array and rebuilds the screen. Data.ini(mContext, 1) is called
 * after either kind of change.
 */
package cn.wellevex.finelocation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Data;
import cn.wellevex.classes.DeleteCallback;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.TrackerAdapter;
import cn.wellevex.classes.UriUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerActivity extends BaseActivity {

    ListView list_main;

    ImageButton btn_importfile;

    TrackerAdapter adapter;

    /**
     * Array behind the list; replaced by the array that the delete callback hands back.
     */
    JSONArray jsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker);
        mContext = this;
        tag = "TrackerActivity";
        try {
            list_main = findViewById(R.id.list_main);
            list_main.setEmptyView(findViewById(R.id.txt_nodata));

            btn_importfile = findViewById(R.id.btn_importfile);
            btn_importfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(intent, REQUEST_CODE);
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }

                }
            });

            // 初始化
            String json = StaticClass.stHelper.getSetting("data_tracker");
            // A setting read as "" starts an empty list "[]" instead of failing to parse.
            if (json.equalsIgnoreCase("")) {
                json = "[]";
            }
            jsonArray = new JSONArray(json);
            adapter = new TrackerAdapter(mContext, jsonArray);
            adapter.setDeleteCallback(new DeleteCallback() {
                @Override
                public void delete(JSONArray array) {
                    try {
                        // The reduced array is written to storage before the list refreshes, so
                        // the deletion lasts across restarts.
                        StaticClass.stHelper.putSetting("data_tracker", array.toString());
                        jsonArray = array;
                        adapter.notifyDataSetChanged();
                        Data.ini(mContext, 1);
                    }catch (Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            });
            list_main.setAdapter(adapter);


        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Code passed to startActivityForResult; onActivityResult checks neither it nor resultCode, so
     * only a null Intent stops the import.
     */
    int REQUEST_CODE = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (data == null) {
                Toast("未选择文件");
                return;
            }
            Uri uri = data.getData();

            // openFile reads through File and FileInputStream, so the picked Uri is first turned
            // into a path by UriUtils.getPath.
            openFile(UriUtils.getPath(mContext, uri));
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    // 打开文件
    private void openFile(String path) {
        try {
            // Only the name suffix is checked, and case matters: "a.trac" passes, "a.TRAC" does
            // not.
            if (!path.endsWith(".trac")) {
                Toast("请选择.trac文件");
                return;
            }
            File file = new File(path);
            if (!file.exists()) {
                Toast("文件不存在");
                return;
            }

            FileInputStream input = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(input);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = "";
            String json = "";
            // Lines are joined with "\n", so the whole file becomes one string for JSONObject to
            // parse.
            while ((line = buffreader.readLine()) != null) {
                json = json + line + "\n";
            }
            input.close();

            // The file must be one object with "name", "type" and "datas"; all three are read
            // before the type check, so a missing key ends in the catch.
            JSONObject dataobj = new JSONObject(json);
            String name = dataobj.getString("name");
            String type = dataobj.getString("type");
            JSONArray datas = dataobj.getJSONArray("datas");
            if(!type.equalsIgnoreCase("1")){
                Toast("请导入轨迹格式的.trac文件");
                return;
            }

            String trackjson = StaticClass.stHelper.getSetting("data_tracker");
            if (trackjson.equalsIgnoreCase("")) {
                trackjson = "[]";
            }

            JSONArray trackarray = new JSONArray(trackjson);

            // Names must be unique, ignoring case: with "Morning" stored, an import named
            // "morning" is refused and nothing is written.
            for(int i=0;i<trackarray.length();i++){
                JSONObject obj = trackarray.getJSONObject(i);
                String tempname = obj.getString("name");
                if(tempname.equalsIgnoreCase(name)){
                    Toast("已存在相同名称的轨迹");
                    return;
                }
            }

            // Only name and datas are stored; type was already required to be "1" above, so it is
            // not kept.
            JSONObject trackObj = new JSONObject();
            trackObj.put("name",name);
            trackObj.put("datas",datas);
            trackarray.put(trackObj);

            // The whole array, old entries plus the new one, replaces the stored string.
            StaticClass.stHelper.putSetting("data_tracker",trackarray.toString());

            Toast("轨迹文件已导入");

            Data.ini(mContext,1);
            // The screen is rebuilt from storage, so the list and its delete hold the import.
            recreate();


        } catch (Exception ex) {
            Logs.addLog(tag, ex);
            // A file that is not the JSON of its format, or lacks a key, imports nothing.
            Toast("文件格式错误");
        }
    }
}
