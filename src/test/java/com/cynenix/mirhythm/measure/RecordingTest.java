/*
 * Exercises the measuring screens end to end through the helpers of MeasureTestBase: each test
 * logs in, adds a patient, binds a device that plays a simulated ECG, opens a measuring screen and
 * starts it with a mode number. Results are read in three places: the recorder and sampling flags,
 * the local record table and files, and the test backend's exams, packets and uploaded segments.
 * Every wait polls a condition rather than sleeping a fixed time, because recording, file writes
 * and uploads finish on other threads.
 */
package com.cynenix.mirhythm.measure;

import android.view.KeyEvent;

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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Recording and custody: timed local recording, real-time custody by service code, the pay gate. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends MeasureTestBase {

    @Test
    public void timedRecordingWritesFilesAndRecord() throws Exception {
        phoneLogin();
        patient("Ann");
        bind(1).play(ecg(75, 8));
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        start(2);
        // Both flags must be up before the timer is taken over; the sleep then lets some samples
        // reach the data file.
        waitFor(() -> sampling() && recorder.isRecording());
        Thread.sleep(2000);
        // the sampling time (5 min) runs on a java.util.Timer: its task runs now
        Field timer = ECGMeasureActivity.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(a)).cancel();
        Method stop = ECGMeasureActivity.class.getDeclaredMethod("stopTimer");
        stop.setAccessible(true);
        stop.invoke(a);
        a.mHandler.sendEmptyMessage(901);
        // The recording is finished only when the recorder and the screen have both stopped.
        waitFor(() -> !recorder.isRecording() && !sampling());
        List<MirhythmRecord> rows = DBHelper.getInstance(RuntimeEnvironment.getApplication()).loadAllRecords();
        assertEquals(1, rows.size());
        MirhythmRecord r = rows.get(0);
        assertEquals(2, (int) r.getMSampleType());
        // The stored elapsed time is the full five minutes even though only about two seconds of
        // real time ran.
        assertEquals("00:05:00", r.getMTimePassed());
        // The info file is looked up in the same folder as the data file.
        File dat = new File(r.getMDatPath()), inf = new File(dat.getParentFile(), "RKeXECG.inf");
        assertTrue(dat.getPath(), dat.getPath().startsWith(com.cynenix.mirhythm.util.ConstValue.MIRHYTHM_ROOT_PATH));
        // Files are written after the stop, so this polls until the data file holds more than 13 ×
        // 20 = 260 bytes and the info file exists.
        waitFor(() -> dat.length() > 13 * 20 && inf.exists());
        assertTrue(new String(Files.readAllBytes(inf.toPath())).contains("Stop Type=AUTO"));
    }

    @Test
    public void leavingWhileRecordingStopsTheScreenAndReopeningWithoutItsRowGoesOn() throws Exception {
        phoneLogin();
        patient("Dan");
        bind(2).play(ecg(75, 8));
        ECGMeasureActivity2 a = open(ECGMeasureActivity2.class);
        start(3);
        waitFor(() -> sampling() && recorder.isRecording());
        // The draw thread is captured while the screen is live so that its end can be checked
        // after the screen finishes.
        Field draw = ECGMeasureActivity2.class.getDeclaredField("mDrawThread");
        draw.setAccessible(true);
        Thread drawing = (Thread) draw.get(a);
        Thread.sleep(1000); // past the double-click time
        // Back opens a confirm dialog, and its positive button is what actually leaves the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        idle();
        assertTrue(a.isFinishing());
        // This allows up to 5000 ms for the drawing thread to exit after finish.
        waitFor(5000, () -> !drawing.isAlive());

        // the recorder goes on recording; this phone no longer has the recording's row
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        for (MirhythmRecord r : db.loadAllRecords()) db.deleteRecord(r);
        open(ECGMeasureActivity2.class);
        // The reopened screen must reach sampling even with no row for the recording that is still
        // going on.
        waitFor(() -> sampling());
    }

    @Test
    public void realTimeCustodyByServiceCodeStreamsAndUploadsSegments() throws Exception {
        codeLogin("880003", "Zhang Wei", 3);
        patient("Zhang Wei");
        bind(1).play(ecg(75, 8));
        open(ECGMeasureActivity.class);
        start(0);
        waitFor(() -> !backend.examsOf("880003").isEmpty() && sampling());
        recorder.speed(8); // a minute of ECG in a few seconds
        Backend.Exam exam = backend.examsOf("880003").get(0);
        // The custody number 3 given to codeLogin comes back on the exam as the string "3".
        assertEquals("3", exam.custodyType);
        waitFor(() -> backend.socketPackets(exam.examId) > 10);
        // Segments appear only after a stretch of ECG has streamed, so this wait is allowed 60000
        // ms.
        waitFor(60000, () -> !exam.segments.isEmpty());
        String name = exam.segments.get(0);
        // The segment name is found by walking every path under the FTP root and matching the end
        // of the path.
        assertTrue(name, Files.walk(backend.ftpRoot().toPath()).anyMatch(f -> f.toString().endsWith(name)));
    }

    @Test
    public void realTimeCustodyByPhoneWaitsForPay() throws Exception {
        phoneLogin();
        patient("Cid");
        bind(1).play(ecg(75, 8));
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        start(4);
        // The pay page is the fragment tagged "2".
        android.support.v4.app.Fragment pay = a.getSupportFragmentManager().findFragmentByTag("2");
        pay.getView().findViewById(R.id.pay_confirm).performClick();
        idle();
        assertEquals(a.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());
        // After the refused payment, nothing has started: no sampling, no recording and no exam on
        // the backend.
        assertFalse(sampling());
        assertFalse(recorder.isRecording());
        assertTrue(backend.examsOf(phone).isEmpty());
    }
}
