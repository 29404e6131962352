/*
 * Exercises first-generation features of ECGMeasureActivity: the step and calorie line, the
 * toolbar menu (beat sound, wave inversion), the gain chosen by tapping the wave, a long custody,
 * a custody refused by the server, and a rhythm alarm. Private state such as the beat SoundPool
 * and the wave's gain is read by reflection through field(). Each test logs in, adds a patient,
 * binds a first-generation recorder and opens the screen through MeasureTestBase, then drives the
 * recorder and polls the screen, the preferences or the database.
 */
package com.cynenix.mirhythm.measure;

import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.view.draw.EcgWaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live screen: steps and calories, menu and gain, long custody, a refused custody, a first-generation alarm. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest extends MeasureTestBase {

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void stepsShowWithCaloriesWhileSampling() throws Exception {
        phoneLogin();
        patient("Ann");
        bind(1).play(ecg(75, 8));
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        String step = a.getString(R.string.calories_step_info_step), cal = a.getString(R.string.calories_step_info_cal);
        recorder.setSteps(30);
        // Before sampling starts, 30 steps from the recorder still show as 0 steps and 0.0 kcal.
        waitFor(() -> text(R.id.calorie_step_count).equals("0" + step + "0.0" + cal)); // not sampling yet
        start(2);
        waitFor(() -> sampling() && text(R.id.sampled_time).compareTo("00:00:02") >= 0); // a sampling time of 0 gives 0 kcal
        // Steps are set again once sampling runs; by the rule below E = 1.67 and 1.05 × 65 × 1.67
        // / 180 ≈ 0.63, shown with one decimal as 0.6.
        recorder.setSteps(30);
        // weight 65, height 170 as the rule's HR, 30 steps: T = 90 + 17.5, E = 0.5 + 19.5 * 0.06, 1.05 * 65 * E / 180
        waitFor(() -> text(R.id.calorie_step_count).equals("30" + step + "0.6" + cal));
    }

    @Test
    public void menuMutesTheBeatTurnsTheWaveAndTheWaveTapSetsTheGain() throws Exception {
        phoneLogin();
        patient("Bob");
        bind(1).play(ecg(75, 8));
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        // The shadow records which sound resources the screen's heartbeat pool has played.
        ShadowSoundPool sound = shadowOf((SoundPool) field(a, "mHeartBeat"));
        Menu menu = ((Toolbar) a.findViewById(R.id.ecg_measure_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_menu_reminder_mute).isVisible()); // muted until asked
        // Tapping the mute item turns the beat sound on, while the reminder_set preference stays
        // false.
        menu.performIdentifierAction(R.id.action_menu_reminder_mute, 0);
        waitFor(() -> sound.wasResourcePlayed(R.raw.heart_beat));
        assertFalse(PreferenceUtil.getInstance().getBooleanValue("reminder_set"));
        // The reminder item mutes again and brings the mute item back.
        menu.performIdentifierAction(R.id.action_menu_reminder, 0);
        idle();
        assertTrue(menu.findItem(R.id.action_menu_reminder_mute).isVisible());
        // Clearing the record of played sounds makes the next check cover only the wait that
        // follows.
        sound.clearPlayed();
        Thread.sleep(2500); // three beats
        idle();
        assertFalse(sound.wasResourcePlayed(R.raw.heart_beat));

        // Each tap flips ConstValue.TURN_WAVE in sign: 1 becomes −1, and a second tap restores 1.
        menu.performIdentifierAction(R.id.action_menu_turn_wave, 0);
        assertEquals(-1, ConstValue.TURN_WAVE);
        menu.performIdentifierAction(R.id.action_menu_turn_wave, 0);
        assertEquals(1, ConstValue.TURN_WAVE);

        View wave = a.findViewById(R.id.ecg_wave);
        // A down event inside the wave's top-left corner is dispatched before the click that opens
        // the gain list.
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wave.getLeft() + 1, wave.getTop() + 1, 0));
        wave.performClick();
        AlertDialog gains = (AlertDialog) ShadowDialog.getLatestDialog();
        gains.getListView().performItemClick(null, 3, 3); // 20mm/mV
        idle();
        // The chosen gain must reach both the stored preference and the drawing view's mGain
        // field.
        assertEquals(20f, PreferenceUtil.getInstance().getGain(), 0);
        assertEquals(20f, (float) field(field(a, "mRealDrawWave"), "mGain"), 0);
    }

    @Test
    public void longCustodyRecordsOnTheRecorderWithoutTheServer() throws Exception {
        phoneLogin();
        patient("Cid");
        bind(1).play(ecg(75, 8));
        open(ECGMeasureActivity.class);
        // Choice 3 is the long recording in the pop-up.
        start(3);
        waitFor(() -> sampling() && recorder.isRecording());
        List<MirhythmRecord> rows = DBHelper.getInstance(RuntimeEnvironment.getApplication()).loadAllRecords();
        assertEquals(1, rows.size());
        // The row keeps the sample type 3 of the chosen long custody.
        assertEquals(3, (int) rows.get(0).getMSampleType());
        assertNull(rows.get(0).getMDatPath()); // the recording stays on the recorder
        assertFalse(rows.get(0).getIsImported());
        // No exam reaches the backend for this account.
        assertTrue(backend.examsOf(phone).isEmpty());
    }

    @Test
    public void refusedCustodyShowsTheErrorAndEnablesStart() throws Exception {
        // Service-code login with type 3 from the server.
        codeLogin("889999", "Wu Lei", 3); // a code the server does not know
        patient("Wu Lei");
        bind(1).play(ecg(75, 8));
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        // A code login gets no choice pop-up, so start(0) only taps Start.
        start(0);
        String failed = a.getString(R.string.error_submit_custody_failed);
        // the server's code 3 reads as a cancelled real-time custody here; its FTP info is refused next
        waitFor(() -> shown().contains(failed));
        // After the refusal Start is usable again, nothing samples or records, and the backend
        // holds no exam for the code.
        assertTrue(a.findViewById(R.id.sample_button).isEnabled());
        assertFalse(sampling());
        assertFalse(recorder.isRecording());
        assertTrue(backend.examsOf("889999").isEmpty());
    }

    @Test
    public void firstGenerationAlarmIsSavedListedAndShown() throws Exception {
        phoneLogin();
        patient("Eve");
        bind(1).play(ecg(72, 8));
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        start(2);
        waitFor(() -> sampling() && recorder.isRecording());
        // Same scenario as the second-generation alarm test, here on the first-generation screen.
        recorder.play(concat(ecg(72, 70), ecg(150, 30))).speed(8); // 150 bpm after the first minute
        int red = a.getResources().getColor(R.color.red_normal);
        waitFor(60000, () -> ((ColorDrawable) a.findViewById(R.id.ecg_measure_warn_area).getBackground()).getColor() == red);
        User u = DBHelper.getInstance(RuntimeEnvironment.getApplication()).queryUser(userId);
        // The user's cached alarm list is reset on every poll so rows written meanwhile are seen.
        waitFor(() -> { u.resetUserToAbNormals(); return !u.getUserToAbNormals().isEmpty(); });
        AbNormalRhythm row = u.getUserToAbNormals().get(0);
        // MAC1 is the address bind(1) gives the first-generation recorder.
        assertEquals(MAC1, row.getMAbNormalMAC());
        assertTrue(row.getMAbNormalSrc().split(",").length >= 4 * 125 - 1);

        Thread.sleep(1000); // past the double-click time
        a.findViewById(R.id.ecg_measure_warnlist).performClick();
        idle();
        View list = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("warn_list_fragment")).getView();
        waitFor(() -> ((TextView) list.findViewById(R.id.warn_list_count)).getText().toString().contains("1"));
        RecyclerView rows = list.findViewById(R.id.warn_list_recyclerview);
        waitFor(() -> rows.getChildCount() == 1);
        // A refresh must keep exactly one row in the list.
        pull(list);
        assertEquals(1, rows.getChildCount());
        Thread.sleep(1000);
        rows.getChildAt(0).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow piece = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The tapped alarm opens a pop-up whose wave view is an EcgWaveView.
        assertTrue(piece.getContentView().findViewById(R.id.piece_ecg_wave) instanceof EcgWaveView);
    }
}
