/*
 * Checks measuring rules on both screens: a lead-off replaces the heart rate with "- -" and shows
 * the lead-off text until contact returns, a battery level of 15% opens a low-battery dialog, a
 * dropped GATT link is reconnected and the stream requested again, and an expired service code
 * shows a toast yet still records locally without sending socket packets.
 */
package com.cynenix.mirhythm.measure;

import android.view.View;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the measuring jobs rest on: lead-off, low battery, a lost link, an expired service code. */
@RunWith(RobolectricTestRunner.class)
public class MeasureRulesTest extends MeasureTestBase {

    @Test
    public void leadOffHidesHeartRateAndShowsTheText() throws Exception {
        phoneLogin();
        patient("Ann");
        bind(2).play(ecg(75, 8));
        ECGMeasureActivity2 a = open(ECGMeasureActivity2.class);
        recorder.setLeadOff(true);
        // While the lead is off the heart rate reads "- -"; once contact returns it must be
        // numeric again and the lead-off text invisible.
        waitFor(() -> "- -".equals(text(R.id.ecg_measure_hr_num)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ecg_measure_leadoff).getVisibility());
        recorder.setLeadOff(false);
        waitFor(() -> text(R.id.ecg_measure_hr_num).matches("\\d+"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ecg_measure_leadoff).getVisibility());
    }

    @Test
    public void lowBatteryWarnsOnce() throws Exception {
        phoneLogin();
        patient("Bob");
        bind(1).play(ecg(75, 8)).setBattery(15);
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        waitFor(() -> text(R.id.sample_device_battary_num).endsWith("15%"));
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        List<String> texts = new java.util.ArrayList<>();
        // Gathers every text under the dialog's decor view so the assertion message lists them if
        // the warning text is missing.
        collect(d.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), d.isShowing() && texts.contains(a.getString(R.string.sample_device_battary_low_level)));
    }

    @Test
    public void lostLinkIsReconnected() throws Exception {
        phoneLogin();
        patient("Cid");
        bind(1).play(ecg(75, 8));
        open(ECGMeasureActivity.class);
        // Disconnects the first GATT the app opened on the recorder.
        shadowOf(shadowOf(recorder.getDevice()).getBluetoothGatts().get(0)).notifyDisconnection(MAC1);
        assertTrue(!recorder.isTransmitting()); // the link took the stream with it
        // Reconnection is proven by the recorder being connected and streaming again, then by a
        // numeric heart rate.
        waitFor(() -> recorder.isConnected() && recorder.isTransmitting()); // the app connected and asked again
        waitFor(() -> text(R.id.ecg_measure_hr_num).matches("\\d+"));
    }

    @Test
    public void expiredServiceCodeRecordsLocally() throws Exception {
        // Service-code login with type 2.
        codeLogin("880004", "Chen Jing", 2);
        patient("Chen Jing");
        bind(1).play(ecg(75, 8));
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        start(0);
        // The overdue toast appears, yet sampling and recording still start.
        waitFor(() -> a.getString(R.string.service_code_overdue).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> sampling() && recorder.isRecording());
        List<MirhythmRecord> rows = DBHelper.getInstance(RuntimeEnvironment.getApplication()).loadAllRecords();
        assertEquals(1, rows.size());
        // One local row exists while the exam's socket received zero packets.
        assertEquals(0, backend.socketPackets(backend.examsOf("880004").get(0).examId));
    }
}
