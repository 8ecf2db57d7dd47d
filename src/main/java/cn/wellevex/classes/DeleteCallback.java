/*
 * Callback that passes a JSONArray to its implementer's delete method.
 */
package cn.wellevex.classes;

import org.json.JSONArray;

public interface DeleteCallback {
    public void delete(JSONArray array);
}
