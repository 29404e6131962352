/*
 * Reads the display metrics once, at construction, and derives orientation, a cell width and
 * dialog sizes from them. A rotation after construction is not reflected until a new instance is
 * made.
 */
package com.cynenix.mirhythm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtil {
    private Context mContext;
    private DisplayMetrics mMetrics;

    public WindowUtil(Context context) {
        mContext = context;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(mMetrics);
    }

    public boolean isHorizontal() {
        return getWindowWidth() > getWindowHeight();
    }

    public int getWindowWidth() {
        return mMetrics.widthPixels;
    }

    public int getWindowHeight() {
        return mMetrics.heightPixels;
    }

    public float getSampleCellWidth() {
        // Uses the shorter side, divided by 80 below 600 px and by 110 otherwise. A 1080x1920
        // portrait screen gives 1080/110 ≈ 9.82, and a 480-wide one gives 480/80 = 6.
        return isHorizontal() ? (float) getWindowHeight() / (getWindowHeight() < 600 ? 80 : 110) :
                (float) getWindowWidth() / (getWindowWidth() < 600 ? 80 : 110);
    }

    public float caculateScale() {
        // Returns the display's logical density, its scale from dp to pixels.
        return mMetrics.density;
    }

    public static void setTransTitleBar(Activity activity) {
        // 透明状态栏
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public void setDialogSize(Dialog dialog) {
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            // The dialog takes 96% of the width and 82% of the height, truncated: 1080x1920 gives
            // 1036x1574.
            dialogWindow.setLayout((int) (mMetrics.widthPixels * 0.96), (int) (mMetrics.heightPixels * 0.82));
        }
    }

    public void setWrapDialog(Dialog dialog) {
        if (dialog != null) {
            // Same 96% width, with the height left to wrap the dialog's content.
            dialog.getWindow().setLayout((int) (mMetrics.widthPixels * 0.96),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

}
