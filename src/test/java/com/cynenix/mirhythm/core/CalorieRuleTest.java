package com.cynenix.mirhythm.core;

import com.cynenix.mirhythm.algthm.RTECG;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** RTECG's calorie rule (plain Java; no native call). */
public class CalorieRuleTest {

    @Test
    public void loadBandsAndRounding() {
        // T = 3*30 + (1400-1000)/40 = 100, K = 0.06, E = 0.5 + 12*0.06; 1.05*60*E/180 = 0.427
        assertEquals(0.4, RTECG.getCalorieForData(60, 140, 30, 10), 1e-9);
        // T = 3*60 + 10 = 190, K = 0.12, E = 4 + 64*0.12; 1.05*60*E/180 = 4.088
        assertEquals(4.1, RTECG.getCalorieForData(60, 140, 60, 5), 1e-9);
        // T = 3*20 + 10 = 70 is at or below 88: nothing burnt
        assertEquals(0.0, RTECG.getCalorieForData(60, 140, 20, 5), 1e-9);
        assertEquals(0.0, RTECG.getCalorieForData(60, 140, 60, 0), 1e-9);
    }

    @Test
    public void loadAboveTwentyCountsAsTwenty() {
        assertEquals(RTECG.getCalorieForData(60, 140, 60, 20), RTECG.getCalorieForData(60, 140, 60, 25), 1e-9);
        // under 30 minutes the time is raised to 30 and time/30 is 0
        assertEquals(0.0, RTECG.getCalorieForData(60, 140, 20, 25), 1e-9);
    }
}
