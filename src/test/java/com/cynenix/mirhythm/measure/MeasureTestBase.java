/*
 * Shared set-up of the measuring tests. setUpMeasure() resets the database, permissions and
 * backend, puts the ConstValue flags back to known values and installs a default handler that
 * keeps the last uncaught throwable; tearDownMeasure() finishes the screen, stops the socket
 * connection and fails the test if any background thread crashed. A test usually calls
 * phoneLogin() or codeLogin(), then patient(), bind(), open() and, to record, start(); waitFor()
 * polls a condition while advancing the main looper. ecg() and concat() build the sample arrays
 * the recorder plays.
 */
package com.cynenix.mirhythm.measure;

import android.app.Activity;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.DataManager;
import com.cynenix.mirhythm.connection.net.socket.SocketConnection;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.xml.AccountXMLInfo;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.service.BluetoothLeService;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import host.StartApp;
import recorder.Recorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the measuring tests: a login, a patient, a recorder in reach, the screen. */
public abstract class MeasureTestBase {

    /**
     * bind(1) uses MAC1 and bind(2) uses MAC2, which the alarm tests compare against stored rows.
     */
    static final String MAC1 = "C0:4E:30:00:00:01", MAC2 = "C0:4E:30:00:00:02";
    /**
     * Static, so phone numbers from different tests in the same JVM stay distinct.
     */
    private static int seq;
    protected Backend backend;
    protected String phone;
    protected Recorder recorder;
    protected Activity screen;
    protected long userId;
    /**
     * Volatile because other threads write it and the test thread reads it in tearDownMeasure().
     */
    private static volatile Throwable crash;

