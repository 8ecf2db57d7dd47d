package cn.wellevex.classes;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Error log. Every error goes to android.util.Log; once mContext is set (FirstActivity does it) a
 * line with the time is also appended to log.txt in the app's files dir. Never throws.
 */
public class Logs
{
    public static Context mContext;

    public static synchronized void addLog(String tag, Exception e)
    {
        try
        {
            Log.e(tag, String.valueOf(e), e);
            if (mContext == null) return;

            File file = new File(mContext.getFilesDir(), "log.txt");
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            try
            {
                String line = Times.getFullTimes() + " " + tag + " " + e + "\n";
                fileOutputStream.write(line.getBytes("utf-8"));
            }
            finally
            {
                fileOutputStream.close();
            }
        }
        catch (Exception error)
        {
            // The log itself cannot be written: nothing more to do.
        }
    }
}
