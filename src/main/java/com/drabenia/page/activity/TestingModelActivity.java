/*
 * Runs a per-band hearing test on the linked earbuds and turns the answers into gain values. When
 * the headset reports its equaliser data, those gains are kept and the fixed Constants.localGains
 * are sent in their place; onDestroy sends the kept gains back. Each play locks the controls and
 * animates the status image until the playback-finished event unlocks them. The listener's
 * loudness answer is compared with TestModel's random value, nextDb decides whether the band is
 * settled, and after the last band the gains open TestingResultActivity. System volume is raised
 * while the screen is shown, restored on pause, and the volume keys are consumed.
 */
package com.drabenia.page.activity;

import com.jalbebex.loop.R;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.airoha.android.lib.peq.AirohaPeqMgr;
import com.airoha.android.lib.peq.PeqUiDataStru;
import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.AudioUtil;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.model.TestModel;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_testing_model)
public class TestingModelActivity extends BaseActivity{

    @ViewInject(R.id.remindTv)
    protected                     TextView       remindTv;
    @ViewInject(R.id.testingContentGroup)
    protected                     Group          testingContentGroup;
    @ViewInject(R.id.startTv)
    protected                     TextView       startTv;
    @ViewInject(R.id.testProgressPb)
    protected                     ProgressBar    testProgressPb;
    @ViewInject(R.id.testingStatusIv)
    protected                     ImageView      testingStatusIv;
    @ViewInject(R.id.frequencyTv)
    protected                     TextView       frequencyTv;
    @ViewInject(R.id.volumeTv)
    protected                     TextView       volumeTv;
    @ViewInject(R.id.soundLevelLowLL)
    protected                     LinearLayout   soundLevelLowLL;
    @ViewInject(R.id.soundLevelMediumLL)
    protected                     LinearLayout   soundLevelMediumLL;
    @ViewInject(R.id.soundLevelHighLL)
    protected                     LinearLayout   soundLevelHighLL;
    @ViewInject(R.id.soundLevelMuteLL)
    protected                     LinearLayout   soundLevelMuteLL;

    private              boolean        isStartTesting                        = false;
    private              TestModel      testModel;
    /**
     * Headset gains from before the test; stays null until the PEQ status event arrives, and while
     * null nothing is sent back on destroy.
     */
    private              float[]        originalGains;
    private              Timer          timer;
    /**
     * Index into scanImageResId of the frame last shown; wraps back to 0 after the fourth frame.
     */
    private              int            scanImageCount  = 0;
    private              int[]          scanImageResId  = {R.mipmap.scan1, R.mipmap.scan2, R.mipmap.scan3, R.mipmap.scan4};
    /**
     * Holds the delayed volume change so onPause can cancel it.
     */
    private final        Handler        volumeHandler   = new Handler();

    @Override
    protected void initView() {
        super.initView();
        setTitleText(R.string.Personal_testing);
    }

