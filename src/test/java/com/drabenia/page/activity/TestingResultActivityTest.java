/*
 * Drives TestingResultActivity under Robolectric with ten fixed gains and checks what its one
 * button does. openAndSave opens the screen, clicks once to show the name field, types a name and
 * clicks again. The tests then read the saved rows through DbModel and the latest toast.
 * Constants.name is set before any screen opens because each saved row is expected to carry
 * EqTestRig.NAME.
 */
package com.drabenia.page.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.braneno.kupoo.tool.beans.SoundDataBean;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.model.DbModel;
import com.drabenia.EqTestRig;
import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestingResultActivityTest {
    /**
     * A successful save is expected to write one row per entry, in this order, so both the row
     * count and the per-index gain checks come from this array.
     */
    private static final float[] GAINS = {2, 3, 4, 5, 6, 7, 8, 8, 2, 2};
    private Application app;

    @Before
    public void setUp() throws Exception {
        EqTestRig.reset();
        app = RuntimeEnvironment.getApplication();
        Constants.name = EqTestRig.NAME; // as the EQ hub sets it for the connected headset
    }

    @After
    public void tearDown() throws Exception {
        EqTestRig.reset();
    }

    /**
     * The first click only shows the hidden name field and the second submits the name. The
     * activity is returned whether or not it finished, so callers check the outcome.
     */
    private TestingResultActivity openAndSave(String name) throws Exception {
        TestingResultActivity activity = Robolectric.buildActivity(TestingResultActivity.class,
                TestingResultActivity.initIntent(app, GAINS)).setup().get();
        EditText nameEd = activity.findViewById(R.id.resultNameEd);
        assertEquals(View.GONE, nameEd.getVisibility());
        EqTestRig.click(activity.findViewById(R.id.buttonTv));
        assertEquals(View.VISIBLE, nameEd.getVisibility());
        nameEd.setText(name);
        EqTestRig.click(activity.findViewById(R.id.buttonTv));
        return activity;
    }

    @Test
    public void resultIsSavedUnderItsName() throws Exception {
        TestingResultActivity activity = openAndSave("Bass");
        assertTrue(activity.isFinishing());

        // The count below expects the sound-data table to hold nothing before this save.
        List<SoundDataBean> rows = new DbModel(LoopApplication.getDaoConfig()).getAllSoundData();
        assertEquals(GAINS.length, rows.size());
        for (int i = 0; i < GAINS.length; i++) {
            // The stored type is the typed name with an EQ_ prefix, so "Bass" becomes "EQ_Bass".
            assertEquals("EQ_Bass", rows.get(i).getType());
            assertEquals(EqTestRig.NAME, rows.get(i).getBlename());
            assertEquals(GAINS[i], rows.get(i).getGain(), 0);
        }
    }

    @Test
    public void emptyOrUsedNamesAreRefused() throws Exception {
        // A name of spaces alone counts as empty, is refused with a toast and leaves the screen
        // open.
        TestingResultActivity activity = openAndSave("   ");
        assertEquals(app.getString(R.string.resultName_hit2), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        openAndSave("Bass");
        // A second save under the same name is refused, so the table still holds only the ten rows
        // from the first "Bass".
        activity = openAndSave("Bass");
        assertEquals(app.getString(R.string.hit3), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(GAINS.length, new DbModel(LoopApplication.getDaoConfig()).getAllSoundData().size());
    }
}
