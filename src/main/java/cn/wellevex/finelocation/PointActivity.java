/*
 * Manages a list of saved locations kept as a JSON array string in the "data_point" setting. The
 * list is read from that setting when the screen is built. A delete through PointAdapter writes
 * the adapter's resulting array back, and importing a .loc file chosen in the system picker
 * appends a new entry. After each change Data.ini(mContext, 1) runs, and after an import the
 * activity is recreated so it reads the setting again.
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
import cn.wellevex.classes.PointAdapter;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.UriUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointActivity extends BaseActivity {

    ListView list_main;
    ImageButton btn_importfile;

    JSONArray jsonArray;
    PointAdapter adapter;
    /**
     * Request code for the file picker; onActivityResult checks neither it nor the result code.
     */
    int REQUEST_CODE=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);
        this.mContext = this;
        this.tag="PointActivity";
        try {
            list_main=findViewById(R.id.list_main);
            list_main.setEmptyView(findViewById(R.id.txt_nodata));

            btn_importfile=findViewById(R.id.btn_importfile);
            btn_importfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // The picker allows any type; the ".loc" extension is checked in openFile.
                        intent.setType("*/*");//任意类型、任意后缀
                        startActivityForResult(intent,REQUEST_CODE);
                    }
                    catch(Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            });

            String jsondata = StaticClass.stHelper.getSetting("data_point");
            // An empty setting means no locations yet and is read as an empty array.
            if (jsondata.equalsIgnoreCase("")) jsondata = "[]";
            jsonArray = new JSONArray(jsondata);

            adapter=new PointAdapter(mContext,jsonArray);
            adapter.setDeleteCallback(new DeleteCallback() {
                @Override
                public void delete(JSONArray ja) {
                    try{
                        StaticClass.stHelper.putSetting("data_point",ja.toString());
                        jsonArray=ja;
                        adapter.notifyDataSetChanged();
                        Data.ini(mContext,1);
                    }
                    catch(Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            });
            list_main.setAdapter(adapter);
        }
        catch(Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            // When the picker returns no intent, a toast shows and nothing is imported.
            if(data == null) {
                Toast("未选择文件");
                return;
            }
            Uri uri = data.getData();
            // The content URI is turned into a file path because openFile reads it through
            // java.io.File.
            String path= UriUtils.getPath(mContext,uri);
            openFile(path);
        }
        catch(Exception ex){
            Logs.addLog(tag,ex);
        }
    }

    private void openFile(String filePath){
        try{
            // The extension check is case-sensitive, so "a.LOC" is rejected. A null path throws
            // here and ends in the format-error toast below.
            if(!filePath.endsWith(".loc")){
                Toast("请选择.loc文件");
                return;
            }
            File file=new File(filePath);
            if(!file.exists()) {
                Toast("文件不存在");
                return;
            }
            InputStream instream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line="";
            String text="";
            // Lines are joined with "\n" so the whole file becomes one string for the JSON parser.
            while((line = buffreader.readLine()) != null)
                text+=line+"\n";
            instream.close();

            // All ten keys are required. getString throws on any missing one, and the catch
            // reports a format error before any storage is touched.
            JSONObject jsonData=new JSONObject(text);
            String name=jsonData.getString("name");
            String type=jsonData.getString("type");
            String time=jsonData.getString("time");
            String latitude=jsonData.getString("latitude");
            String longitude=jsonData.getString("longitude");
            String provider=jsonData.getString("provider");
            String locationtime=jsonData.getString("locationtime");
            String speed=jsonData.getString("speed");
            String accuracy=jsonData.getString("accuracy");
            String altitude=jsonData.getString("altitude");

            // Only type "0" is accepted; any other type is refused with a toast.
            if(!type.equalsIgnoreCase("0")){
                Toast("请导入位置格式的.loc文件");
                return;
            }

            String jsondata = StaticClass.stHelper.getSetting("data_point");
            if (jsondata.equalsIgnoreCase("")) jsondata = "[]";
            JSONArray jsonArray = new JSONArray(jsondata);
            // Names compare case-insensitively, so a file named "Home" is refused when "home" is
            // already saved.
            for(int i=0;i<jsonArray.length();i++){
                JSONObject j=jsonArray.getJSONObject(i);
                if(j.getString("name").equalsIgnoreCase(name)) {
                    Toast("已存在相同名称的位置");
                    return;
                }
            }

            // The stored entry keeps nine of the file's fields and drops type; every value stays
            // the string read from the file.
            JSONObject joNew=new JSONObject();
            joNew.put("name",name);
            joNew.put("latitude",latitude);
            joNew.put("longitude",longitude);
            joNew.put("provider",provider);
            joNew.put("locationtime",locationtime);
            joNew.put("speed",speed);
            joNew.put("accuracy",accuracy);
            joNew.put("altitude",altitude);
            joNew.put("time",time);

            jsonArray.put(joNew);
            // Saved before Data.ini and recreate so that both see the new entry.
            StaticClass.stHelper.putSetting("data_point",jsonArray.toString());
            Toast("位置文件已导入");
            Data.ini(mContext,1);
            // The screen is rebuilt from storage, so the list and its delete hold the import.
            recreate();
        }
        catch(Exception ex){
            Logs.addLog(tag,ex);
            // A file that is not the JSON of its format, or lacks a key, imports nothing.
            Toast("文件格式错误");
        }
    }
}
