/*
 * Shows three toggle switches, each tied to one stored setting ("quality", "location",
 * "gpsformat"). Each switch starts checked only when its stored value is "1", ignoring case.
 * Flipping a switch writes "1" or "0" back and shows a short toast. Every read and write goes
 * through the shared StaticClass.stHelper, which FirstActivity assigns.
 */
package cn.wellevex.finelocation;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.StaticClass;

public class ConfigActivity extends BaseActivity {

    /**
     * Each toggle mirrors the stored setting with the same name, so the three handlers below
     * differ only in their key.
     */
    ToggleButton tog_quality, tog_location, tog_gpsformat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        mContext = this;
        tag = "ConfigActivity";

        try {
            // The stored value is read and applied with setChecked before the listener is
            // attached, so setting the start state writes nothing and shows no toast.
            String quality = StaticClass.stHelper.getSetting("quality");
            tog_quality = findViewById(R.id.tog_quality);
            tog_quality.setChecked(quality.equalsIgnoreCase("1"));
            tog_quality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        if (b) {
                            // "1" and "0" are the only values written, matching the comparison
                            // used at start-up.
                            StaticClass.stHelper.putSetting("quality", "1");
                        } else {
                            StaticClass.stHelper.putSetting("quality", "0");
                        }
                        // Reached only when putSetting returned without throwing.
                        Toast("已变更");
                    } catch (Exception ex) {
                        // A failed write is logged and skips the toast, but the switch keeps its
                        // new position.
                        Logs.addLog(tag, ex);
                    }
                }
            });

            String location = StaticClass.stHelper.getSetting("location");
            tog_location = findViewById(R.id.tog_location);
            tog_location.setChecked(location.equalsIgnoreCase("1"));
            tog_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        if (b) {
                            StaticClass.stHelper.putSetting("location", "1");
                        } else {
                            StaticClass.stHelper.putSetting("location", "0");
                        }
                        Toast("已变更");
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            });

            String gpsformat = StaticClass.stHelper.getSetting("gpsformat");
            tog_gpsformat = findViewById(R.id.tog_gpsformat);
            tog_gpsformat.setChecked(gpsformat.equalsIgnoreCase("1"));
            tog_gpsformat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        if (b) {
                            StaticClass.stHelper.putSetting("gpsformat", "1");
                        } else {
                            StaticClass.stHelper.putSetting("gpsformat", "0");
                        }
                        Toast("已变更");
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            });
        } catch (Exception e) {
            // All three toggles share this one try, so an exception while wiring one leaves the
            // ones after it unwired.
            Logs.addLog(tag, e);
        }
    }
}
