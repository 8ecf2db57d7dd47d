package cn.wellevex.classes;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter for saved points: TrackerAdapter's rows, newest first. Open hands the point back
 * with result code 0, export writes a .loc file that PointActivity imports again, delete asks
 * about the position.
 */
public class PointAdapter extends TrackerAdapter {

    public PointAdapter(Context context, JSONArray JSArray) {
        super(context, JSArray);
        tag="PointAdapter";
        resultCode=0;
        exportFolder="FineLocation/point/";
        exportExtension=".loc";
        deleteMessage="是否删除当前位置";
    }

    /**
     * The ten keys PointActivity's import reads, with type "0", the position format.
     */
    @Override
    protected JSONObject exportObject(JSONObject jsonObject) throws Exception {
        JSONObject saveObject = new JSONObject();
        saveObject.put("name", jsonObject.getString("name"));
        saveObject.put("type", "0");
        String[] keys = {"time", "latitude", "longitude", "provider", "locationtime", "speed", "accuracy", "altitude"};
        for (String key : keys) {
            saveObject.put(key, jsonObject.get(key));
        }
        return saveObject;
    }
}
