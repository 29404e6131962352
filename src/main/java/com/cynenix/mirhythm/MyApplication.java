/*
 * Sets up process-wide state when the app starts. Once the base context is attached it loads the
 * native library. In onCreate it reads config and preferences, starts crash reporting, the
 * database helper and an X5 preload service, then fills static ConstValue fields according to the
 * stored device type. It keeps a static reference to itself for getInstance and lazily builds a
 * greenDAO master and session on first request. A counter of started activities drives foreground
 * and background events posted on the default EventBus.
 */
package com.cynenix.mirhythm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.cynenix.mirhythm.bean.EventBean;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.DaoMaster;
import com.cynenix.mirhythm.greendao.DaoSession;
import com.cynenix.mirhythm.service.X5CorePreLoadService;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.log.GlobalConfig;
import com.cynenix.mirhythm.util.log.LogUtil;
import com.tencent.bugly.Bugly;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends MultiDexApplication {

    private static MyApplication instance;

    public final String DB_NAME = "cynenix.db";

    private DaoMaster mDaoMaster;

    private DaoSession mDaoSession;

    public boolean isDebug;

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Runs before onCreate, so the native library is loaded before any of the startup code below.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //加载jni
        System.loadLibrary("rtecg");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance already works for anything called later in onCreate.
        instance = this;

        // Both utilities must be initialised before the getConfig and getInstance reads that
        // follow.
        PreferenceUtil.init(this);
        GlobalConfig.init("global_config", this);
        //设置log
        LogUtil.setDebugMode();
        // parseBoolean yields true only for "true" in any case, so a missing or other LOG_DEBUG
        // value gives false.
        isDebug = Boolean.parseBoolean(GlobalConfig.getConfig("LOG_DEBUG"));
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", Boolean.parseBoolean(GlobalConfig.getConfig("LOG_DEBUG")));
        // 初始化数据库
        DBHelper.getInstance(this);

        // WS_URL is copied only when no address is stored yet, so a saved address survives
        // restarts.
        if (StringUtil.isEmpty(PreferenceUtil.getInstance().getWebAddress())) {
            String wsAddress = GlobalConfig.getConfig("WS_URL");
            PreferenceUtil.getInstance().persist(ConstValue.PERSIST_WEB_ADDRESS, wsAddress);
        }
        //初始化X5浏览内核
        preInitX5Core();

        copyFile();

        //读取采样率和记录ID
        ConstValue.SAMPLE_RATES = PreferenceUtil.getInstance().getSampleRate();
        ConstValue.RECORD_ID = PreferenceUtil.getInstance().getRecordId();

        int deviceType = PreferenceUtil.getInstance().getDeviceType();
        boolean isMiniDevice = false;

        // Only DEVICE_MiRHYTH counts as the mini device, and every other stored type takes the
        // else branch.
        if (deviceType == ConstValue.DEVICE_MiRHYTH) {
            isMiniDevice = true;
        }

        // For example, a mini device sets entries 9 and 21 to "128 samples/sec" and entry 23 to
        // "2.656399965286255".
        if (isMiniDevice) {
            ConstValue.ACCURACY_DATA = 2.656399965286255;
            ConstValue.INF_VALUE[9] = "128 samples/sec";
            ConstValue.INF_VALUE[21] = "128 samples/sec";
            ConstValue.INF_VALUE[23] = String.valueOf(ConstValue.ACCURACY_DATA);
        } else {
            ConstValue.ACCURACY_DATA = 3.5160000324249268;
            ConstValue.INF_VALUE[9] = "125 samples/sec";
            ConstValue.INF_VALUE[21] = "125 samples/sec";
            ConstValue.INF_VALUE[23] = String.valueOf(ConstValue.ACCURACY_DATA);
        }
    }

    private void copyFile() {
    }

    /**
     * 启动服务预加载X5内核
     */
    private void preInitX5Core() {
        // A failure to start the service is printed and swallowed, so the rest of onCreate still
        // runs.
        try {
            startService(new Intent(this, X5CorePreLoadService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*设置数据库*/
    public DaoMaster getDaoMaster(Context context) {
        // The first call opens the writable database named by DB_NAME. Later calls return the same
        // master and ignore the context passed in.
        if (mDaoMaster == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
            mDaoMaster = new DaoMaster(helper.getWritableDatabase());
        }
        return mDaoMaster;
    }

    /**
     * The session is created once from the master and reused on every later call.
     */
    public DaoSession getDaoSession(Context context) {
        if (mDaoSession == null) {
            if (mDaoMaster == null) {
                mDaoMaster = getDaoMaster(context);
            }
            mDaoSession = mDaoMaster.newSession();
        }
        return mDaoSession;
    }

    /**
     * Counts activities that are started but not yet stopped.
     */
    private int activityAount = 0;
    {
        // This instance initializer runs while the object is being constructed, so the callbacks
        // are registered before onCreate.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStarted(Activity activity) {
                // Posts only on the change from 0 to 1, when the first activity becomes visible.
                if (activityAount == 0) {
                    EventBus.getDefault().post(new EventBean("isForeground", true));
                }
                activityAount += 1;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityAount -= 1;
                // Posts only when the last started activity stops and the count returns to 0.
                if (activityAount == 0) {
                    EventBus.getDefault().post(new EventBean("isForeground", false));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
