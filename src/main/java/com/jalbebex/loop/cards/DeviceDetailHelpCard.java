/*
 * Builds an info card whose frame, when tapped, opens the help page for the bound device's product
 * name through WebViewActivity, or shows a short toast asking to enable the internet connection
 * when no network is available.
 */
package com.jalbebex.loop.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.WebViewActivity;

public class DeviceDetailHelpCard extends BaseDeviceDetailCard {
	private static final String TAG = "LoopUI." + DeviceDetailHelpCard.class.getSimpleName();
	protected View mCardView;
	protected DeviceDetailHelpCard(Context context) {
		super(context);
		setType(CardType.INFO);
	}
	
	public static DeviceDetailHelpCard getInstance(Context context, int id){
		DeviceDetailHelpCard card = new DeviceDetailHelpCard(context);
		card.setId(id);
		return card;
	}
	@Override
	public View getCardContentsView(LayoutInflater inflater) {
		mCardView = getViewForLayout(inflater, R.layout.card_view_generic_action_without_illustration);
		mCardView.findViewById(R.id.frame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The product name is read at tap time, so it follows whatever device is bound to
				// the card when the user taps.
				String product = getDevice().productName;
				if (WebViewActivity.isNetworkAvailable(mContext)) {
					WebViewActivity.startHelpActivity(mCardView.getContext(), product);
				} else {
					Toast.makeText(mContext,
							R.string.enable_internet_connection, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		return mCardView;
	}
	
}
