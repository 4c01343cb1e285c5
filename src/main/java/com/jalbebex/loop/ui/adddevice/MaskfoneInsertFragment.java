/*
 * Shows a pairing instruction screen with a title, text and image, and on Next looks up the
 * product for a hard-coded id. If that product's onboarding bundle is enabled, the product's root
 * add-device fragment replaces the container and is pushed on the back stack. Otherwise the
 * product's single device is opened in the detail screen and the host activity finishes. The
 * activity captured in onAttach supplies the context for these calls.
 */
package com.jalbebex.loop.ui.adddevice;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.setup.BaseAddDeviceFragment;
import com.jalbebex.loop.ui.details.DeviceDetailActivity;

public class MaskfoneInsertFragment extends Fragment {

	private static final String TAG = "LoopUI." + MaskfoneInsertFragment.class.getSimpleName();
	private TextView txtPairYourPhone, txtPairingInstruction;
	private ImageView maskInstructionImage;
	static String productIdDeatial = null;
	private boolean isDialogOpen = false;
	private Activity mActivity = null;


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.maskfone_pairing_screen, container, false);
		// The title is coloured black across its full length and set on the host's support action
		// bar. The cast requires the host to be AddDeviceActivity; any other activity throws
		// ClassCastException.
		String actionBarTitle = getResources().getString(2131821392);
		SpannableString titleString = new SpannableString(actionBarTitle);
		titleString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, actionBarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((AddDeviceActivity) getActivity()).getSupportActionBar().setTitle(titleString);

		txtPairYourPhone = (TextView) v.findViewById(R.id.pairMaskFone);
		txtPairingInstruction = (TextView) v.findViewById(R.id.maskParingMessage);
		maskInstructionImage = (ImageView) v.findViewById(R.id.maskInstructionImage);

		txtPairYourPhone.setText(getActivity().getResources().getString(2131821697));
		String pairDevice = getActivity().getResources().getString(2131821535);
		// This overwrites the text set just above, so the label shows the second string with every
		// case-sensitive "device" replaced.
		txtPairYourPhone.setText(pairDevice.replace("device", "Maskfone"));
		txtPairingInstruction.setText(getActivity().getResources().getString(2131821437));
		maskInstructionImage.setImageResource(R.drawable.instruction_maskfone_insert);

		Button btnMaskNext = (Button) v.findViewById(R.id.btnMaskNext);

		btnMaskNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDevice();
			}
		});

		return v;
	}

	/**
	 * Keeps the activity for searchDevice, which falls back to the application context while this
	 * field is null.
	 */
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		mActivity = context;
	}

	private void searchDevice() {
		isDialogOpen = false;
		String productId = "maskfone";
		Product prod = PluginManager.get().getProductForProductId(productId);
		// An unknown product id makes the Next button do nothing.
		if (prod != null) {
			if ((mActivity != null ? prod.getOnboardBundle(mActivity)
					: prod.getOnboardBundle(LoopApplication.getContext())).enabled) {
				BaseAddDeviceFragment deviceFragment = prod.getAddDeviceRootFragment();
				if (deviceFragment != null) {
					try {
						FragmentManager fragmentManager = getFragmentManager();
						if (fragmentManager != null) {
							// Both commit and the immediate executePendingTransactions run inside
							// the try, so an IllegalStateException from either is logged and the
							// current screen stays.
							fragmentManager.beginTransaction().replace(R.id.add_device_container, deviceFragment).addToBackStack(null).commit();
							fragmentManager.executePendingTransactions();
						}
					} catch (IllegalStateException e) {
						Log.e(TAG, "Exception  occurred during fragment commit " + e.getMessage());
					}
				}
			} else {
				// Nothing happens while detached. Finishing after starting the detail screen keeps
				// back from the details from returning to this flow.
				if (mActivity != null) {
					Device productDevice = prod.getUniqueDevice(mActivity);
					DeviceDetailActivity.doDeviceDetailFlow(mActivity, productDevice);
					mActivity.finish();
				}
			}
		}
	}


}
