package com.cynenix.mirhythm.measure;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live ECG on the second generation: connection, stream, heart rate (the first generation: LiveScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class LiveEcgTest extends MeasureTestBase {

    @Test
    public void secondGenerationShowsHeartRate() throws Exception {
        phoneLogin();
        patient("Bob");
        bind(2).play(ecg(60, 8));
        open(ECGMeasureActivity2.class);
        waitFor(() -> Math.abs(Integer.parseInt(text(R.id.ecg_measure_hr_num)) - 60) <= 2);
    }
}
