/*
 * Formats the current time with SimpleDateFormat patterns and returns epoch milliseconds as a
 * string. It also parses "yyyy-MM-dd HH:mm:ss" text into milliseconds and renders how long ago
 * such a time was as a Chinese relative phrase. Each call builds its own formatter, and parsing
 * and formatting use the device's default time zone.
 */
package cn.wellevex.classes;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Times
{
    private String tag="Times";

    public static String getFullTimes()
    {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    public static String getshortTimes()
    {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "HH:mm:ss");
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * The pattern is passed straight to SimpleDateFormat, so an invalid pattern throws
     * IllegalArgumentException to the caller.
     */
    public static String getFormatTimes(String format)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(
                format);
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    public static String timestamp()
    {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Returns 0 when the text does not match the pattern, so a result of 0 doubles as the failure
     * value.
     */
    public static long Cover(String input_time)
    {
        long result_time=0;
        SimpleDateFormat Format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        try
        {
            Date input=Format.parse(input_time);
            result_time=input.getTime();
        }
        catch (Exception e)
        {

        }
        return result_time;
    }

    /**
     * For a time 93784000 ms ago, the steps give days=1, hours=2, minutes=3 and seconds=4,
     * producing 1天2时3分4秒前; zero parts are dropped except seconds, so a moment ago reads 0秒前.
     */
    public static String Diff(String locationtime)
    {
        String location = "";
        try
        {
            SimpleDateFormat LocationFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date nowtime = LocationFormat.parse(locationtime);
            Date nowdate = new Date(System.currentTimeMillis());
            long diff = nowdate.getTime() - nowtime.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
            long miao = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / (1000);
            // A future time makes diff negative, so no unit is added and only 前 is returned;
            // unparseable text returns the empty string.
            if (days > 0) location += days + "天";
            if (hours > 0) location += hours + "时";
            if (minutes > 0) location += minutes + "分";
            if (miao >= 0) location += miao + "秒";
            location += "前";
        }
        catch (Exception e)
        {

        }
        return location;
    }
}
