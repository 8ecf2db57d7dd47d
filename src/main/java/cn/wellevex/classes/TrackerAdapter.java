/*
 * Adapts a JSON array of saved tracks to a list, stored newest-first, with each row showing "name"
 * and three buttons. Navigate returns the track's JSON to the hosting Activity as its result and
 * finishes it. Export writes the JSON from exportObject as UTF-8 to a file under the storage path.
 * Delete asks for confirmation, removes the entry from the in-memory array and hands the remaining
 * array to DeleteCallback. Each button finds its row through the position held in its view tag,
 * which getView resets on every bind.
 */
package cn.wellevex.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.wellevex.finelocation.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerAdapter extends BaseAdapter {
    /**
     * mContext must be an Activity for navigation, and callback must be set through
     * setDeleteCallback before a delete is confirmed, otherwise the entry is removed but the
     * resulting exception is only logged.
     */
    Context mContext;
    JSONArray jsonArray;
    DeleteCallback callback;

    String tag="TrackerAdapter";

    // What differs for saved points: PointAdapter sets its own values and exportObject.
    protected int resultCode=1;
    /**
     * This is appended to getSdCardPath, which already ends in "/", and the file name is appended
     * after it, so it must end with "/" too.
     */
    protected String exportFolder="FineLocation/tracker/";
    protected String exportExtension=".trac";
    protected String deleteMessage="是否删除当前轨迹";

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView txt_name;
        public ImageView btn_nav;
        public ImageView btn_exportfile;
        public ImageView btn_del;
    }

    /**
     * Copies the input in reverse order, so [A,B,C] becomes [C,B,A]; jsonArray is assigned before
     * JSArray is read, so a null input leaves an empty list.
     */
    public TrackerAdapter(Context context,JSONArray JSArray) {
        try
        {
            this.mContext=context;
            jsonArray=new JSONArray();
            //倒序存放，最新的在前
            for(int i=0;i<JSArray.length();i++)
            {
                jsonArray.put(JSArray.get(JSArray.length()-1-i));
            }
        }
        catch (Exception e)
        {
            Logs.addLog(tag,e);
        }
    }
    public int getCount() {
        return jsonArray.length();
    }
    /**
     * Out-of-range positions are logged and return null instead of throwing.
     */
    public Object getItem(int position) {
        Object obj=null;
        try
        {
            obj=jsonArray.get(position);
        }
        catch (Exception e)
        {
            Logs.addLog(tag,e);
        }
        return obj;
    }

    /**
     * The id is just the position, so ids shift after a delete.
     */
    public long getItemId(int position) {
        return position;
    }

    public void setDeleteCallback(DeleteCallback callback)
    {
        this.callback=callback;
    }

    /**
     * Click listeners are attached only when a new row is inflated, and they read the index from
     * the clicked view's tag at click time rather than capturing position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try
        {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(
                        mContext).inflate(R.layout.layout_tracker_item,
                        null);
                holder.txt_name = convertView.findViewById(R.id.txt_name);

                holder.btn_nav=convertView.findViewById(R.id.btn_nav);
                holder.btn_nav.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            int index = (Integer) v.getTag();
                            Intent intent = new Intent();

                            // Hands the whole track back under "extra_data" with resultCode (1 for
                            // a track) and closes the Activity, so mContext must be an Activity.
                            intent.putExtra("extra_data", jsonArray.getJSONObject(index).toString());
                            ((Activity) mContext).setResult(resultCode, intent);
                            ((Activity) mContext).finish();
                        }
                        catch (Exception e)
                        {
                            Logs.addLog(tag,e);
                        }
                    }
                });

                holder.btn_exportfile=convertView.findViewById(R.id.btn_exportfile);
                holder.btn_exportfile.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try{
                            int index = (Integer) v.getTag();
                            JSONObject jsonObject = jsonArray.getJSONObject(index);
                            String name = jsonObject.getString("name");
                            JSONObject saveObject = exportObject(jsonObject);

                            // For a track named walk and a storage root R/, the file becomes
                            // R/FineLocation/tracker/walk.trac.
                            String path = StaticClass.getSdCardPath(mContext)+exportFolder;
                            File dir = new File(path);
                            if (!dir.exists()) dir.mkdirs();

                            String filepath = path + name + exportExtension;
                            File file = new File(filepath);
                            // The stream below opens in append mode, so deleting the old file
                            // first is what makes a re-export replace its contents instead of
                            // adding to them.
                            if (file.exists()) file.delete();
                            if (!file.exists()) file.createNewFile();

                            FileOutputStream fileOutputStream = null;
                            try {
                                fileOutputStream = new FileOutputStream(file, true);
                                fileOutputStream.write(saveObject.toString().getBytes("utf-8"));
                            } catch (Exception e) {
                                Logs.addLog(tag,e);
                                // On a write failure the user sees an error toast and returns
                                // early, while finally still closes the stream.
                                MessageBox("文件保存失败");
                                return;
                            }
                            finally {
                                if (fileOutputStream != null) fileOutputStream.close();
                            }

                            // The success toast shows the full path so the user can find the file.
                            MessageBox("文件已保存到"+filepath);
                        }
                        catch (Exception e)
                        {
                            Logs.addLog(tag,e);
                        }
                    }
                });

                holder.btn_del=convertView.findViewById(R.id.btn_del);
                holder.btn_del.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The index is read when the dialog opens, and the confirm handler removes
                        // that position.
                        int index = (Integer) v.getTag();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("删除");
                        builder.setMessage(deleteMessage);
                        builder.setPositiveButton("删除", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    // This adapter never calls notifyDataSetChanged, so the list
                                    // on screen changes only through what the callback does with
                                    // the array.
                                    jsonArray.remove(index);
                                    callback.delete(jsonArray);
                                }
                                catch (Exception e)
                                {
                                    Logs.addLog(tag,e);
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        // A tap outside the dialog closes it without deleting, the same as Cancel.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                });
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            //复用的行需更新按钮对应的位置
            holder.btn_nav.setTag(position);
            holder.btn_exportfile.setTag(position);
            holder.btn_del.setTag(position);
            try
            {
                // A missing "name" is logged, and a recycled row then keeps its previous text.
                holder.txt_name.setText(jsonArray.getJSONObject(position).getString("name"));
            }
            catch (Exception e)
            {
                Logs.addLog(tag,e);
            }
        }
        catch (Exception e)
        {
            Logs.addLog(tag,e);
        }
        return convertView;
    }

    /**
     * The content of an exported file.
     */
    protected JSONObject exportObject(JSONObject jsonObject) throws Exception {
        // Throws when "name" or "datas" is missing; the export handler catches this and logs it
        // without showing a toast.
        String name = jsonObject.getString("name");
        JSONArray DataArray = jsonObject.getJSONArray("datas");
        JSONObject saveObject = new JSONObject();
        saveObject.put("name", name);
        saveObject.put("type", "1");
        saveObject.put("datas", DataArray);
        return saveObject;
    }

    /**
     * Shows a short toast through ToastUtils' custom layout, which does nothing if mContext is
     * null.
     */
    public void MessageBox(String msg) {
        ToastUtils.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
