package com.cynenix.mirhythm;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.log.GlobalConfig;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** Shared test set-up: permissions, the backend replacement, a stored login. */
public final class TestSupport {

    private static Backend backend;

    private TestSupport() {
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Starts the backend replacement once per test JVM (one JVM per test class) and points the
     * app's web-service address and pay setting at it.
     */
    @SuppressWarnings("unchecked")
    public static Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start(new File("target/ftp-" + System.nanoTime()));
            Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        }
        PreferenceUtil.getInstance().persist("persist_web_address", Backend.HOST + ":" + Backend.HTTP_PORT);
        Field map = GlobalConfig.class.getDeclaredField("configMap");
        map.setAccessible(true);
        ((Map<String, String>) map.get(null)).put("PAY_URL", "http://" + Backend.HOST + ":" + Backend.HTTP_PORT);
        return backend;
    }

    /**
     * DBHelper keeps its instance in a static, which outlives a test's application and database in
     * the same test JVM: forget it, so the next getInstance opens this test's database.
     */
    public static void resetDatabase() throws Exception {
        for (String name : new String[]{"mInstance", "mAppContext"}) {
            Field field = DBHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A user's taps are seconds apart: ClickUtil's last click (a static that outlives the test) is forgotten. */
    public static void forgetLastClick() throws Exception {
        Field lastClick = ClickUtil.class.getDeclaredField("mLastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
    }

    /** A pull down on a list: the layout shows its spinner and its refresh listener runs. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Stores a phone login ("1") as LoginActivity does after a successful login. */
    public static void storePhoneLogin(String phone) {
        PreferenceUtil.getInstance().persist("persist_login_type", "1");
        PreferenceUtil.getInstance().persist("persist_login_state", phone);
    }
}