    @Before
    public void setUpMeasure() throws Exception {
        TestSupport.resetDatabase();
        TestSupport.grantPermissions();
        backend = TestSupport.backend();
        // These statics outlive a test in the same JVM, so each test resets them before it starts.
        ConstValue.SAMPLE_TYPE = 3;
        ConstValue.IS_RECORDING = false;
        ConstValue.IS_TO_SAVE_DATA = false;
        ConstValue.RECORD_ID = 0;
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // Bugly's handler would end the JVM
            e.printStackTrace();
            crash = e;
        });
    }

    @After
    public void tearDownMeasure() {
        if (screen != null && !screen.isFinishing()) screen.finish(); // stops the draw thread's loop source
        SocketConnection.getInstance().stop();
        // Fails teardown with the throwable recorded by the default handler, even if the test body
        // passed.
        assertNull("a background thread crashed: " + crash, crash);
    }

    /** A registered phone account, logged in as LoginActivity leaves it. */
    protected void phoneLogin() throws Exception {
        // Seven fixed digits plus four from the counter and the clock; seq 1 with a remainder of
        // 1234 gives 13700001235.
        phone = "1370000" + String.format("%04d", ++seq + (int) (System.nanoTime() % 5000));
        Map<String, String> p = new LinkedHashMap<>();
        p.put("key", "k");
        p.put("xml", new AccountXMLInfo(phone, "pw123456", "", "1").getRegisterXML());
        // Registers the account with the backend through the same web-service call the app uses
        // for registration.
        new AccountDaoImp(RuntimeEnvironment.getApplication()).exceute(p, "user_register");
        TestSupport.storePhoneLogin(phone);
    }

    /** A service-code login as DFragmentLoginCode leaves it (the type the server gave). */
    protected void codeLogin(String code, String name, int type) {
        // The code doubles as the account key, so backend.examsOf(phone) and patient() use it.
        phone = code;
        PreferenceUtil.getInstance().persist("persist_login_state", code);
        PreferenceUtil.getInstance().persist("persist_login_type", "2");
        PreferenceUtil.getInstance().persist("persist_login_code_exam_type", type);
        PreferenceUtil.getInstance().persist("persist_login_code_name", name);
    }

    /**
     * Height 170 and weight 65 are the values the calorie test's expected result depends on.
     */
    protected long patient(String name) {
        User u = new User();
        u.setMPatientName(name);
        u.setMAccountName(phone);
        u.setMPatientSex((byte) 0);
        u.setMPatientBirthday("1980-05-06");
        u.setMPatientPhone(phone);
        u.setMPatientId(java.util.UUID.randomUUID().toString());
        u.setMPatientHeight(170);
        u.setMPatientWeight(65);
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).insert(u);
        // Sets userId from the id filled in by the insert and returns it.
        return userId = u.getId();
    }

    /** A recorder of this generation in reach, bound as DFragmentDeviceList binds it. */
    protected Recorder bind(int generation) {
        // Any generation other than 2 binds a first-generation recorder with DEVICE_NAME and MAC1.
        recorder = Recorder.attach(generation == 2 ? ConstValue.DEVICE_NAME2 : ConstValue.DEVICE_NAME,
                generation == 2 ? MAC2 : MAC1);
        BleDeviceBean bean = new BleDeviceBean(recorder.getDevice());
        DataManager.getInstance().setBleDeviceBean(bean);
        PreferenceUtil.getInstance().persist("persist_device", JsonUtil.toJson(bean));
        // Stores the generation number as the device type preference next to the bound device.
        PreferenceUtil.getInstance().persist("device_type", generation);
        return recorder;
    }

    /** Opens the measuring screen for the patient, as the home page does, until the ECG runs. */
    protected <T extends Activity> T open(Class<T> type) throws Exception {
        // The patient id must be in DataManager before the activity is created.
        DataManager.getInstance().setUserId(userId);
        // Registers the service's binder first so the screen's bindService connects at once.
        serviceUp();
        ActivityController<T> c = Robolectric.buildActivity(type).create();
        T activity = c.get();
        screen = activity;
        StartApp.open(c); // as the phone shows a new screen
        // Returns only once the heart rate is numeric, waiting up to 90 s.
        waitFor(() -> text(R.id.ecg_measure_hr_num).matches("\\d+"));
        return activity;
    }

    /** Robolectric creates no bound service by itself: the system's part of bindService. */
    protected static BluetoothLeService serviceUp() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Maps the service's component to the binder from onBind so bindService calls receive it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
        return service;
    }

    protected String text(int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is absent from the screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Pulls the alarm list down as its refresh listener gets it, and waits for the refresh to end. */
    protected static void pull(View list) throws Exception {
        android.support.v4.widget.SwipeRefreshLayout layout = list.findViewById(R.id.warn_list_recyclerlayout);
        TestSupport.pull(layout);
        // Waits until the layout reports the refresh finished.
        waitFor(() -> !layout.isRefreshing());
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Default timeout of 90 s.
        waitFor(90000, done);
    }

    protected static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        // Checks the condition first, then fails after the deadline, otherwise advances the main
        // looper 20 ms and sleeps 20 ms in real time for background threads.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // A final idle runs the main-thread work left once the condition holds.
        idle();
    }

    /** Texts on the screen (snackbars included). */
    protected String shown() {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /**
     * Depth-first, adding each TextView's text before visiting any children it has.
     */
    static void collect(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** Taps Start; a phone login then picks this choice (2 timed, 3 long, 4 real time) in the pop-up. */
    protected void start(int choice) throws Exception {
        // Phone logins wait until the backend holds the patient.
        if ("1".equals(PreferenceUtil.getInstance().getLoginType())) // the patient reached the server first
            waitFor(() -> !backend.patientsOf(phone).isEmpty());
        Thread.sleep(500);
        screen.findViewById(R.id.sample_button).performClick();
        idle();
        // Choice 0 stops after tapping Start, for logins that get no pop-up.
        if (choice == 0) return;
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Choice 2 picks btn_time2 and 3 picks btn_time3; any other value picks btn_time4.
        popup.getContentView().findViewById(choice == 2 ? R.id.btn_time2 : choice == 3 ? R.id.btn_time3 : R.id.btn_time4)
                .performClick();
        idle();
    }

    protected boolean sampling() {
        // Sampling is on when the state label shows the stop text.
        return screen.getString(R.string.sample_stop).equals(text(R.id.sample_state));
    }

    /** Synthetic ECG: narrow R waves of 1 mV at this rate (bpm), for so many seconds. */
    static short[] ecg(int bpm, int seconds) {
        // Samples per beat from integer division: 72 bpm gives 7500 / 72 = 104 samples, 150 bpm
        // gives 50; a bpm of 0 throws ArithmeticException here.
        int rate = ConstValue.SAMPLE_RATE_125, period = rate * 60 / bpm;
        short[] s = new short[rate * seconds];
        for (int i = 0; i < s.length; i++) {
            int k = i % period;
            // A triangle over eight samples: k = 0..3 gives 0, 95, 190, 285, and k = 4..7 gives
            // 380, 285, 190, 95, then zero for the rest of the period.
            s[i] = (short) (k < 4 ? 95 * k : k < 8 ? 95 * (8 - k) : 0);
        }
        return s;
    }

    static short[] concat(short[] a, short[] b) {
        // Copies a and pads it with zeros to the combined length; b then overwrites that tail.
        short[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
