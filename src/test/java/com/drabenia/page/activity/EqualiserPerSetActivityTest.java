/*
 * Robolectric tests of the EQ hub. open starts EqualiserPerSetActivity with a new-task intent, and
 * the tests check which screens the Artist and Customised buttons start with and without a
 * connected headset. They also check that destroying the hub drops the headset link. setUp grants
 * storage and audio-recording permissions before any activity opens.
 */
package com.drabenia.page.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.drabenia.EqTestRig;
import com.jalbebex.loop.LooperTestSupport;
import com.jalbebex.loop.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EqualiserPerSetActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        EqTestRig.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        EqTestRig.reset();
    }

    /** As the device page starts it for the connected headset. */
    private ActivityController<EqualiserPerSetActivity> open() {
        Intent intent = new Intent(app, EqualiserPerSetActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(EqualiserPerSetActivity.class, intent).setup();
    }

    @Test
    public void connectedHeadsetOpensArtistAndCustomisedScreens() throws Exception {
        // The headset is paired but its link is not connected here, unlike the other EQ tests. The
        // hub connects it itself and shows the peq_connected toast, which the await waits for.
        EqTestRig.connectHeadset();
        ActivityController<EqualiserPerSetActivity> controller = open();
        final String connected = app.getString(R.string.peq_connected);
        LooperTestSupport.await(() -> connected.equals(ShadowToast.getTextOfLatestToast()));

        EqualiserPerSetActivity activity = controller.get();
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // start from its own click.
        EqTestRig.click(activity.findViewById(R.id.tvArtist));
        assertEquals(ArtistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        EqTestRig.click(activity.findViewById(R.id.tvCustomised));
        assertEquals(CustomisedPreSetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Leaving the hub ends the headset link.
        controller.pause().stop().destroy();
        // The hub is taken through pause, stop and destroy, and the link must then report no
        // connection.
        assertEquals(false, com.braneno.kupoo.tool.util.AirohaLinkUtil.getAirohaLink().isConnected());
    }

    @Test
    public void withoutEarbudsTheHubOnlyAsksToConnectThem() throws Exception {
        // Bluetooth is on but nothing is bonded, so the hub's connect attempt finds no headset.
        EqTestRig.bluetoothOn();
        ActivityController<EqualiserPerSetActivity> controller = open();
        // the connect attempt runs on its own thread and times out
        Thread.sleep(200);
        LooperTestSupport.await(() -> true);

        EqualiserPerSetActivity activity = controller.get();
        // Without a headset, Artist only shows the Check_connected_earplug toast, and assertNull
        // shows that no activity was started.
        EqTestRig.click(activity.findViewById(R.id.tvArtist));
        assertEquals(app.getString(R.string.Check_connected_earplug), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
