/*
 * Writes debug messages through Log.d only when the application's isDebug flag is on.
 */
package com.cynenix.mirhythm.util;

import android.util.Log;

import com.cynenix.mirhythm.MyApplication;

/**
 * 日志公共程序类
 *
 */
public class LogUtil {
public static void d(String tag, String msg) {
    if (MyApplication.getInstance().isDebug) {
        Log.d(tag, msg);
    }
}
}
