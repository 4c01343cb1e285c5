package com.jalbebex.framework.voice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TmpVoiceShotsTest {
    private void shot(Activity a, String name) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/voice-shots/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        VoiceTestSupport.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Class<?>[] screens = {AlexaStartInitialActivity.class, AlexaStartFinalActivity.class, AlexaStartFinalActivity2.class,
                AlexaSelectLanguageActivity.class, AlexaSetLocationActivity.class, ShowPermissionsActivity.class, AlexaStartSuccessActivity.class,
                AlexaErrorActivity.class, HeadsetBrandAlertActivity.class, WiredHeadsetInfoActivity.class, HeadsetInfoActivity.class,
                VoiceProjectionActivity.class, AppFeedbackActivity.class};
        for (Class<?> c : screens) {
            try {
                Activity a = (Activity) Robolectric.buildActivity((Class) c, new Intent().putExtra("error", "Alexa is not available right now.")).setup().get();
                shot(a, c.getSimpleName());
            } catch (Throwable t) {
                System.out.println("SHOT FAIL " + c.getSimpleName() + ": " + t);
            }
        }
        for (String state : new String[]{"listening", "activelistening", "thinking", "responding", "systemerror"}) {
            try {
                Activity a = Robolectric.buildActivity(HubbleVoiceMainActivity.class,
                        new Intent().putExtra("alexa_state", state)).setup().get();
                shot(a, "HubbleVoiceMainActivity-" + state);
            } catch (Throwable t) {
                System.out.println("SHOT FAIL main " + state + ": " + t);
            }
        }
    }
}
