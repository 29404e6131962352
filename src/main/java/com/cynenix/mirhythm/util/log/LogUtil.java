/*
 * Writes log messages under a tag prefix. The on/off switch, the level and the prefix come from
 * GlobalConfig through setDebugMode, so it must run after GlobalConfig.init.
 */
package com.cynenix.mirhythm.util.log;

import android.util.Log;

public class LogUtil {

    private static boolean LOG_DEBUG = true;

    private static String LOG_TAG;

    private static String LOG_LEVEL;

    public static void print(String subTag, String msg) {
        if (LOG_DEBUG) {
            String tag = LOG_TAG + subTag;
            Log.e(tag, msg);

            // The message is already written at error level above. A level of v, d, i, w or e
            // (case-sensitive) writes it once more, while a null level becomes "null" and matches
            // nothing.
            switch (String.valueOf(LOG_LEVEL)) {
                case "v":
                    Log.v(tag, msg);
                    break;
                case "d":
                    Log.d(tag, msg);
                    break;
                case "i":
                    Log.i(tag, msg);
                    break;
                case "w":
                    Log.w(tag, msg);
                    break;
                case "e":
                    Log.e(tag, msg);
                    break;
            }
        }
    }

    public static void setDebugMode() {
        // parseBoolean turns a missing LOG_DEBUG into false, and then level and tag keep their old
        // values.
        LOG_DEBUG = Boolean.parseBoolean(GlobalConfig.getConfig("LOG_DEBUG"));

        if (LOG_DEBUG) {
            LOG_LEVEL = GlobalConfig.getConfig("LOG_LEVEL");
            LOG_TAG = GlobalConfig.getConfig("LOG_TAG");
        }
    }
}
