/*
 * Shows, in a WebView, the page at the address given in the "url" extra of the launching intent.
 */
package cn.wellevex.finelocation;

import android.os.Bundle;
import android.webkit.WebView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;

public class WebActivity extends BaseActivity {

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mContext = this;
        tag = "WebActivity";
        try
        {
            web = findViewById(R.id.web);
            // If the intent has no extras, this line throws and the catch only logs it, so the
            // page stays empty.
            String url = getIntent().getExtras().getString("url");
            web.loadUrl(url);
        }catch (Exception ex){
            Logs.addLog(tag,ex);
        }
    }
}
