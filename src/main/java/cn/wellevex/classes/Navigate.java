package cn.wellevex.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a point to a map app's navigation. Each guide takes GCJ-02 {lat, lng} and starts that
 * app's documented URI aimed at its package; an app that is not installed is only logged.
 */
public class Navigate
{
    private static String tag = "Navigate";

    /**
     * The order is gaode, baidu, tencent: MainActivity's switch picks the guide by this index.
     */
    public static String[] getMap(Context context)
    {
        return new String[]{"高德地图", "百度地图", "腾讯地图"};
    }

    public static void gaodeGuide(Context context, double[] gcj02)
    {
        startGuide(context, "com.autonavi.minimap", "androidamap://navi?sourceApplication=" + context.getPackageName()
                + "&lat=" + gcj02[0] + "&lon=" + gcj02[1] + "&dev=0&style=2");
    }

    public static void baiduGuide(Context context, double[] gcj02)
    {
        startGuide(context, "com.baidu.BaiduMap", "baidumap://map/direction?destination=latlng:" + gcj02[0] + "," + gcj02[1]
                + "|name:目的地&coord_type=gcj02&mode=driving&src=" + context.getPackageName());
    }

    public static void tencentGuide(Context context, double[] gcj02)
    {
        startGuide(context, "com.tencent.map", "qqmap://map/routeplan?type=drive&tocoord=" + gcj02[0] + "," + gcj02[1]
                + "&referer=" + context.getPackageName());
    }

    private static void startGuide(Context context, String packageName, String uri)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage(packageName);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            Logs.addLog(tag, e);
        }
    }
}
