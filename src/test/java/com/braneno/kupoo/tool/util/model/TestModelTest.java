package com.braneno.kupoo.tool.util.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.braneno.kupoo.tool.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestModelTest {

    /**
     * Each band starts at the middle level (50 dB); a right answer steps down, a wrong one up, and
     * the band is done on its third answer, with the level it ended on, over 10, as its gain.
     * After the tenth band the test ends.
     */
    @Test
    public void staircaseOverTheLevelsGivesEachBandItsGainAndEndsAfterTheLastBand() {
        TestModel model = new TestModel(RuntimeEnvironment.getApplication());
        boolean[][] answers = {
                {true, true, true},    // 50 -> 30 -> 20 -> 20
                {true, true, false},   // 50 -> 30 -> 20 -> 30
                {true, false, true},   // 50 -> 30 -> 40 -> 40
                {true, false, false},  // 50 -> 30 -> 40 -> 50
                {false, true, true},   // 50 -> 70 -> 60 -> 60
                {false, true, false},  // 50 -> 70 -> 60 -> 70
                {false, false, true},  // 50 -> 70 -> 80 -> 80
                {false, false, false}, // 50 -> 70 -> 80 -> 80
                {true, true, true}, {true, true, true}};
        for (int band = 0; band < answers.length; band++) {
            model.initDbCount();
            assertEquals(3, model.getDbCount());
            for (int i = 0; i < answers[band].length; i++) {
                boolean last = i == answers[band].length - 1;
                assertEquals("band " + band + " answer " + i, last, model.nextDb(answers[band][i]));
            }
            assertEquals(band < answers.length - 1, model.hasToNextFreq(false, false));
        }
        assertEquals(Constants.freqs.length, model.getFreqCount());
        assertArrayEquals(new float[]{2, 3, 4, 5, 6, 7, 8, 8, 2, 2}, model.getGains(), 0f);
    }
}
