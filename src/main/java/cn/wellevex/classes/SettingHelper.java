/*
 * Wraps one private preferences file named "setting". getSetting and putSetting read and write
 * strings, logging failures instead of throwing them.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in one SharedPreferences file, so they last across starts. An unset key
 * reads as "".
 */
public class SettingHelper
{
    private SharedPreferences sharedPreferences;
    private String tag = "SettingHelper";

    public SettingHelper(Context context)
    {
        sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public String getSetting(String key)
    {
        String value = "";
        try
        {
            // A key stored as another type makes getString throw; the caught error leaves the ""
            // default.
            value = sharedPreferences.getString(key, "");
        }
        catch (Exception e)
        {
            Logs.addLog(tag, e);
        }
        return value;
    }

    public void putSetting(String key, String value)
    {
        try
        {
            // commit blocks until the write to disk has ended.
            sharedPreferences.edit().putString(key, value).commit();
        }
        catch (Exception e)
        {
            Logs.addLog(tag, e);
        }
    }
}
