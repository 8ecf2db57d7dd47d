/*
 * Fetches a URL's body as text off the calling thread. getHttp starts one new thread per call;
 * that thread reads the whole response into memory, decodes it as UTF-8 and passes it to the
 * callback.
 */
package cn.wellevex.classes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs an address on its own thread and hands the UTF-8 body to the callback on that thread. A
 * failure is logged and the callback is not called.
 */
public class Http
{
    private String tag = "Http";

    public void getHttp(final String url, final HttpCallBack callback)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                HttpURLConnection connection = null;
                try
                {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    // For an HTTP error status this throws, so the callback is skipped and only
                    // the log records the failure.
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    // read returns -1 only at end of stream; each chunk of up to 4096 bytes is
                    // copied as it is read.
                    while ((length = inputStream.read(buffer)) != -1)
                    {
                        outputStream.write(buffer, 0, length);
                    }
                    inputStream.close();
                    callback.work(new String(outputStream.toByteArray(), "utf-8"));
                }
                catch (Exception e)
                {
                    Logs.addLog(tag, e);
                }
                finally
                {
                    // Runs on success and on failure alike, releasing the connection.
                    if (connection != null) connection.disconnect();
                }
            }
        });
        thread.start();
    }
}
