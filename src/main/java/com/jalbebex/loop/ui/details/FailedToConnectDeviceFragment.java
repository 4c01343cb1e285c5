/*
 * Shows a failed-to-connect screen for the Product passed in the arguments under ARG_PRODUCT,
 * using that product's onboarding setup image and description. The retry button closes the host
 * activity with a fade-out. Destroying the view restyles the host's toolbar, so the host must be a
 * DeviceDetailActivity.
 */
package com.jalbebex.loop.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.util.Log;

public class FailedToConnectDeviceFragment extends Fragment {

	/**
	 * Evaluated when the fragment object is constructed, before any transaction can give it a tag.
	 */
	private final String TAG = getTag();

	public static String ARG_PRODUCT = "product";

	private Product mProduct;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to be set; a missing or null product only skips the image and text
		// set below.
		mProduct = (Product) getArguments().getSerializable(ARG_PRODUCT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_failed_to_connect_device, container, false);
		ImageView productAssistImage = (ImageView) view.findViewById(R.id.product_assist_image);
		TextView productAssistText = (TextView) view.findViewById(R.id.product_assist_text);
		if (mProduct != null) {
			// getOnboardBundle is called separately for the log, the text and the image.
			Log.d(TAG, "mProduct.getOnboardBundle(getActivity()).setupImage:- " + mProduct.getOnboardBundle(getActivity()).setupImage);
			productAssistText.setText(mProduct.getOnboardBundle(getActivity()).setupDescription);
			productAssistImage.setImageResource(mProduct.getOnboardBundle(getActivity()).setupImage);
		}

		Button retryButton = (Button) view.findViewById(R.id.button_empty_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry does not reconnect here; it finishes the host activity with no enter
				// animation and a fade-out on the closing screen.
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.fade_out_top);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Clears the host toolbar title, gives the toolbar the primary color and pads the content
		// below it through setActionBarTitle; the cast fails if the host is any other activity
		// type.
		super.onDestroyView();
		((DeviceDetailActivity) getActivity()).setActionBarTitle("");
	}
}
