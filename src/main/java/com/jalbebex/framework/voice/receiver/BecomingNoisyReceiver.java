/*
 * Stops Alexa audio when the system reports that output is about to become noisy, or that the
 * music stream has moved to device 2, but only while the manager is in the speaking state.
 * onReceive filters by API level, then manager state, then intent action, and passes matches to
 * doCleanup. doCleanup reports a stop for a restricted remote item, shows a notice, releases
 * player resources, resets the manager to the initial state and stops the listening activity.
 */
package com.jalbebex.framework.voice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.audioplayer.AlexaAudioPlayer;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.Utils;

public class BecomingNoisyReceiver extends BroadcastReceiver {
    private final String LOG_TAG = getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlexaAudioPlayer alexaAudioPlayer = HubbleAlexaManager.getInstance().getAlexaAudioPlayer();
            Constants.ALEXA_STATES alexaStateCurrent = HubbleAlexaManager.getInstance().getHubbleMgrState();
            // The initial state counts as a ringing alert; in that state every broadcast is
            // ignored.
            boolean lastAlertRinging = alexaStateCurrent == Constants.ALEXA_STATES.STATE_INIT;
            if(!lastAlertRinging) {
                if(alexaStateCurrent == Constants.ALEXA_STATES.STATE_SPEAKING) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        doCleanup(alexaAudioPlayer, context);
                    } else if ("android.media.STREAM_DEVICES_CHANGED_ACTION".equals(intent.getAction())) {
                        // Each extra falls back to -1 when absent, so a missing device value never
                        // matches 2.
                        int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                        int streamDevice = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_DEVICES", -1);
                        int streamDevicePrev = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_DEVICES", -1);
                        // device 2: output moved to the built-in speaker
                        if (!lastAlertRinging && streamDevice == 2 && alexaStateCurrent == Constants.ALEXA_STATES.STATE_SPEAKING && streamType == AudioManager.STREAM_MUSIC) {
                            doCleanup(alexaAudioPlayer, context);
                        }
                    }
                }
            }
        }
    }

    private void doCleanup(AlexaAudioPlayer alexaAudioPlayer, Context context) {
        // A playback-stopped message, carrying the current offset, is sent only for a remote item
        // marked restricted.
        if (alexaAudioPlayer.isRemoteType() && alexaAudioPlayer.getCurrentAudioPlayerItem().isRestricted()) {
            HubbleAlexaManager.getInstance().sendPlaybackStoppedMessage(alexaAudioPlayer.getCurrentAudioPlayerItem(), alexaAudioPlayer.getAudioPlayerItemOffset());
        }
        Toast.makeText(context, R.string.music_restriction, Toast.LENGTH_LONG).show();
        HubbleAlexaManager.getInstance().releaseAudioPlayerResources();
        // Once the state is back at initial, later broadcasts are ignored until the manager leaves
        // that state.
        HubbleAlexaManager.getInstance().setStateSynchronous(Constants.ALEXA_STATES.STATE_INIT);
        Utils.stopActivityForListeningState(context);
    }

}
