/*
 * Throttles taps and handles press-back-twice-to-exit with two static timestamps shared by every
 * caller.
 */
package com.cynenix.mirhythm.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * 点击过滤
 */
public class ClickUtil {

    private static final long FAST_CLICK_INTERVAL = 500; // 毫秒
    private static final long EXIT_INTERVAL = 2000; // 毫秒

    private static long mLastClickTime = 0;
    private static long mLastBackTime = 0;

    /**
     * 距上一次点击不足 500 毫秒时返回 true（本次点击应被忽略）
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // A rejected tap does not move mLastClickTime, so taps at 0, 300 and 600 ms pass, fail and
        // pass.
        if (now - mLastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        mLastClickTime = now;
        return false;
    }

    /**
     * 返回键退出：2 秒内第二次按下时返回 true；第一次只提示再按一次
     */
    public static synchronized boolean isFinishAPP(Activity activity) {
        long now = System.currentTimeMillis();
        if (now - mLastBackTime < EXIT_INTERVAL) {
            // Reset so that a third press starts the prompt again instead of exiting.
            mLastBackTime = 0;
            return true;
        }
        mLastBackTime = now;
        Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        return false;
    }
}
