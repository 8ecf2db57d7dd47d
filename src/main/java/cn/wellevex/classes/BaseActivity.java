/*
 * Base activity that gives subclasses helpers for toasts, timed alerts and simple one-button
 * dialogs. Each helper posts its work through runOnUiThread, so it can be called from any thread.
 * Every helper uses the public mContext field, so a subclass must set it before calling them.
 * checkVip guards member features. It passes at once when StaticClass.sp is 1. Otherwise it asks
 * for a phone number if no valid one is stored, or offers the payment page if membership has
 * lapsed. In both prompt cases it returns false.
 */
package cn.wellevex.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

public class BaseActivity extends Activity {
    /**
     * Passed to every toast, alert and dialog builder in this class; it stays null unless a
     * subclass assigns it.
     */
    public Context mContext;
    /**
     * Log tag for checkVip errors; empty unless a subclass sets it.
     */
    public String tag = "";

    /**
     * 短 Toast
     *
     * @param data
     */
    public void Toast(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.makeText(mContext, data, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 长 Toast
     *
     * @param data
     */
    public void ToastLong(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.makeText(mContext, data, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Toast 显示不同时间
     *
     * @param data
     * @param duration
     */
    public void ToastDuration(final String data,final int duration){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // duration takes the place of the Toast.LENGTH_SHORT or LENGTH_LONG value used by
                // the two helpers above.
                ToastUtils.makeText(mContext, data, duration).show();
            }
        });
    }

    /**
     * 模糊提醒
     *
     * @param data
     */
    public void Alert(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertUtils.showMessage(mContext, data);
            }
        });
    }

    /**
     * 长提醒
     *
     * @param data
     */
    public void AlertLong(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertUtils.showMessageLong(mContext, data);
            }
        });
    }

    /**
     * 模糊提醒 显示不同时间
     *
     * @param data
     */
    public void AlertDuration(final String data,final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // duration is in milliseconds and becomes the AlertUtils dismiss delay.
                AlertUtils.showMessageDuration(mContext, data,duration);
            }
        });
    }

    /**
     * 弹窗
     *
     * @param title
     * @param data
     * @param btn
     */
    public void Dialog(final String title, final String data, final String btn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 弹出窗口
                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(data)
                        .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();

            }
        });
    }

    /**
     * 验证vip
     */
    public boolean checkVip() {

        // Reached only when an exception is logged, so an error counts as not a member.
        boolean result = false;

        try {
            // sp 为 1 时直接视为会员
            if (StaticClass.sp == 1) {
                return true;
            }

            // 检查手机号
            if (!Data.checkTel()) {

                final EditText edit;

                // 弹出窗口
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("请输入手机号码");

                // 设置动态输入框
                String data = "";
                edit = new EditText(mContext);
                // data is empty, so the input box starts blank.
                edit.setText(data);
                builder.setView(edit);

                // 确认
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {

                            String sl = edit.getText().toString();
                            String regExp = "1[0-9][0-9]\\d{8}";
                            Pattern p = Pattern.compile(regExp);
                            // Pattern.matches needs the whole input to match. An 11-digit string
                            // starting with 1 passes, while 10 digits or a trailing space fail.
                            boolean m = Pattern.matches(regExp, sl);

                            if (m == false) {
                                // Returning here does not keep the prompt open, because a dialog
                                // button closes the dialog on click; the user must trigger the
                                // check again.
                                Toast("请输入正确的手机号");
                                return;
                            }

                            // The number becomes the account flag both in memory and in settings.
                            // Data.ini with type 0 then logs in and syncs with it in the
                            // background.
                            StaticClass.flag = sl;
                            StaticClass.stHelper.putSetting("flag", sl);
                            Toast("已绑定手机号");

                            Data.ini(mContext, 0);

                        } catch (Exception e) {
                            Logs.addLog(tag, e);
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // 禁止返回键取消
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                // A touch outside the dialog closes it without binding a number.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                // The feature does not run on this call; it has to be retried after a number is
                // bound.
                return false;

            } else if (!Data.vip()) {

                // 弹出窗口
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("开通会员");
                builder.setMessage("使用该功能需要开通会员");
                // 确认
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends the user to the payment page, with the bound flag as a query
                        // parameter.
                        StaticClass.openWebbrowser(mContext, "https://pay.example/payment/pay.aspx?flag=" + StaticClass.flag + "&type=1&product=海上定位");
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // 禁止返回键取消
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                return false;
            } else {
                // Reached only with a valid phone number and an effectdate later than now, as
                // decided by Data.vip.
                return true;
            }

        } catch (Exception e) {
            Logs.addLog(tag, e);
        }

        return result;
    }

}
