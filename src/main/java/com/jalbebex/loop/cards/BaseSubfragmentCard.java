/*
 * Action card whose click opens a fragment supplied by the subclass, through the host context
 * acting as a FragmentLauncher.
 */
package com.jalbebex.loop.cards;

import android.app.Fragment;
import android.content.Context;

import com.jalbebex.loop.plugin.Device;

import java.io.Serializable;

public abstract class BaseSubfragmentCard extends BaseActionCard {
	public BaseSubfragmentCard(Context context, Device<?> device,
			int titleResId, int descResId) {
		super(context, device, titleResId, descResId);
	}

	public BaseSubfragmentCard(Context context, Device<?> device, String title,
			String desc) {
		super(context, device, title, desc);
	}
	
	public static interface FragmentLauncher extends Serializable {
		public void launchFragment(Fragment f);
		public void popFragment();
	}
	
	@Override
	protected void onClicked(Device<?> device) {
		// The card view's context must implement FragmentLauncher, or this cast throws a
		// ClassCastException.
		FragmentLauncher nav = (FragmentLauncher) mCardView.getContext();
		nav.launchFragment(getFragment(nav));
	}

	protected abstract Fragment getFragment(FragmentLauncher nav);
}
