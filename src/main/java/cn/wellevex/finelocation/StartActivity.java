/*
 * Opens FirstActivity straight away and closes itself; it has no layout of its own.
 */
package cn.wellevex.finelocation;

import android.content.Intent;
import android.os.Bundle;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;

public class StartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        tag = "StartActivity";
        try {
            Intent intent = new Intent(mContext,FirstActivity.class);
            startActivity(intent);
            // finish() takes this screen off the back stack, so Back from FirstActivity does not
            // return here.
            finish();
        } catch (Exception ex) {
            Logs.addLog(tag,ex);
        }
    }
}
