/*
 * Robolectric tests of the saved-EQ list. setUp pairs and links the test headset and sets
 * Constants.name, which decides which headset a DbModel save belongs to. Each test stores EQs in
 * the app's database, opens CustomiseEqActivity and checks the rows and what a row click sends to
 * the headset.
 */
package com.drabenia.page.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.model.DbModel;
import com.drabenia.EqTestRig;
import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomiseEqActivityTest {
    private static final float[] BASS = {8, 7, 6, 5, 4, 3, 2, 2, 2, 2};

    @Before
    public void setUp() throws Exception {
        EqTestRig.reset();
        EqTestRig.connectHeadset();
        AirohaLinkUtil.getAirohaLink().connect(EqTestRig.ADDRESS);
        Constants.name = EqTestRig.NAME; // as the EQ hub sets it for the connected headset
    }

    @After
    public void tearDown() throws Exception {
        EqTestRig.reset();
    }

    @Test
    public void savedEqIsListedAndSentToTheHeadset() throws Exception {
        // The EQ is saved before the activity is built, so it is already in the database when the
        // screen reads its list.
        new DbModel(LoopApplication.getDaoConfig()).save("EQ_Bass", BASS, BASS);
        CustomiseEqActivity activity = Robolectric.buildActivity(CustomiseEqActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_base);
        // A 100 ms idle lets the RecyclerView lay out row 0 before its holder is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, rv.getAdapter().getItemCount());
        TextView row = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_type_name);
        assertEquals("EQ_Bass", row.getText().toString());

        // Clicking the row sends its gains, and headsetGains reads back exactly BASS.
        EqTestRig.click(rv.findViewHolderForAdapterPosition(0).itemView);
        assertArrayEquals(BASS, EqTestRig.headsetGains(), 0f);
    }

    /**
     * Another headset's EQ is stored first and this headset's EQ second, under its name in upper
     * case. The single row shows that matching ignores case and that the first record does not
     * stop the lookup.
     */
    @Test
    public void savedEqsOfAnotherHeadsetStoredFirstDoNotHideThisHeadsets() throws Exception {
        DbModel db = new DbModel(LoopApplication.getDaoConfig());
        Constants.name = "Other Earbuds";
        db.save("EQ_Morning walk", BASS, BASS);
        Constants.name = EqTestRig.NAME.toUpperCase(); // names match ignoring case
        db.save("EQ_Bass", BASS, BASS);
        // The exact name is put back, as the screen reads it while opening.
        Constants.name = EqTestRig.NAME;

        CustomiseEqActivity activity = Robolectric.buildActivity(CustomiseEqActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_base);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, rv.getAdapter().getItemCount());
        TextView row = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_type_name);
        assertEquals("EQ_Bass", row.getText().toString());
    }
}
