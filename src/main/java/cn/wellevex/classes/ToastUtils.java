/*
 * Wraps an Android Toast whose view is inflated from layout_toast, with the message placed in
 * mbMessage. makeText builds it, and setGravity and show forward to it. Every step swallows
 * exceptions, so a null context or failed inflation leaves mToast null and later calls do nothing.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.wellevex.finelocation.R;

public class ToastUtils
{
    private Toast mToast = null;
    private String tag = "ToastUtils";

    private ToastUtils(Context cx, CharSequence msg, int duration)
    {
        try
        {
            if (cx == null) return;

            LayoutInflater li = LayoutInflater.from(cx);
            View layout = li.inflate(R.layout.layout_toast, null);

            TextView txt_msg = layout.findViewById(R.id.mbMessage);
            txt_msg.setText(msg);


            // mToast starts null on each new instance, so every ToastUtils builds its own Toast
            // here.
            if (mToast != null) mToast.cancel();
            if (mToast == null)
            {
                mToast = new Toast(cx);
            }

            // Duration and view must both be set before show(), since this Toast has no default
            // text view.
            mToast.setDuration(duration);
            mToast.setView(layout);
        }
        catch (Exception e)
        {
        }
    }

    public static ToastUtils makeText(Context context, CharSequence msg, int duration)
    {
        return new ToastUtils(context, msg, duration);
    }

    public void setGravity(int gravity, int hOffset, int vOffset)
    {
        try
        {
            // If construction failed, this does nothing, and the toast would show at the default
            // position if it existed.
            if (mToast != null) mToast.setGravity(gravity, hOffset, vOffset);
        }
        catch (Exception e)
        {
        }
    }

    public void show()
    {
        try
        {
            if (mToast != null) mToast.show();
        }
        catch (Exception e)
        {
        }
    }
}
