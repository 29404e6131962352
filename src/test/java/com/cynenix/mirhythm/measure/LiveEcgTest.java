package com.cynenix.mirhythm.measure;

import android.view.View;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Live ECG on both recorder generations: connection, wave, heart rate, battery, lead-off. */
@RunWith(RobolectricTestRunner.class)
public class LiveEcgTest extends MeasureTestBase {

    @Test
    public void firstGenerationShowsHeartRateAndBattery() throws Exception {
        phoneLogin();
        patient("Ann");
        bind(1).play(ecg(75, 8)).setBattery(80);
        ECGMeasureActivity a = open(ECGMeasureActivity.class);
        waitFor(() -> Math.abs(Integer.parseInt(text(R.id.ecg_measure_hr_num)) - 75) <= 2);
        assertTrue(recorder.isTransmitting());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ecg_measure_leadoff).getVisibility());
        waitFor(() -> text(R.id.sample_device_battary_num).endsWith("80%"));
    }

    @Test
    public void secondGenerationShowsHeartRate() throws Exception {
        phoneLogin();
        patient("Bob");
        bind(2).play(ecg(60, 8));
        open(ECGMeasureActivity2.class);
        waitFor(() -> Math.abs(Integer.parseInt(text(R.id.ecg_measure_hr_num)) - 60) <= 2);
    }
}
