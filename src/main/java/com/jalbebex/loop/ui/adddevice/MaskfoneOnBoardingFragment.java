/*
 * Shows a three-slide onboarding pager with a circle indicator, and a skip button that pushes
 * MaskfonePairingFragment onto the back stack. Each slide is built from the same index in three
 * parallel arrays of resource ids. Titles are set on the host's action bar, which requires the
 * host to be AddDeviceActivity.
 */
package com.jalbebex.loop.ui.adddevice;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalbebex.loop.cards.ui.CirclePageIndicator;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.setup.BaseAddDeviceFragment;

public class MaskfoneOnBoardingFragment extends BaseAddDeviceFragment {
	static String productIdDeatial;

	/**
	 * Saves the id in a static field shared by all instances, then creates the fragment with no
	 * arguments.
	 */
	public static BaseAddDeviceFragment newInstance(String productId) {
		productIdDeatial = productId;
		return new MaskfoneOnBoardingFragment();
	}

	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * The title, image and description arrays are index-aligned, one entry per slide. getCount
		 * uses the image array's length of 3, so the other two arrays must be at least that long.
		 */
		private int[] maskfoneHead = new int[]{2131821440, 2131821442,
				2131821441};
		private int[] image_maskfone_onboarding = new int[]{2131231180, 2131231182,
				2131231181};

		private int[] maskfoneDesc = new int[]{2131821434,
				2131821436, 2131821435};
		@Override
		public int getCount() {
			return image_maskfone_onboarding.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
			// Inflated with no parent, so the slide is attached to the pager by the addView call
			// below.
			ViewGroup slideTapLayout = (ViewGroup) inflater.inflate(R.layout.maskfone_onbording_slide, null);

			ImageView maskfoneImage = (ImageView) slideTapLayout.findViewById(R.id.maskfone_image);
			TextView maskfoneTitle = (TextView) slideTapLayout.findViewById(R.id.maskfone_onboarding_title);
			TextView maskfoneDescription = (TextView) slideTapLayout.findViewById(R.id.maskfone_onboarding_slide_text);

			maskfoneImage.setImageResource(image_maskfone_onboarding[position]);
			maskfoneTitle.setText(getActivity().getApplicationContext().getString(maskfoneHead[position]));
			maskfoneDescription.setText(getActivity().getApplicationContext().getString(maskfoneDesc[position]));

			// The returned view is also the key that isViewFromObject compares by identity, and
			// the object that destroyItem removes.
			container.addView(slideTapLayout);
			return slideTapLayout;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "Audiowide-Regular.ttf");
		View v = inflater.inflate(R.layout.maskfone_onbording_screen, container, false);

		String actionBarTitle = getResources().getString(2131821392);
		SpannableString titleString = new SpannableString(actionBarTitle);
		// The title is black across its full length; the cast on the next line fails with
		// ClassCastException under any host other than AddDeviceActivity.
		titleString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, actionBarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((AddDeviceActivity) getActivity()).getSupportActionBar().setTitle(titleString);

		ViewPager mViewPager = (ViewPager) v.findViewById(R.id.maskfone_viewpager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter();
		mViewPager.setAdapter(mAdapter);
		CirclePageIndicator mIndicator = (CirclePageIndicator) v.findViewById(R.id.maskfone_indicator);
		mIndicator.setViewPager(mViewPager);

		Button skipToSetup = (Button) v.findViewById(R.id.maskfone_skiptosetup);
		skipToSetup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showMaskfoneInsertFragment();
			}
		});

		return v;
	}

	/**
	 * Creates MaskfonePairingFragment with the hard-coded product id and adds the transaction to
	 * the back stack, so with one entry on the stack AddDeviceActivity.onBackPressed pops back to
	 * these slides.
	 */
	void showMaskfoneInsertFragment() {
		Fragment maskfoneInsertFragment = MaskfonePairingFragment.newInstance("maskfone");
		getFragmentManager().beginTransaction().replace(R.id.add_device_container, maskfoneInsertFragment).addToBackStack(null).commit();
	}
}
