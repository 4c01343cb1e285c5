package com.jalbebex.loop.cards;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;

import com.jalbebex.loop.NativeEqualizerActivity;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.Log;

/**
 * Card that opens the system equaliser panel through NativeEqualizerActivity, naming the package
 * that offers the panel.
 */
public class NativeEqSettingCard extends BaseActionCard {
	private static final String TAG = "LoopUI." + NativeEqSettingCard.class.getSimpleName();

	public NativeEqSettingCard(Context context, Device<?> device) {
		super(context, device, R.string.card_native_eq_title, R.string.card_native_eq_desc);
	}

	@Override
	protected void onClicked(Device<?> device) {
		Intent intent = new Intent(mContext, NativeEqualizerActivity.class);
		intent.putExtra("package_name", getEqualizerPackage());
		// Cards are built with the application context, so the activity needs its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	protected boolean isEnabled(Device<?> device) {
		return true;
	}

	/**
	 * The package of the first activity showing the audio effect panel, or null when none exists.
	 */
	private String getEqualizerPackage() {
		ResolveInfo info = mContext.getPackageManager().resolveActivity(
				new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), 0);
		if (info == null || info.activityInfo == null) {
			Log.d(TAG, "No equalizer panel found");
			return null;
		}
		return info.activityInfo.packageName;
	}
}
