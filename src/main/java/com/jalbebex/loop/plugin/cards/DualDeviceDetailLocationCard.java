/*
 * Builds a detail card with one map and a last-seen label. getCardContentsView picks the device
 * the map follows, hides the second map, and fills both views; updateContentView later refreshes
 * them for a new device. Both skip the work under the listed time zone names, and the card then
 * has no content.
 */
package com.jalbebex.loop.plugin.cards;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.loop.cards.BaseCard;
import com.jalbebex.loop.cards.DeviceDetailLocationCard;
import com.jalbebex.loop.cards.MapAdapterWithSplitPing;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.LeftRightPair;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DualDeviceDetailLocationCard extends DeviceDetailLocationCard {
	public static final String TAG = "LoopUI." + DualDeviceDetailLocationCard.class.getSimpleName();
	public TextView titleLastSeen;
	/**
	 * Only read when the adapter is created in getCardContentsView, so setPingEnabled must be
	 * called before then to reach the map.
	 */
	private boolean mPingEnabled = false;
	private MapAdapterWithSplitPing mAdapter1;

    private View mMapContainer1;
    /**
     * Null until a logical-parent device is seen; when it holds exactly two entries, the first one
     * drives the map.
     */
    private List<Device<?>> mChildren = null;

	public DualDeviceDetailLocationCard(Context context, int position,
			Device<?> device) {
		super(context);
		setType(BaseCard.CardType.INFO);
		setId(position);
		setDevice(device);
	}

	@Override
	public View getCardContentsView(LayoutInflater inflater) {
		String timeZone = TimeZone.getDefault().getDisplayName();
        // The location card is not shown in the China Standard Time zone
        if (timeZone.equalsIgnoreCase("China Standard Time")||
                timeZone.equalsIgnoreCase("\u4e2d\u56fd\u6807\u51c6\u65f6\u95f4"))
        { return null; }

		mCardView = getViewForLayout(inflater,
				R.layout.drake_card_device_detail_location);
		TextView titleLocation = (TextView) mCardView
				.findViewById(R.id.titleLocation);
		titleLastSeen = (TextView) mCardView
				.findViewById(R.id.lastSeenTime);
		mMapContainer1 = mCardView.findViewById(R.id.map1);
		
		// The adapter is handed titleLastSeen, so the label lookup above has to come first.
		mAdapter1 = new MapAdapterWithSplitPing(getContext(), titleLastSeen);
		mAdapter1.setPingEnabled(mPingEnabled);
		Device<?> mDevice2 = null;

		if(getDevice().isLogicalParent() || getDevice().hasLogicalParent()){
			mChildren = fetchChildren(getDevice());
			// With exactly two children the map follows one child; any other count, including the
			// empty list fetchChildren returns here, falls back to the card's own device.
			if(mChildren != null && mChildren.size() == 2){
				mDevice2 = mChildren.get(0);
				Device<?> mDevice3 = mChildren.get(1);
				
				// When both children carry sidedness, LeftRightPair reorders them so mDevice2 is
				// the left device shown on the map.
				if((mDevice2.productBundle instanceof LeftRightPair.Sidedness) && (mDevice3.productBundle instanceof LeftRightPair.Sidedness)){
					LeftRightPair pair = new LeftRightPair((Device) mDevice2, (Device) mDevice3);
					mDevice2 = pair.getLeftDevice();
					mDevice3 = pair.getRightDevice();
				}
				
				Log.d(TAG, "children " + 0 + mDevice2);
				mAdapter1.initView(mMapContainer1, mDevice2, 1, R.dimen.map_width);

			}
			else{
				mAdapter1.initView(mMapContainer1, getDevice(), 1, R.dimen.map_width);
			}
		}
		else{
			mAdapter1.initView(mMapContainer1, getDevice(), 1, R.dimen.map_width);
		}

		// Hide the second map and its spacer
		mCardView.findViewById(R.id.map2space).setVisibility(View.GONE);
		mCardView.findViewById(R.id.map2).setVisibility(View.GONE);
		updateMaps(getDevice());
		updateLastKnownLocationTime();
		showDialogIfNeeded();
		return mCardView;
	}


	@Override
	public void updateContentView(Device<?> device) {
		// Stored first because updateMaps and updateLastKnownLocationTime read the device through
		// getDevice().
		setDevice(device);
		if (device.isLogicalParent() || device.hasLogicalParent()) {
			mChildren = fetchChildren(device);
		}
		String timeZone = TimeZone.getDefault().getDisplayName();
        // Under these zones getCardContentsView returned before building any views, so mAdapter1
        // and titleLastSeen are null and must not be touched.
        if (timeZone.equalsIgnoreCase("China Standard Time") || timeZone.equalsIgnoreCase("\u4e2d\u56fd\u6807\u51c6\u65f6\u95f4")) {
        } else {
        	updateMaps(device);
        	updateLastKnownLocationTime();
        }
		
	}


	@Override
	public void setPingEnabled(boolean enabled) {
		mPingEnabled = enabled;
		
	}


	/**
	 * Returns a new empty list, so the two-child branches only run in a subclass that overrides
	 * this.
	 */
	protected List<Device<?>> fetchChildren(Device device){
		List<Device<?>> children = new ArrayList<Device<?>>();
		return children;
	}


	/**
	 * Updates the map with the first child if there are two, otherwise with the device itself.
	 */
	private void updateMaps(Device<?> device) {
		// Children are fetched for getDevice() rather than the argument; both callers pass the
		// current device, so they match.
		if(device.isLogicalParent() || device.hasLogicalParent())
			mChildren = fetchChildren(getDevice());
		if(mChildren != null && mChildren.size() == 2){
			Device<?> mDevice2 = mChildren.get(0);
			mAdapter1.updateView(mMapContainer1, mDevice2, R.dimen.map_width);
		}
		else{
			mAdapter1.updateView(mMapContainer1, device, R.dimen.map_width);
		}
	}

	private void updateLastKnownLocationTime() {
		Device<?> device = getDevice();
		DeviceLocation loc = null;

		Date lastSeenTime = null;

		// A connected device counts as seen right now, so the label reads just now.
		if (device.connectionState == ConnectionState.CONNECTED) {
			lastSeenTime = new Date();
		} else if (device != null && device.slowBundle != null
				&& device.slowBundle.lastSeenLocation != null) {
			loc = device.slowBundle.lastSeenLocation;
			lastSeenTime = device.lastSeenDate;
		}

		// With no connection and no stored last-seen location, nothing is written and the label
		// keeps its earlier text.
		if (lastSeenTime != null) {
			long now = System.currentTimeMillis();
			long ago = lastSeenTime.getTime();
			// Under one second shows the just-now string; a device last seen 90000 ms earlier
			// falls through to the relative span.
			if (now - ago < 1000) {
				Resources res = mContext.getResources();
				String toDisplay = res
						.getString(R.string.card_device_detail_location_just_now);
				titleLastSeen.setText(toDisplay);
			} else {
				CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
						ago, now, 0, DateUtils.FORMAT_ABBREV_ALL);
				titleLastSeen.setText(relativeTime);
			}
		}
	}
}
