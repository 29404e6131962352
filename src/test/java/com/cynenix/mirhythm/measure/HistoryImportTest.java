package com.cynenix.mirhythm.measure;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.fragment.FragmentHistoryPage;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.ConstValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Second generation: the recorder's history pulled over BLE after a recording (sync) or by Import. */
@RunWith(RobolectricTestRunner.class)
public class HistoryImportTest extends MeasureTestBase {

    private MirhythmRecord record;
    private File dat, evt;

    /**
     * From the home page, a timed recording on the recorder (1000 samples, two alarms) whose timer
     * has just run out: the measuring screen closes and the home page comes back.
     */
    private MainActivity recordAndStop(boolean synced) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        phoneLogin();
        patient("Ann");
        bind(2).play(ecg(72, 8)).setAlarms(new int[]{1, 300}, new int[]{2, 700});
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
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
        evt = new File(dat.getParentFile(), "RKeXECG.evt");
        System.out.println("DBG " + record.getMTimePassed() + " " + dat + " " + dat.length() + " " + ConstValue.DATA_FILEPATH);
        if (!synced) ConstValue.IS_TO_SAVE_DATA = false; // the sync did not run
        serviceUp();
        screen = home.get();
        return home.restart().start().resume().get();
    }

    private FragmentHistoryPage historyPage(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentHistoryPage) return (FragmentHistoryPage) f;
        throw new AssertionError("no history page");
    }

    private void assertImported() throws Exception {
        waitFor(() -> evt.length() == 2 * 5 && !ConstValue.IS_TO_SAVE_DATA);
        assertEquals(7 * 234, dat.length()); // 1000 samples in 144-sample packets
        System.out.println("DBG " + DBHelper.getInstance(RuntimeEnvironment.getApplication()).queryRecord(record.getId()).getMTimePassed());
    }

    @Test
    public void historyIsSyncedAfterTheRecordingStops() throws Exception {
        recordAndStop(true);
        assertImported();
    }

    @Test
    public void importPullsTheHistoryOfTheRecord() throws Exception {
        MainActivity main = recordAndStop(false);
        Toolbar bar = historyPage(main).getView().findViewById(R.id.history_toolbar);
        Thread.sleep(1000);
        bar.getMenu().performIdentifierAction(R.id.action_menu_serial_import, 0);
        assertImported();
    }
}
