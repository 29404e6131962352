/*
 * Runs second-generation recordings on ECGMeasureActivity2 with a synthetic ECG and checks the
 * rhythm alarm path. A rate change to 150 bpm after the first minute must turn the warn area red,
 * store one AbNormalRhythm row for the patient and list it in the warning list dialog, whose row
 * opens a pop-up holding an EcgWaveView. The same change inside the first minute must leave the
 * area blue and store nothing, and tapping an alarm recorded by the other recorder must still hide
 * the list's progress bar. alarms() re-reads the user's alarm rows each time, so polling sees rows
 * written by the recording threads.
 */
package com.cynenix.mirhythm.measure;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.view.draw.EcgWaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rhythm alarms: an event of diagnose after the first minute of a recording, the warning list, the piece. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends MeasureTestBase {

    /**
     * resetUserToAbNormals drops greenDAO's cached to-many list, so the following get loads the
     * rows afresh from the database.
     */
    private List<AbNormalRhythm> alarms() {
        User u = DBHelper.getInstance(RuntimeEnvironment.getApplication()).queryUser(userId);
        u.resetUserToAbNormals();
        return u.getUserToAbNormals();
    }

    private int warnColor() {
        // Throws ClassCastException if the warn area's background is anything other than a
        // ColorDrawable.
        return ((ColorDrawable) screen.findViewById(R.id.ecg_measure_warn_area).getBackground()).getColor();
    }

    @Test
    public void tachycardiaAfterTheFirstMinuteIsSavedAndShown() throws Exception {
        phoneLogin();
        patient("Ann");
        // Eight seconds at 72 bpm keep the live screen fed until recording starts.
        bind(2).play(ecg(72, 8));
        ECGMeasureActivity2 a = open(ECGMeasureActivity2.class);
        start(2);
        waitFor(() -> sampling() && recorder.isRecording());
        // 62..70 s of a normal rhythm from here on, then 150 bpm
        recorder.play(concat(ecg(72, 70), ecg(150, 30))).speed(8);
        int red = a.getResources().getColor(R.color.red_normal);
        // Up to 60 s for the area to turn red, the sign that the alarm was raised.
        waitFor(60000, () -> warnColor() == red);
        waitFor(() -> !alarms().isEmpty());
        AbNormalRhythm row = alarms().get(0);
        assertEquals(1, (int) row.getMAbNormalNum());
        // MAC2 is the address bind(2) gives the second-generation recorder.
        assertEquals(MAC2, row.getMAbNormalMAC());
        // At least 4 × 125 − 1 = 499 comma-separated samples, four seconds at 125 samples per
        // second less one.
        assertTrue(row.getMAbNormalSrc().split(",").length >= 4 * 125 - 1);

        Thread.sleep(1000); // a second tap within the double-click time is ignored
        a.findViewById(R.id.ecg_measure_warnlist).performClick();
        idle();
        DialogFragment list = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("warn_list_fragment");
        TextView count = list.getView().findViewById(R.id.warn_list_count);
        // Polled because the count is filled in after the dialog opens.
        waitFor(() -> count.getText().toString().contains("1"));
        RecyclerView rows = list.getView().findViewById(R.id.warn_list_recyclerview);
        waitFor(() -> rows.getChildCount() == 1);
        // A pull-to-refresh must reload the same single row, not add a duplicate.
        pull(list.getView());
        assertEquals(1, rows.getChildCount());
        Thread.sleep(1000);
        rows.getChildAt(0).performClick();
        // Waits until the pop-up exists and is actually showing before reading its content.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow piece = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(piece.getContentView().findViewById(R.id.piece_ecg_wave));
        assertTrue(piece.getContentView().findViewById(R.id.piece_ecg_wave) instanceof EcgWaveView);
    }

    @Test
    public void pieceOfAnotherRecorderEndsItsLoad() throws Exception {
        phoneLogin();
        patient("Cid");
        DBHelper.getInstance(RuntimeEnvironment.getApplication())
                .insert(new AbNormalRhythm(null, 1, "1,2,3,4", MAC1, new java.util.Date(), userId));
        bind(2).play(ecg(72, 8));
        ECGMeasureActivity2 a = open(ECGMeasureActivity2.class);
        // Keeps the tap outside the double-click time.
        Thread.sleep(1000);
        a.findViewById(R.id.ecg_measure_warnlist).performClick();
        idle();
        DialogFragment list = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("warn_list_fragment");
        RecyclerView rows = list.getView().findViewById(R.id.warn_list_recyclerview);
        waitFor(() -> rows.getChildCount() == 1);
        Thread.sleep(1000);
        rows.getChildAt(0).performClick();
        View bar = list.getView().findViewById(R.id.load_warns_progress);
        // The list's progress bar must be hidden within 10 s after the tap on the alarm row.
        waitFor(10000, () -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void tachycardiaWithinTheFirstMinuteIsIgnored() throws Exception {
        phoneLogin();
        patient("Bob");
        bind(2).play(ecg(72, 8));
        ECGMeasureActivity2 a = open(ECGMeasureActivity2.class);
        start(2);
        waitFor(() -> sampling() && recorder.isRecording());
        // 2..10 s of a normal rhythm, then 150 bpm for 90 s: no change of rhythm after the first minute
        recorder.play(concat(ecg(72, 10), ecg(150, 90))).speed(8);
        // The regex accepts 130 to 169, which shows the faster rate has reached the display.
        waitFor(60000, () -> text(R.id.ecg_measure_hr_num).matches("1[3-6]\\d"));
        // A plain string comparison works because the time is always zero-padded HH:MM:SS.
        waitFor(60000, () -> text(R.id.sampled_time).compareTo("00:01:15") >= 0);
        assertEquals(a.getResources().getColor(R.color.color_blue), warnColor());
        // Without a rhythm change after the first minute the area stays blue and no row is stored.
        assertTrue(alarms().isEmpty());
    }
}
