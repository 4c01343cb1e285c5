/*
 * Shows a four-slide pager, with a circle indicator, for the product id given to newInstance, and
 * a skip button that leads on to BtEnableFragment. Each slide is built from the same index in
 * three parallel resource arrays. Before moving on, the skip button may first show a notice dialog
 * with a "don't show again" checkbox, depending on a boolean kept in shared preferences. The
 * product id is held in a static field that is read both when slides are built and when the next
 * fragment is created.
 */
package com.jalbebex.loop.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalbebex.loop.cards.ui.CirclePageIndicator;
import com.jalbebex.loop.plugininterface.R;

public class DrakeOnBoardingFragment extends BaseAddDeviceFragment {
	private CheckBox dontShowAgain;
	/**
	 * Static, so newInstance writes it and every instance and its adapter read it; a later
	 * newInstance call changes the value that all live instances see.
	 */
	static String productIdDeatial;
	private boolean isDialogOpen = false;

	/**
	 * Saves the id in the static field, then creates the fragment with no arguments.
	 */
	public static BaseAddDeviceFragment newInstance(String productIdDetailPage) {
		productIdDeatial = productIdDetailPage;
		return new DrakeOnBoardingFragment();

	}

	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * The three arrays are parallel: index i in each describes slide i, so they must stay the
		 * same length. getCount uses the image array, so a shorter title or description array
		 * would throw ArrayIndexOutOfBoundsException on the last slide.
		 */
		private int[] mfeatureTitles = new int[]{R.string.drake_onbording_headingtext_eq, R.string.drake_onbording_headingtext_ed, R.string.drake_onbording_headingtext_pt, R.string.drake_onbording_headingtext_vp};

		private int[] mfeatureImages = new int[]{

				R.drawable.eq_onboarding_image,
				R.drawable.ed_onboarding_image,
				R.drawable.pt_onboarding_image,
				R.drawable.vp_onboarding_image};


		private int[] mfeatureDescription = new int[]{

				R.string.drake_onbording_text_eq,
				R.string.drake_onbording_text_ed,
				R.string.drake_onbording_text_pt,
				R.string.drake_onbording_text_vp};

		@Override
		public int getCount() {
			return mfeatureImages.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {


			LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.drake_onbording_slide, null);
			TextView drake_onbording_headingtext = (TextView) layout.findViewById(R.id.drake_onboarding_setting);
			ImageView drake_mic_image = (ImageView) layout.findViewById(R.id.drake_onboarding_image);

			// The null check covers the case where newInstance was never called. On a
			// case-insensitive id match the image view gets a different drawable; otherwise it
			// keeps whatever the layout sets.
			if (productIdDeatial!=null && productIdDeatial.equalsIgnoreCase("Drake")){
				drake_mic_image.setImageResource(R.drawable.ones);
			}
			drake_onbording_headingtext.setText(getActivity().getApplicationContext().getString(mfeatureTitles[position]));

			ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
			imageView.setImageResource(mfeatureImages[position]);
			TextView drake_onboarding_slide_text = (TextView) layout.findViewById(R.id.drake_onboarding_slide_text);
			drake_onboarding_slide_text.setText(getActivity().getApplicationContext().getString(mfeatureDescription[position]));

			// Under the PagerAdapter contract, instantiateItem adds its own view to the container
			// and returns a key. Returning the view itself lets isViewFromObject match keys by
			// identity.
			container.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			LayoutInflater inflater = LayoutInflater.from(container.getContext());
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.disconnect_slide, null);

			// Undoes the addView made in instantiateItem; the object here is the view that was
			// returned there.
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
		View v = inflater.inflate(R.layout.drake_onbording_screen, container, false);
		ViewPager mViewPager = (ViewPager) v.findViewById(R.id.view_pager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter();
		mViewPager.setAdapter(mAdapter);
		CirclePageIndicator mIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		Button skipToSetup = (Button) v.findViewById(R.id.skiptosetup);
		skipToSetup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The stored flag defaults to false, so the dialog appears until the user confirms
				// it with the checkbox ticked.
				if (!getScanAttentionDialogPreference()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					View dialogView = inflater.inflate(R.layout.checkbox, null);
					builder.setView(dialogView);
					// Held in a field so the positive-button listener can read the checkbox state
					// when OK is pressed, after this method has returned.
					dontShowAgain = (CheckBox) dialogView.findViewById(R.id.skip);
					builder.setMessage(getResources().getString(R.string.drake_troubleshooting)).setTitle(R.string.scan_notice)
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									// Only the OK button writes the preference. Cancelling the
									// dialog, which setCancelable(true) allows, leaves the flag
									// unchanged, so the dialog appears again on the next tap.
									showDeviceScanFragment();

									dialog.dismiss();
									setScanAttentionDialogPreference(dontShowAgain.isChecked());
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					showDeviceScanFragment();
				}

			}
		});
		return v;

	}

	void showDeviceScanFragment() {
		// This replaces the add-device container without a back-stack entry, so pressing back
		// does not return to these slides.
		getFragmentManager().beginTransaction()
				.replace(R.id.add_device_container, BtEnableFragment.newInstance(productIdDeatial))
				.commit();
	}

	/**
	 * Returns true when the fragment is detached from its activity, which makes the click handler
	 * skip the dialog and go straight to the next fragment.
	 */
	private boolean getScanAttentionDialogPreference() {
		if (getActivity() != null) {
			SharedPreferences drakeOneSCanPrefs = getActivity().getSharedPreferences("ScanTroubleShooting", Context.MODE_PRIVATE);
			return (drakeOneSCanPrefs.getBoolean("VerveOnesScanInfo", false));
		} else return true;

	}

	/**
	 * Does nothing when detached. commit() writes the value to storage synchronously before it
	 * returns.
	 */
	private void setScanAttentionDialogPreference(boolean dontShowAgain) {
		if (getActivity() != null) {
			SharedPreferences drakeOneSCanPrefs = getActivity().getSharedPreferences("ScanTroubleShooting", Context.MODE_PRIVATE);
			SharedPreferences.Editor scanPreferenceEditor = drakeOneSCanPrefs.edit();
			scanPreferenceEditor.putBoolean("VerveOnesScanInfo", dontShowAgain);
			scanPreferenceEditor.commit();
		}
	}


}
