package com.jalbebex.loop.cards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.loop.plugin.Device;

/**
 * A MapAdapter for cards that keep the last-seen label apart from the map: the label is given once
 * at construction and used by every initView.
 */
public class MapAdapterWithSplitPing extends MapAdapter {

	private final TextView mLastSeenView;

	public MapAdapterWithSplitPing(Context context, TextView lastSeenView) {
		super(context);
		mLastSeenView = lastSeenView;
	}

	public void initView(View container, Device device, int maxCards, int ninetyPercent) {
		initView(container, mLastSeenView, device, maxCards, ninetyPercent);
	}
}
