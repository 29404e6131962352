/*
 * Runs the QbSdk X5 environment set-up on the IntentService worker thread and logs whether the X5
 * core was loaded.
 */
package com.cynenix.mirhythm.service;

import android.app.IntentService;
import android.content.Intent;

import com.cynenix.mirhythm.util.log.LogUtil;
import com.tencent.smtt.sdk.QbSdk;

/**
 * Pre-initialises the X5 web core at start-up and stops itself.
 */
public class X5CorePreLoadService extends IntentService {

    public X5CorePreLoadService() {
        super("X5CorePreLoadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onCoreInitFinished is left empty, so the single log line comes from onViewInitFinished.
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                LogUtil.print("X5CorePreLoadService", "x5 core loaded: " + isX5Core);
            }
        });
    }
}
