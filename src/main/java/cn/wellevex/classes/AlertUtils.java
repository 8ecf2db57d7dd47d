/*
 * Shows one message dialog at a time that the user cannot cancel, and dismisses it after a delay.
 * The show methods store the context and text in static fields. showDialog then reuses the current
 * dialog when the context is unchanged, or builds a new one. It shows the dialog and schedules one
 * dismiss task on a shared Handler. cancelMessage closes the dialog and clears every stored
 * context.
 */
package cn.wellevex.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

public class AlertUtils {
    private static AlertDialog dialog;
    private static Context context;
    private static Context dialogContext;
    private static String msg;
    private static String tag = "AlertUtils";

    /**
     * 需要弹出的内容
     * @param c
     * @param msg
     */
    public static void showMessage(Context c, String msg) {
        context = c;
        AlertUtils.msg = msg;
        // Durations are in milliseconds, as passed to postDelayed.
        showDialog(600);
    }

    // 显示长信息
    public static void showMessageLong(Context c, String msg) {
        context = c;
        AlertUtils.msg = msg;
        showDialog(1500);
    }

    // 显示设定时间信息
    public static void showMessageDuration(Context c, String msg, int duration) {
        context = c;
        AlertUtils.msg = msg;
        showDialog(duration);
    }

    private static Handler handler = new Handler();
    /**
     * The single pending dismiss task. Each show removes it by reference before posting it again,
     * so only the latest delay counts.
     */
    private static Runnable dismissTask = new Runnable() {
        public void run() {
            cancelMessage();
        }
    };

    private static void showDialog(int duration) {
        try {
            // A message shown during another message's delay restarts the timer: a 600 ms message
            // followed by a 1500 ms one stays up for 1500 ms after the second call.
            handler.removeCallbacks(dismissTask);

            // A new screen gets its own dialog: one built on a closed screen can't show again.
            if (dialog == null || dialogContext != context) {
                dialogContext = context;
                dialog = new AlertDialog.Builder(context).setMessage(msg)
                        .create();
                dialog.setCancelable(false);
            } else {
                dialog.setMessage(msg);
            }

            // When the dialog is reused, only its text changes; show is called only if it is not
            // already visible.
            if (!dialog.isShowing()) {
                dialog.show();
            }

            handler.postDelayed(dismissTask, duration);

        } catch (Exception e) {
            Logs.addLog(tag,e);
        }
    }

    // 消除弹出
    public static void cancelMessage() {
        try {

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (dialog != null) {
                dialog.cancel();
            }
            // A closed message keeps no screen: the next one is built on the screen that shows it.
            dialog = null;
            context = null;
            dialogContext = null;

        }
        catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

}
