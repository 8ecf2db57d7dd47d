/*
 * Shows the terms screen. Agreeing stores "1" in the "policy" setting and moves on to
 * MainActivity, and the two text links open the policy and privacy pages in WebActivity.
 */
package cn.wellevex.finelocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

import java.net.URLEncoder;

public class PolicyActivity extends BaseActivity {

    TextView txt_policy,txt_privacy;
    Button btn_agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        this.mContext=this;
        this.tag="PolicyActivity";
        try{
            btn_agree=findViewById(R.id.btn_agree);
            btn_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The flag is written before MainActivity starts, and finish() removes
                        // this screen so the back button does not return to it.
                        StaticClass.stHelper.putSetting("policy","1");
                        Intent intent=new Intent(mContext,MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    catch(Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            });
            txt_policy=findViewById(R.id.txt_policy);
            txt_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent intent=new Intent(mContext, WebActivity.class);
                        // The product name is URL-encoded as UTF-8 so its Chinese characters are
                        // valid in the query string. encode declares a checked exception, which
                        // the catch logs, and in that case the page does not open.
                        intent.putExtra("url","http://docs.example/policy.aspx?product="+ URLEncoder.encode("海上定位", "utf-8"));
                        startActivity(intent);
                    }
                    catch(Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            });
            txt_privacy=findViewById(R.id.txt_privacy);
            txt_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent intent=new Intent(mContext, WebActivity.class);
                        // Same as the policy link, but for the privacy page.
                        intent.putExtra("url","http://docs.example/Privacy.aspx?product="+URLEncoder.encode("海上定位", "utf-8"));
                        startActivity(intent);
                    }
                    catch(Exception ex){
                        Logs.addLog(tag,ex);
                    }
                }
            });
        }
        catch(Exception ex){
            Logs.addLog(tag,ex);
        }
    }
}
