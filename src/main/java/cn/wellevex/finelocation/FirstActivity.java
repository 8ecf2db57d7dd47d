/*
 * Start screen that sets up shared state and then opens MainActivity after a three-second
 * countdown. It creates the shared settings helper and points Logs at this activity before
 * anything else runs. On Android 6 and later, it first makes sure five runtime permissions are
 * held, asking through EasyPermissions. Only when all five are granted does it start the
 * countdown. A denial shows a dialog that leads to this app's system settings page, and coming
 * back from there runs the check again. onDestroy cancels the timer and dismisses the dialog.
 */
package cn.wellevex.finelocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * EasyPermissions reports request outcomes back through the PermissionCallbacks methods below.
 */
public class FirstActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    TextView txt_delay;
    /**
     * The same code tags the permission request and the settings-page activity result, so both
     * come back to the checks in onPermissionsGranted and onActivityResult.
     */
    public int permissionCode = 1;

    /**
     * The dialog is built on the first denial and kept, which is also how onPermissionsDenied
     * knows it already exists.
     */
    AlertDialog dialog = null;
    /**
     * Stays null until jump runs, so onDestroy cancels only a timer that was started.
     */
    MyCountDownTimer timer = null;
    /**
     * Filled by requestPermission and read again in onPermissionsGranted to confirm the whole set.
     */
    String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        mContext = this;
        tag = "FirstActivity";
        // Logs gets its context before any code below that might log an exception.
        Logs.mContext = this;

        // 配置信息对象
        StaticClass.stHelper = new SettingHelper(mContext);

        try {
            txt_delay = findViewById(R.id.txt_delay);

            // Below Android 6, permissions are granted at install time, so the countdown starts at
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 如果是安卓6以上版本，需要优先申请权限
                requestPermission();
            } else {
                jump();
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    private void jump() {
        try {
            // Counts 3000 ms in 1000 ms steps; onTick updates the label and onFinish moves on to
            // MainActivity.
            timer = new MyCountDownTimer(3000, 1000);
            timer.start();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Hands the raw result to EasyPermissions, which then calls onPermissionsGranted or
            // onPermissionsDenied on this activity.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    public void requestPermission() {
        try {
            permissions = new String[]{
                    // 定位权限
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    // 存储权限
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    // 唤醒权限
                    Manifest.permission.WAKE_LOCK,
            };
            // True only when every entry in the array is already granted; if even one is missing,
            // all five are requested again.
            if (EasyPermissions.hasPermissions(this, permissions)) {
                // 已经打开权限
                jump();
            } else {
                // 没有打开相关权限、申请权限
                EasyPermissions.requestPermissions(this, "应用需要进行权限授权", permissionCode, permissions);
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 权限通过后的回调
        if (requestCode == permissionCode && EasyPermissions.hasPermissions(this, permissions)) {
            // Only a result for permissionCode that leaves every permission granted moves the app
            // past this screen.
            jump();
        }
    }

    /**
     * The dialog is built only once per activity instance; a later denial while it exists creates
     * no second one.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // 权限拒绝后的回调
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("当前应用缺少权限,请去设置界面打开\n打开之后按两次返回键可回到该应用");
            // Cancel only closes the dialog, which leaves the user on this screen with no
            // countdown running.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:" URI with this app's package name opens this app's own
                        // details page.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Coming back from there asks again: see onActivityResult.
                        startActivityForResult(intent, permissionCode);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Inner class, so it can use the outer activity's txt_delay, mContext and tag.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            try {
                Intent intent = new Intent(mContext, MainActivity.class);
                FirstActivity.this.startActivity(intent);
                // Finishing after the start means pressing back in MainActivity does not return to
                // this screen.
                FirstActivity.this.finish();
            } catch (Exception e) {
                Logs.addLog(tag, e);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //显示每次更新的秒数在界面上
            try {
                // Integer division truncates, so for example 2450 ms left shows "2s".
                txt_delay.setText(millisUntilFinished / 1000 + "s");
            } catch (Exception e) {
                Logs.addLog(tag, e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are passed to super and otherwise ignored here.
        if (requestCode == permissionCode) {
            // Back from the app's settings page: what was granted there starts the countdown.
            requestPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (timer != null) {
                // A screen closed during the countdown opens no main screen.
                timer.cancel();
            }
            // Dismissing the dialog here keeps it from outliving the activity's window.
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }
}
