/*
 * Clickable card with a title, a description and an optional action label, whose click and enabled
 * state are left to subclasses. The constructors store title and description before any view
 * exists; getCardContentsView later inflates the layout, fills the text views and runs
 * updateContentView, which greys the views out when isEnabled is false. Title and description set
 * after inflation are pushed straight into the views.
 */
package com.jalbebex.loop.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;

public abstract class BaseActionCard extends BaseDeviceDetailCard {

	protected View mCardView;
	private TextView mTextTitle;
	private TextView mTextDesc;
	/**
	 * Hides the field of the same name in BaseCard; the constructor assigns it the same context
	 * once the superclass setup is done.
	 */
	protected Context mContext;

	private String mActionStr;

	public BaseActionCard(Context context, Device<?> device, String title,
			String desc) {
		super(context);
		setDevice(device);
		setType(CardType.INFO);
		setTitle(title);
		setDesc(desc);
		mContext = context;
	}

	public BaseActionCard(Context context, Device<?> device, int titleResId,
			int descResId) {
		this(context, device, context.getString(titleResId), context
				.getString(descResId));
	}

	/**
	 * While the view is not inflated only the stored title changes; after inflation the text view
	 * is refreshed too.
	 */
	public void setTitle(String title) {
		super.setTitle(title);
		if (mCardView != null) {
			mTextTitle.setText(getTitle());
		}
	}

	public void setDesc(String desc) {
		super.setDesc(desc);
		if (mCardView != null) {
			mTextDesc.setText(getDesc());
		}
	}

	@Override
	public View getCardContentsView(LayoutInflater inflater) {
		// A card whose title equals the help title string gets the help layout; any other title
		// gets the plain action layout.
		if (getTitle().equals(
				mContext.getResources().getString(
						R.string.card_device_detail_help_title))) {
			mCardView = getViewForLayout(inflater,
					R.layout.card_base_help_action);
		} else {
			mCardView = getViewForLayout(inflater, R.layout.card_base_action);
		}
		mTextTitle = (TextView) mCardView.findViewById(android.R.id.title);
		mTextTitle.setText(getTitle());
		mTextDesc = (TextView) mCardView.findViewById(android.R.id.text1);
		mTextDesc.setText(getDesc());
		// The action label stays hidden unless mActionStr has a value.
		if (mActionStr != null) {
			TextView actionBtn = ((TextView) mCardView
					.findViewById(R.id.card_action));
			actionBtn.setText(mActionStr);
			actionBtn.setVisibility(View.VISIBLE);
		}
		mCardView.setClickable(true);
		mCardView.setOnClickListener(mClicked);

		// Runs only after mCardView is assigned, because updateContentView dereferences it and
		// must not be called before inflation.
		updateContentView(getDevice());
		return mCardView;
	}

	/**
	 * Enables or disables the root view, title and description together, based on the subclass's
	 * isEnabled result.
	 */
	@Override
	public void updateContentView(Device<?> device) {
		super.updateContentView(device);
		boolean enabled = isEnabled(device);
		mCardView.setEnabled(enabled);
		mCardView.findViewById(android.R.id.title).setEnabled(enabled);
		mCardView.findViewById(android.R.id.text1).setEnabled(enabled);
	}

	private View.OnClickListener mClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseActionCard.this.onClicked(getDevice());
		}
	};

	/**
	 * Called when this card is clicked.
	 */
	protected abstract void onClicked(Device<?> device);

	/**
	 * Determines whether the card is enabled
	 */
	protected abstract boolean isEnabled(Device<?> device);
}