    @Override
    protected void initData() {
        super.initData();
        testModel = new TestModel(this);
        testModel.initFreBandLevelDb();

        AirohaLinkUtil.getAirohaPeqMgr().loadPeqUiData(1, AirohaPeqMgr.TargetDeviceEnum.DUAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioUtil.getInstance(this).requestAudioFocus();
        // Volume goes to maximum 500 ms after audio focus is requested; a pause before then
        // cancels it.
        volumeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                testModel.setMaxSystemVolume();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before restoring, so the pending max-volume runnable cannot run after the
        // original volume is back.
        volumeHandler.removeCallbacksAndMessages(null);
        testModel.setOriginalSystemVolume();
        AudioUtil.getInstance(this).abandonAudioFocus();
    }

    @Event(R.id.startTv)
    private void onStartClick(View view) {
        // The first press switches the screen into testing mode, resets the dB counter and plays;
        // later presses replay the tone without drawing a new random value.
        if (!isStartTesting) {
            startTesting();
            testModel.initDbCount();
            playVoice(false);
        } else {
            playVoice(true);
        }
    }

    @Event({R.id.soundLevelLowLL, R.id.soundLevelMediumLL, R.id.soundLevelHighLL, R.id.soundLevelMuteLL})
    private void onClick(View view) {
        boolean isTestEffectiveSoundLevel = false;
        switch (view.getId()){
            case R.id.soundLevelLowLL://小
                // Each button stands for one of the values getRandom can be compared with, 1 low,
                // 2 medium, 3 high: tapping Medium when getRandom() is 2 passes true to nextDb,
                // any other pair passes false, and Mute always passes false.
                isTestEffectiveSoundLevel = testModel.nextDb(testModel.getRandom() == 1);
                break;
            case R.id.soundLevelMediumLL://中
                isTestEffectiveSoundLevel = testModel.nextDb(testModel.getRandom() == 2);
                break;
            case R.id.soundLevelHighLL://大
                isTestEffectiveSoundLevel = testModel.nextDb(testModel.getRandom() == 3);
                break;
            case R.id.soundLevelMuteLL://静音
                isTestEffectiveSoundLevel = testModel.nextDb(false);
                break;
        }
        toPlayNextModel(isTestEffectiveSoundLevel);
    }

    private void startTesting() {
        isStartTesting = true;
        startTv.setText(R.string.Play);
        remindTv.setVisibility(View.GONE);
        testingContentGroup.setVisibility(View.VISIBLE);
    }

    private void playVoice(boolean isStop) {
        // With isStop false the frequency and level labels are refreshed from the model's counters
        // and a new random value is drawn before playing; with true the previous random value is
        // reused.
        if (!isStop) {
            // freqString is indexed by the band counter and dbAll by the level counter, so both
            // counters must stay within those arrays.
            frequencyTv.setText(getString(R.string.Frequency_range) + ":" + Constants.freqString[testModel.getFreqCount()]);
            volumeTv.setText(getString(R.string.Volume_level) + ":" + Constants.dbAll[testModel.getDbCount()] + "db");
            testModel.putRandom(); // 随机生成下一个音量参数
        }
        // Controls stay disabled until ON_AUDIO_PLAY_FINISH reports the end of playback.
        setPlayOrStopUI(false);
        try {
            testModel.playAudio(false, false); // 设置是否需要播放静音音频(此处为false,表示不需播放静音)
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void toPlayNextModel(boolean isTestEffectiveSoundLevel) {
        // true means the current band is settled, so move on or finish; false keeps the band and
        // plays again with a new random value.
        if (isTestEffectiveSoundLevel) {
            if (testModel.hasToNextFreq(false, false)) { // 设置是否需要播放静音音频(此处为false,表示不需播放静音)
                testModel.initDbCount();
                playVoice(false);
            }else {
                // hasToNextFreq false means the last band is done: the collected gains go to the
                // result screen, and closing this one sends the original gains back in onDestroy.
                startActivity(TestingResultActivity.initIntent(getActivityForNotNull(), testModel.getGains()));
                finish();
            }
            // Updated only once a band is settled, after hasToNextFreq may have advanced the band
            // counter.
            testProgressPb.setProgress(testModel.getFreqCount());
        }else {
            playVoice(false);
        }
    }

    private void setPlayOrStopUI(boolean isStop) {

        // isStop true enables the controls at full opacity; false disables them at 0.6 and starts
        // the scan animation.
        startTv.setEnabled(isStop);
        startTv.setAlpha(isStop ? 1.0f : 0.6f);

        soundLevelLowLL.setEnabled(isStop);
        soundLevelLowLL.setAlpha(isStop ? 1.0f : 0.6f);

        soundLevelMediumLL.setEnabled(isStop);
        soundLevelMediumLL.setAlpha(isStop ? 1.0f : 0.6f);

        soundLevelHighLL.setEnabled(isStop);
        soundLevelHighLL.setAlpha(isStop ? 1.0f : 0.6f);

        soundLevelMuteLL.setEnabled(isStop);
        soundLevelMuteLL.setAlpha(isStop ? 1.0f : 0.6f);

        if (isStop) timer.cancel(); else initScanImage();
    }

    private void initScanImage() {
        // A playback that starts before the last one reported its end replaces its timer.
        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                scanImageCount++;
                // The count cycles 1, 2, 3, 0, 1 …; on the first playback the count starts at 0,
                // so the first tick shows scan2.
                if (scanImageCount >= scanImageResId.length) scanImageCount = 0;
                // TimerTask runs on a background thread, so the image change is posted to the UI
                // thread, with the frame taken now: the count may pass the last frame before it runs.
                final int frame = scanImageCount;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        testingStatusIv.setImageResource(scanImageResId[frame]);
                    }
                });
            }
        };
        // First tick at once, then every 300 ms, so a full cycle of four frames takes 1.2 s.
        timer.schedule(timerTask, 0, 300);
    }


    @Subscriber(mode = ThreadMode.MAIN, tag = "ON_AUDIO_PLAY_FINISH")
    private void onAudioPlayFinish(String msg){
        // Delivered on the main thread, so the views can be changed directly.
        setPlayOrStopUI(true);
    }

    @Subscriber(tag = "ON_AIROHA_PEQ_STATUS_UI_LISTENER")
    private void onAirohaPeqStatusUIListener(PeqUiDataStru peqUiDataStru){
        // Keeps the headset's own gains for onDestroy, then applies the fixed test gains at the
        // fixed frequencies and bandwidths.
        originalGains = testModel.getHeadsetParams(peqUiDataStru);
        testModel.sendCmdToHeadset(Constants.freqs, Constants.bws, Constants.localGains);
    }

    @Subscriber(tag = "ON_AIROHA_CONNECT_STATE_CHANGE")
    private void onAirohaConnectStateChange(String onAirohaConnectStateChange) {
        switch (onAirohaConnectStateChange) {
            case "ON_AIROHA_DISCONNECTED":
                // Losing the link ends the test; onDestroy then still sends the original gains if
                // they were received.
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the animation timer in case playback was still running when the screen closed.
        if (timer != null) timer.cancel();
        if (originalGains != null) {
            testModel.sendCmdToHeadset(Constants.freqs, Constants.bws, originalGains);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed on press and on release, so the level set by
        // setMaxSystemVolume cannot be changed during the test.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


}
