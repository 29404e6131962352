package com.cynenix.mirhythm.measure;

import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v7.widget.Toolbar;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.bean.DataManager;
import com.cynenix.mirhythm.fragment.FragmentHistoryPage;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Second generation: the recorder's history pulled over BLE after a recording (sync) or by Import. */
@RunWith(RobolectricTestRunner.class)
public class HistoryImportTest extends MeasureTestBase {

    private ActivityController<MainActivity> home;
    private MirhythmRecord record;
    private File dat;

    /**
     * From the home page, a timed recording on the recorder (1000 samples, two alarms) whose timer
     * has just run out: the measuring screen closes and the home page comes back.
     */
    private MainActivity recordAndStop(boolean synced) throws Exception {
        phoneLogin();
        patient("Ann");
        bind(2).play(ecg(72, 8)).setAlarms(new int[]{1, 300}, new int[]{2, 700});
        home = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ECGMeasureActivity2 a = open(ECGMeasureActivity2.class);
        start(2);
        waitFor(() -> sampling() && recorder.isRecording());
        Field timer = ECGMeasureActivity2.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(a)).cancel();
        a.mHandler.sendEmptyMessage(901);
        waitFor(() -> a.isFinishing() && !recorder.isRecording());
        record = DBHelper.getInstance(RuntimeEnvironment.getApplication()).loadAllRecords().get(0);
        dat = new File(record.getMDatPath());
        if (!synced) ConstValue.IS_TO_SAVE_DATA = false; // the sync did not run
        serviceUp();
        screen = home.get();
        return home.restart().start().resume().get();
    }

    @Test
    public void homePageClosedWhileTheRecorderRecordsLetsGoOfIt() throws Exception {
        phoneLogin();
        bind(2);
        DataManager.getInstance().getBleDeviceBean().setType(1); // bound in recording mode, as after Start
        PreferenceUtil.getInstance().persist("persist_device", JsonUtil.toJson(DataManager.getInstance().getBleDeviceBean()));
        serviceUp();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> homeReceivers() > 0);
        home.pause().stop().destroy();
        home = null;
        assertEquals(0, homeReceivers());
    }

    private long homeReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver().getClass().getName().startsWith(MainActivity.class.getName() + "$")).count();
    }

    @After
    public void closeHome() {
        if (home != null) home.pause().stop().destroy(); // its pages leave EventBus
    }

    private FragmentHistoryPage historyPage(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentHistoryPage) return (FragmentHistoryPage) f;
        throw new AssertionError("no history page");
    }

    /**
     * The history in the .dat, the alarms in the .evt, the record's time set on "import". The history
     * page then uploads the complete record and moves its files, so they are read where the record
     * has them once the upload is done.
     */
    private void assertImported() throws Exception {
        assertEquals("", record.getMTimePassed());
        waitFor(() -> "00:05:00".equals(DBHelper.getInstance(RuntimeEnvironment.getApplication())
                .queryRecord(record.getId()).getMTimePassed()));
        waitFor(() -> DBHelper.getInstance(RuntimeEnvironment.getApplication()).queryRecord(record.getId()).getIsUploaded());
        assertFalse(ConstValue.IS_TO_SAVE_DATA);
        String path = DBHelper.getInstance(RuntimeEnvironment.getApplication()).queryRecord(record.getId()).getMDatPath();
        assertEquals(7 * 234, new File(path).length()); // 1000 samples in 144-sample packets
        byte[] e = Files.readAllBytes(new File(path.replaceAll("\\.dat$", ".evt")).toPath());
        assertEquals(2 * 5, e.length); // each packet less its end mark and checksum
        assertEquals(new HashSet<>(Arrays.asList("1,300", "2,700")), new HashSet<>(Arrays.asList(
                e[0] + "," + (e[1] & 0xFF | (e[2] & 0xFF) << 8), e[5] + "," + (e[6] & 0xFF | (e[7] & 0xFF) << 8))));
    }

    private void tapImport(MainActivity main) throws InterruptedException {
        Toolbar bar = historyPage(main).getView().findViewById(R.id.history_toolbar);
        Thread.sleep(1000); // taps close together are ignored
        bar.getMenu().performIdentifierAction(R.id.action_menu_serial_import, 0);
    }

    @Test
    public void historyIsSyncedAfterTheRecordingStops() throws Exception {
        recordAndStop(true);
        assertImported();
    }

    @Test
    public void importPullsTheHistoryOfTheRecord() throws Exception {
        MainActivity main = recordAndStop(false);
        tapImport(main);
        assertImported();
        assertEquals(View.GONE, main.findViewById(R.id.history_operator_progress).getVisibility());
    }

    @Test
    public void importFindsNoRecordOfAnotherAccount() throws Exception {
        MainActivity main = recordAndStop(false);
        TestSupport.storePhoneLogin("13799999999");
        tapImport(main);
        waitFor(() -> shown().contains("当前无匹配的记录！"));
        assertFalse(dat.exists());
        assertFalse(ConstValue.IS_TO_SAVE_DATA);
    }
}
