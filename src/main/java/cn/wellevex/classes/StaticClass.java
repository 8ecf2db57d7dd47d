/*
 * Holds shared app-wide state for the latest location fix as public static fields, along with
 * stateless helpers. The helpers pick a storage root path, open a URL in a browser, format a
 * decimal coordinate as degrees, minutes and seconds, and convert points between GPS and Baidu
 * coordinates. The storage and browser helpers catch every exception and log it through
 * Logs.addLog with this class's tag instead of throwing. The formatting and conversion helpers do
 * no catching, so their exceptions reach the caller.
 */
package cn.wellevex.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.net.Uri;
import android.os.Environment;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;

public class StaticClass
{
    public static SettingHelper stHelper;

    /**
     * These fields are shared by every caller in the process and start at zero or empty strings,
     * so a reader cannot tell an unset value from a real zero; gnssstatus, satellite_signal, log
     * and stHelper stay null until assigned.
     */
    public static String flag="";
    public static double longitude=0;
    public static double latitude=0;
    public static double altitude=0;
    public static float accuracy=0;
    public static float speed = 0;
    public static String locationtime="";
    public static String log;
    public static String device="";
    public static String provider="";
    public static int sp = 1;
    public static GnssStatus gnssstatus;
    public static ArrayList<Float> satellite_signal;

    private static String tag = "StaticClass";

    /**
     * Returns a directory path ending in "/": the external storage root when media is mounted,
     * otherwise the app's external cache directory; any exception is logged and the empty string
     * is returned.
     */
    public static String getSdCardPath(Context context) {
        String path = "";
        try {
            boolean b = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (!b) {
                //没有存储卡
                path = context.getExternalCacheDir().getPath() + "/";
                if (path.equalsIgnoreCase("")) {
                    path = context.getCacheDir().getPath() + "/";
                }
            } else {
                path = Environment.getExternalStorageDirectory().getPath() + "/";
            }
        }
        catch (Exception e)
        {
            Logs.addLog(tag, e);
        }
        return path;
    }

    /**
     * The context is cast to Activity, so a non-Activity context, a malformed URL or no app to
     * handle VIEW only gets logged and nothing opens.
     */
    public static void openWebbrowser(Context activity,String url)
    {
        try
        {
            Intent openIntent = new Intent();
            openIntent.setAction("android.intent.action.VIEW");
            openIntent.setData(Uri.parse(url));
            ((Activity) activity).startActivity(openIntent);
        }
        catch (Exception e)
        {
            Logs.addLog(tag,e);
        }
    }

    /**
     * The int casts truncate toward zero; for example 116.5 gives num1=116, then
     * (116-116.5)*60=-30 so num2=-30, then (-30-(-30))*60=0, yielding 116°30'0.00". Seconds use
     * String.format with the default locale, so the decimal separator follows the device.
     */
    public static String GPSToDFM(double GPS)
    {
        String result="";
        double num= GPS;
        int num1 = (int) num;
        // For positive input these differences come out negative, hence the Math.abs below; only
        // the degrees keep the sign, and a minus stands before zero degrees for input in (-1, 0).
        num= (num1 - num) * 60;
        int num2 = (int) num;
        num= (num2 - num) * 60;
        String value = String.format("%.2f", Math.abs(num));
        result= (GPS < 0 && num1 == 0 ? "-" : "") + num1 + "°" + Math.abs(num2) + "'" + value + "\"";
        return result;
    }

    /**
     * Uses the Baidu SDK converter; the source type must be set with from() and the point with
     * coord() before convert() is called.
     */
    public static LatLng GpsToBaidu(LatLng point)
    {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        // point 待转换坐标
        converter.coord(point);
        return converter.convert();
    }

    /**
     * Converts with the local GpsUtils instead of the SDK; the returned array is read as
     * [latitude, longitude].
     */
    public static LatLng GpsToBaiduConvert(LatLng point)
    {
        double[] geo= GpsUtils.gps84_To_bd09(point.latitude,point.longitude);
        return new LatLng(geo[0],geo[1]);
    }

    /**
     * This is the inverse of GpsToBaiduConvert through GpsUtils, with the same [latitude,
     * longitude] order in and out.
     */
    public static LatLng BaiduToGpsConvert(LatLng point)
    {
        double[] geo= GpsUtils.bd09_To_gps84(point.latitude,point.longitude);
        return new LatLng(geo[0],geo[1]);
    }
}
