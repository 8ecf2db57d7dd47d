/*
 * Asks a remote endpoint for the newest version of this package on a background thread, and reacts
 * according to a mode. The endpoint address can be overridden by the finelocation.update system
 * property, and the package name is appended as a query parameter. The version_code in the JSON
 * reply is compared with the installed versionCode. With type 0, a newer version opens its URL in
 * the browser directly. With type 1, a dialog on the UI thread either offers the update or says
 * none is available. Any failure is only logged.
 */
package cn.wellevex.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

/**
 * 应用检查更新
 */
public class AppUpdate {

    static String tag="AppUpdate";
    /**
     * type 1 needs mContext to be an Activity, because its dialogs are posted through
     * runOnUiThread. Any type other than 0 or 1 shows nothing in either case, and type 0 is silent
     * when no update exists.
     */
    public static void check(final Context mContext, final int type) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String url = System.getProperty("finelocation.update", "https://update.example/webserver/appupdate.aspx") + "?package=" + mContext.getPackageName();
                    // The reply is handled inside the callback's work method rather than returned
                    // from getHttp.
                    new Http().getHttp(url, new HttpCallBack() {
                        public void work(String content) {
                            try {
                                // An empty JSON object means the server has nothing for this
                                // package. The method stops here without any dialog, even in mode
                                // 1.
                                if (content.equalsIgnoreCase("{}")) {
                                    return;
                                }

                                JSONObject object = new JSONObject(content);

                                String version_name = object.getString("version_name");
                                // version_code arrives as a string and is parsed to int. A
                                // non-numeric value throws, is logged below, and nothing is shown.
                                int version_code = Integer.valueOf(object.getString("version_code"));
                                final String url = object.getString("url");

                                PackageInfo myinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                                // The local versionName is used only in the dialog text; the
                                // comparison uses versionCode.
                                String localvname = myinfo.versionName;

                                // Only a strictly greater remote code counts as newer. For
                                // example, remote 12 against installed 12 goes to the no-update
                                // branch.
                                if (version_code > myinfo.versionCode) {
                                    if (type == 0) {
                                        // 直接打开网页

                                        StaticClass.openWebbrowser(mContext, url);

                                    } else if (type == 1) {
                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 弹出窗口
                                                new AlertDialog.Builder(mContext)
                                                        .setTitle("检查更新")
                                                        .setMessage("发现新版本："+localvname + ">>" + version_name)
                                                        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                                            // 立即更新
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                // Opens the download URL taken from the server
                                                                // reply, after the dialog is closed.
                                                                StaticClass.openWebbrowser(mContext, url);
                                                            }

                                                        })
                                                        .setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                                                            // 暂不更新
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).create().show();
                                            }

                                        });
                                    }
                                }
                                else {

                                    // 弹出提示没有新版本

                                    if (type == 1) {

                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AlertDialog.Builder(mContext)
                                                        .setTitle("检查更新")
                                                        .setMessage("暂无更新")
                                                        .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).create().show();

                                            }
                                        });

                                    }
                                }

                            } catch (Exception e2) {
                                Logs.addLog(tag, e2);
                            }

                        }

                    });
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        });
        // The request runs off the calling thread, so check returns at once.
        thread.start();

    }
}
