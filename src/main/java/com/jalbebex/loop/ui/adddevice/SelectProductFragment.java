/*
 * Lists the supported products of one category and walks the user from a tapped row to device
 * setup. onCreate sorts every supported product into category lists by substring tests on its id,
 * and onCreateView shows the list named by the "type" argument. A tap stores the list and row in
 * fields. A full-screen dialog then holds the user until location and, for non-wired products,
 * Bluetooth are on. launchSearchActivity asks for a color where the product offers choices, and
 * searchDevice either records a wired headset and leaves for LoginAlexaDialogActivity or
 * LauncherActivity, or opens the product's onboarding fragment or device detail flow. The stored
 * row position is read again at each of these steps.
 */
package com.jalbebex.loop.ui.adddevice;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.AlexaProductID;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.AlexaManager;
import com.jalbebex.framework.voice.alexa.alert.AlexaAlarmSharedPreferenceHelper;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.Utils;
import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Earbuds2Product;
import com.jalbebex.loop.plugin.Earbuds3Product;
import com.jalbebex.loop.plugin.EarbudsMetal2Product;
import com.jalbebex.loop.plugin.EarbudsMetalProduct;
import com.jalbebex.loop.plugin.EarbudsSportProduct;
import com.jalbebex.loop.plugin.Pace100Product;
import com.jalbebex.loop.plugin.Pace105Product;
import com.jalbebex.loop.plugin.Pace106Product;
import com.jalbebex.loop.plugin.Pace110Product;
import com.jalbebex.loop.plugin.Pace115Product;
import com.jalbebex.loop.plugin.Pace120Product;
import com.jalbebex.loop.plugin.Pace125Product;
import com.jalbebex.loop.plugin.Pace130Product;
import com.jalbebex.loop.plugin.Pace145Product;
import com.jalbebex.loop.plugin.Pace200Product;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.Pulse100Product;
import com.jalbebex.loop.plugin.Pulse110Product;
import com.jalbebex.loop.plugin.Pulse120Product;
import com.jalbebex.loop.plugin.Pulse200BassProduct;
import com.jalbebex.loop.plugin.Pulse2Product;
import com.jalbebex.loop.plugin.Pulse3MaxProduct;
import com.jalbebex.loop.plugin.Pulse3Product;
import com.jalbebex.loop.plugin.PulseMaxProduct;
import com.jalbebex.loop.plugin.SonicBoost210Product;
import com.jalbebex.loop.plugin.SphereHeadPhonesProduct;
import com.jalbebex.loop.plugin.SpherePlusHeadPhonesProduct;
import com.jalbebex.loop.plugin.SpherePlusProduct;
import com.jalbebex.loop.plugin.SphereProduct;
import com.jalbebex.loop.plugin.Squads300Product;
import com.jalbebex.loop.plugin.Squads300WiredProduct;
import com.jalbebex.loop.plugin.Tech3WiredProduct;
import com.jalbebex.loop.plugin.VerveBuds200Product;
import com.jalbebex.loop.plugin.VerveBuds300Product;
import com.jalbebex.loop.plugin.VerveBuds400Product;
import com.jalbebex.loop.plugin.VerveBuds500Product;
import com.jalbebex.loop.plugin.VerveMePlusProduct;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.setup.DrakeOnBoardingFragment;
import com.jalbebex.loop.ui.details.DeviceDetailActivity;
import com.jalbebex.loop.ui.gallery.LoginAlexaDialogActivity;
import com.jalbebex.loop.ui.signin.LauncherActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment to select the product to setup.
 */
@SuppressWarnings("unused")
public class SelectProductFragment extends ListFragment {

	// Debugging
	private static final String TAG = "LoopUI."
			+ SelectProductFragment.class.getSimpleName();

	/**
	 * Adapter for whichever category list onCreateView picked; it stays unset when the type key
	 * matches none of the eight branches there.
	 */
	private ProductArrayAdapter mAdapter;
	/**
	 * supportedProducts holds a copy of the plugin manager's products, and the category lists are
	 * filled from it once in onCreate. A product lands in at most one category because the tests
	 * form one else-if chain, and an id that matches no test appears in none.
	 */
	private List<Product> supportedProducts, ozwiProductList, iballProductList,
			trueWirelessList, inEarBluetoothHeadsetList,
			overEarBluetoothHeadsetList, bluetoothSpeakerList,
			monoHeadsetList, wiredHeadsetList, monoProductList;
	/**
	 * Status labels in the permissions dialog. Empty text means the requirement is met and a tick
	 * is drawn instead, and the later checks read the text length rather than the system state.
	 */
	private TextView enable_gps, enable_bt;
	/**
	 * List of the last tap, set in onListItemClick; the dialog, the color pickers, the color
	 * receiver and searchDevice all look the product up again through this view and position.
	 */
	private ListView deviceListView;
	private BroadcastReceiver mVerveColorReceiver;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;

	/**
	 * Row index of the tapped product within deviceListView's adapter.
	 */
	private int position;
	/**
	 * Category key from the fragment arguments, such as "speaker" or "wiredHeadset", which chooses
	 * the list onCreateView shows.
	 */
	private String type;

	private IntentFilter mIntentFilter;

	/**
	 * Fetched lazily in onResume; searchDevice calls isWiredHeadsetOn on it, so the wired path
	 * relies on onResume having run first.
	 */
	private AudioManager am;

	/**
	 * True while the permissions dialog is expected on screen. onResume rebuilds the dialog while
	 * it is set, and launchSearchActivity and searchDevice clear it once the flow moves on.
	 */
	private boolean isDialogOpen = false;

	/**
	 * Current permissions dialog; each rebuild dismisses the old one before replacing it.
	 */
	private Dialog dialog;
	/**
	 * Row image size in pixels, written by the static adjustImageViewSize right before each use,
	 * so one value is shared by all rows and all instances.
	 */
	private static int imageWidth;
	private static int imageHeight;
	/**
	 * Host activity captured in onAttach; searchDevice prefers it over getActivity and skips the
	 * detail flow when it is null.
	 */
	private Activity mActivity = null;

	// this method is only called once for this fragment
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The PluginManager singleton supplies the full supported product list that is sorted
		// below.
		PluginManager pluginManager = PluginManager.get();

		Bundle arguments = getArguments();

		// One preferences object and one editor are kept for the fragment; searchDevice writes the
		// wired headset id, name and token map through mEditor.
		mSharedPreferences = Util.getPreferences(LoopApplication.getContext());
		mEditor = mSharedPreferences.edit();
		// The lists and type are set up only when arguments were passed, while the color receiver
		// below is registered either way.
		if (arguments != null) {

			// The arguments must hold a "type" entry; its toString value becomes the category key.
			type = arguments.get("type").toString();

			monoProductList = new ArrayList<Product>();
			iballProductList = new ArrayList<Product>();
			ozwiProductList = new ArrayList<Product>();
			trueWirelessList = new ArrayList<Product>();
			inEarBluetoothHeadsetList = new ArrayList<Product>();
			overEarBluetoothHeadsetList = new ArrayList<Product>();
			bluetoothSpeakerList = new ArrayList<Product>();
			monoHeadsetList = new ArrayList<Product>();
			wiredHeadsetList = new ArrayList<Product>();

			// Copying into a new ArrayList gives the loop below its own snapshot of the plugin
			// manager's list.
			supportedProducts = new ArrayList<Product>(
					pluginManager.getSupportedProducts());

			// Each product goes through one else-if chain of substring tests on its id, so the
			// first category whose test matches wins and later ones are never tried. For example,
			// "Sphere_headphones" contains "Sphere", a speaker key, but the over-ear test runs
			// first and claims it. Because matching uses contains, a key also matches longer ids
			// that include it, and case matters.
			for (int i = 0; i < supportedProducts.size(); i++) {
				// iBall products
				if (supportedProducts.get(i).getId().contains("iBall Decibel")
						|| supportedProducts.get(i).getId()
								.contains("iball_decibel_be")
						|| supportedProducts.get(i).getId()
								.contains("iball_breatheM")
						|| supportedProducts.get(i).getId()
								.contains("iball_musi_boom")
						|| supportedProducts.get(i).getId()
								.contains("musi_sporty")
						|| supportedProducts.get(i).getId()
								.contains("ib_earwear_sporty")
						|| supportedProducts.get(i).getId()
								.contains("ib_earwear_base")
						|| supportedProducts.get(i).getId()
								.contains("ib_ew_base_pro")) {
					// The iBall keys mix case, spaces and underscores, so each spelling needs its
					// own test.
					iballProductList.add(supportedProducts.get(i));
				}

				// OZWI production list
				else if (supportedProducts.get(i).getId().contains("obte2003")
						|| supportedProducts.get(i).getId()
								.contains("obth3003")
						|| supportedProducts.get(i).getId().contains("sp422b")) {
					ozwiProductList.add(supportedProducts.get(i));
				}

				// true wireless
				else if (supportedProducts.get(i).getId().contains("tech_3")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_100")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_110")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_120")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_150")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_200")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_250")
						|| supportedProducts.get(i).getId()
								.contains("motobuds_charge")
						|| supportedProducts.get(i).getId()
								.contains("motobuds_anc")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_300")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_400")
						|| supportedProducts.get(i).getId()
								.contains("VerveBuds 500")
						|| supportedProducts.get(i).getId()
								.contains("vervebuds_800")
						|| supportedProducts.get(i).getId()
								.contains("Verve_ME")
						|| supportedProducts.get(i).getId()
								.contains("Verve_ME+")
						|| supportedProducts.get(i).getId().contains("Drake")
						|| supportedProducts.get(i).getId().contains("Drake+")
						|| supportedProducts.get(i).getId().contains("stream")
						|| supportedProducts.get(i).getId()
								.contains("streamSport")) {
					trueWirelessList.add(supportedProducts.get(i));
				}

				// In Ear bluetooth headsets
				else if (supportedProducts.get(i).getId()
						.contains("ververap_100")
						|| supportedProducts.get(i).getId()
								.contains("ververap_105")
						|| supportedProducts.get(i).getId()
								.contains("ververap_200")
						|| supportedProducts.get(i).getId()
								.contains("verve_rap_250")
						|| supportedProducts.get(i).getId()
								.contains("verveloop500_anc")
						|| supportedProducts.get(i).getId()
								.contains("Verveloop 200")
						|| supportedProducts.get(i).getId()
								.contains("verveloop_105")
						|| supportedProducts.get(i).getId()
								.contains("verveLoopTwoPlus")
						|| supportedProducts.get(i).getId().contains("o2")
						|| supportedProducts.get(i).getId().contains("o2+")
						|| supportedProducts.get(i).getId()
								.contains("swift_lite")
						|| supportedProducts.get(i).getId()
								.contains("swift_lite_plus")) {
					inEarBluetoothHeadsetList.add(supportedProducts.get(i));
				}

				// Over Ear Bluetooth Headset
				else if (supportedProducts.get(i).getId()
						.contains("squads_300")
						|| supportedProducts.get(i).getId()
								.contains("escape_200")
						|| supportedProducts.get(i).getId()
								.contains("escape_210")
						|| supportedProducts.get(i).getId()
								.contains("escape_220")
						|| supportedProducts.get(i).getId()
								.contains("Escape 500 ANC")
						|| supportedProducts.get(i).getId()
								.contains("Escape 800 ANC")
						|| supportedProducts.get(i).getId()
								.contains("pulseEscape")
						|| supportedProducts.get(i).getId()
								.contains("pulseEscape+")
						|| supportedProducts.get(i).getId()
								.contains("Sphere_headphones")
						|| supportedProducts.get(i).getId()
								.contains("Sphere+_headphones")) {
					overEarBluetoothHeadsetList.add(supportedProducts.get(i));
				}

				// Bluetooth Speaker
				else if (supportedProducts.get(i).getId()
						.contains("sonic_sub_500")
						|| supportedProducts.get(i).getId()
								.contains("sonic_sub_520")
						|| supportedProducts.get(i).getId()
								.contains("sonic_sub_240")
						|| supportedProducts.get(i).getId()
								.contains("sonic_sub_340")
						|| supportedProducts.get(i).getId()
								.contains("sonic_sub_530")
						|| supportedProducts.get(i).getId()
								.contains("sonic_sub_630")
						|| supportedProducts.get(i).getId()
								.contains("sonic_boost_100")
						|| supportedProducts.get(i).getId()
								.contains("SonicBoost 210")
						|| supportedProducts.get(i).getId()
								.contains("sonic_boost_220")
						|| supportedProducts.get(i).getId()
								.contains("sonic_boost_230")
						|| supportedProducts.get(i).getId()
								.contains("Sphere")
						|| supportedProducts.get(i).getId()
								.contains("Sphere+")) {
					// Speakers are tested after over-ear headsets, which keeps the Sphere
					// headphone ids out of this list even though they contain "Sphere".
					bluetoothSpeakerList.add(supportedProducts.get(i));
				}

				// Mono Headset
				else if (supportedProducts.get(i).getId().contains("H730")
						|| supportedProducts.get(i).getId().contains("H725")
						|| supportedProducts.get(i).getId().contains("boom2")
						|| supportedProducts.get(i).getId().contains("boom2+")
						|| supportedProducts.get(i).getId().contains("boom3")
						|| supportedProducts.get(i).getId().contains("HK125")
						|| supportedProducts.get(i).getId().contains("HK255")
						|| supportedProducts.get(i).getId().contains("HK275")
						|| supportedProducts.get(i).getId().contains("HK375")
						|| supportedProducts.get(i).getId()
								.contains("HK105")) {
					monoHeadsetList.add(supportedProducts.get(i));
				}

				// Wired Headset
				else if (supportedProducts.get(i).getId()
						.contains("pulse_100")
						|| supportedProducts.get(i).getId()
								.contains("pulse_110")
						|| supportedProducts.get(i).getId()
								.contains("pulse_120")
						|| supportedProducts.get(i).getId()
								.contains("pace_105")
						|| supportedProducts.get(i).getId()
								.contains("pace_106")
						|| supportedProducts.get(i).getId()
								.contains("pace_115")
						|| supportedProducts.get(i).getId()
								.contains("pace_125")
						|| supportedProducts.get(i).getId()
								.contains("pace_145")
						|| supportedProducts.get(i).getId()
								.contains("pace_200")
						|| supportedProducts.get(i).getId()
								.contains("pace_100")
						|| supportedProducts.get(i).getId()
								.contains("pace_110")
						|| supportedProducts.get(i).getId()
								.contains("pace_120")
						|| supportedProducts.get(i).getId()
								.contains("pace_130")
						|| supportedProducts.get(i).getId()
								.contains("pulse_max")
						|| supportedProducts.get(i).getId()
								.contains("pulse_3_max")
						|| supportedProducts.get(i).getId()
								.contains("pulse_200_bass")
						|| supportedProducts.get(i).getId()
								.contains("pulse_2")
						|| supportedProducts.get(i).getId()
								.contains("pulse_3")
						|| supportedProducts.get(i).getId()
								.contains("earbuds_2")
						|| supportedProducts.get(i).getId()
								.contains("earbuds_3")
						|| supportedProducts.get(i).getId()
								.contains("earbuds_sport")
						|| supportedProducts.get(i).getId()
								.contains("earbuds_metal")
						|| supportedProducts.get(i).getId()
								.contains("earbuds_metal_2")
						|| supportedProducts.get(i).getId()
								.contains("tech3_wired")
						|| supportedProducts.get(i).getId()
								.contains("squads300_wired")) {
					// Tested last, so an id reaches this list only when every earlier category
					// test missed.
					wiredHeadsetList.add(supportedProducts.get(i));
				}

			}
		}
		// The color receiver lives for the whole fragment: it is registered here and unregistered
		// in onDestroy, not in the view callbacks.
		mVerveColorReceiver = new VerveMePlusColorReceiver();
		mIntentFilter = new IntentFilter("VERVE_ME_PLUS_COLOR");
		Utils.registerAppReceiver(getActivity(), mVerveColorReceiver, mIntentFilter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated layout must contain a ListView with id android.R.id.list for ListFragment
		// to bind the adapter set below.
		View rootView = inflater.inflate(R.layout.add_product_main_screen,
				container, false);
		ListView lv = (ListView) rootView.findViewById(android.R.id.list);
		// The list is picked by exact, case-sensitive comparison of the type key. The adapter
		// wraps that category list itself, so the rows are exactly that category in the order
		// sorted in onCreate.
		if (type.equals("iball")) {
			mAdapter = new ProductArrayAdapter(getActivity(), iballProductList);
		} else if (type.equals("ozwi")) {
			mAdapter = new ProductArrayAdapter(getActivity(), ozwiProductList);
		} else if (type.equals("truewireless")) {
			mAdapter = new ProductArrayAdapter(getActivity(), trueWirelessList);
		} else if (type.equals("inEarHeadset")) {
			mAdapter = new ProductArrayAdapter(getActivity(),
					inEarBluetoothHeadsetList);
		} else if (type.equals("overEarHeadset")) {
			mAdapter = new ProductArrayAdapter(getActivity(),
					overEarBluetoothHeadsetList);
		} else if (type.equals("speaker")) {
			mAdapter = new ProductArrayAdapter(getActivity(),
					bluetoothSpeakerList);
		} else if (type.equals("monoHeadset")) {
			mAdapter = new ProductArrayAdapter(getActivity(), monoHeadsetList);
		} else if (type.equals("wiredHeadset")) {
			mAdapter = new ProductArrayAdapter(getActivity(), wiredHeadsetList);
		}

		// ListFragment binds this adapter to the view with id android.R.id.list inside rootView.
		setListAdapter(mAdapter);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate.
		if (mVerveColorReceiver != null) {
			getActivity().unregisterReceiver(mVerveColorReceiver);
		}
	}

	/**
	 * Records the tapped list and row before any prompt, because the dialog, the color pickers and
	 * searchDevice all resolve the product from these two fields.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		deviceListView = l;
		this.position = position;
		dialogMarshmallowEnable_GPS_BT();
	}

	@Override
	public void onResume() {
		super.onResume();

		((AddDeviceActivity) getActivity()).setActionBarTitle(getResources()
				.getString(R.string.add_device_select_product_fragment));

		// A dialog that was open when the fragment paused, for example while the user was in
		// system settings, is rebuilt so its ticks reflect the new location and Bluetooth state.
		if (isDialogOpen) {
			dialogMarshmallowEnable_GPS_BT();
		}

		// Cached once; searchDevice uses it to test for a plugged wired headset.
		if (am == null) {
			am = (AudioManager) getActivity().getSystemService(
					Context.AUDIO_SERVICE);
		}
	}

	/**
	 * Builds a fresh dialog on each call, so the ticks are recomputed from current settings. If
	 * nothing is missing, the dialog is never shown and the flow goes straight to
	 * launchSearchActivity.
	 */
	void dialogMarshmallowEnable_GPS_BT() {
		// this flag used to handle dialog dismiss by activity context loss

		isDialogOpen = true;
		// Dismissing the earlier dialog first means repeated calls from onResume leave only one on
		// screen.
		if (dialog != null) {
			dialog.dismiss();
		}
		// The full-screen theme plus the MATCH_PARENT window layout make the dialog cover the
		// whole screen.
		dialog = new Dialog(getActivity(),
				android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setup_bt_gps);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		// Location row. Tapping it while its text is non-empty opens system location settings and
		// dismisses the dialog, and isDialogOpen stays true so onResume reopens the dialog on
		// return.
		enable_gps = (TextView) dialog.findViewById(R.id.gps_enable);

		enable_gps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enable_gps.getText().length() > 0) {
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					dialog.dismiss();

				}

			}

		});
		// locationMode starts at 0, which equals LOCATION_MODE_OFF, so a missing setting is
		// treated as location off and the row keeps its prompt.
		int locationMode = 0;
		try {
			locationMode = Settings.Secure.getInt(getActivity()
					.getApplicationContext().getContentResolver(),
					Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Any mode other than off counts as on, and clearing the text is what marks the
		// requirement as met for the checks below.
		if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
			enable_gps.setText("");
			enable_gps.setBackgroundResource(R.drawable.tick);
		}
		enable_bt = (TextView) dialog.findViewById(R.id.bt_enable);
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Product for the tapped row, read through deviceListView and position from
		// onListItemClick.
		Product product = (Product) deviceListView.getAdapter().getItem(
				position);
		// Wired headset products get the Bluetooth tick even with the adapter off, so only
		// location is required for them.
		if (mBluetoothAdapter.isEnabled() || isWiredHeadSetProduct(product)) {
			enable_bt.setText("");
			enable_bt.setBackgroundResource(R.drawable.tick);
		}

		enable_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// enable() returns true when the switch-on request is accepted, and the tick is
				// drawn at once without waiting for the adapter to finish. Otherwise the system
				// enable prompt is started instead.
				if (!mBluetoothAdapter.isEnabled()) {
					if (mBluetoothAdapter.enable()) {
						enable_bt.setText("");
						enable_bt.setBackgroundResource(R.drawable.tick);
					} else {
						startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
					}
				}

			}

		});
		// Continue button that moves the flow on once both rows are ticked.
		Button continueText = (Button) dialog.findViewById(R.id.continue_text);
		continueText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue proceeds only when both labels are empty, meaning both ticks are drawn;
				// otherwise a toast repeats the settings prompt and the dialog stays.
				if (enable_bt.getText().length() < 1
						&& enable_gps.getText().length() < 1) {
					dialog.dismiss();
					launchSearchActivity();
				} else {
					Toast.makeText(
							getActivity(),
							getActivity().getText(
									R.string.settings_alert_message),
							Toast.LENGTH_SHORT).show();

				}

			}

		});

		// The dialog is not cancelable by an outside touch, so it is left only through continue, a
		// settings row or the back key handler below.
		dialog.setCancelable(false);
		// The dialog is shown only when at least one requirement is still missing; with both met,
		// the user never sees it.
		if (enable_bt.getText().length() > 0
				|| enable_gps.getText().length() > 0) {
			dialog.show();
		} else {
			dialog.dismiss();
			launchSearchActivity();
		}

		// Back dismisses the dialog without touching isDialogOpen. The listener returns true for
		// every key, so no key event reaches the default dialog handling.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});

	}

	/**
	 * Receives a color chosen elsewhere through the "VERVE_ME_PLUS_COLOR" broadcast and then
	 * continues the flow for the currently selected row.
	 */
	private class VerveMePlusColorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals("VERVE_ME_PLUS_COLOR")) {
				// The color defaults to 2 when the extra is absent.
				int color = intent.getIntExtra("color", 2);
				Product product = (Product) deviceListView.getAdapter().getItem(
						position);
				if (product != null) {
					// Only a VerveMePlusProduct takes the color, but searchDevice runs for any
					// non-null selected product.
					if (product instanceof VerveMePlusProduct) {
						VerveMePlusProduct verveMeProduct = (VerveMePlusProduct) product;
						verveMeProduct.setColorType(color);
					}
					searchDevice();
				}
			}
		}

	}

	/**
	 * Kept so searchDevice can reach the host activity through mActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/**
	 * Shows the extra UI needed before the device search, such as the color
	 * choosing dialog, or starts the search directly.
	 */
	void launchSearchActivity() {
		// Clears the flag first so onResume does not bring the permissions dialog back once the
		// flow has moved on.
		isDialogOpen = false;

		Product product = (Product) deviceListView.getAdapter().getItem(
				position);
		if (product != null) {

			// Products with a fixed set of colors get the shared color dialog,
			// SonicBoost210Product gets the grid picker, and the rest go straight to searchDevice.
			// In the two dialog cases, searchDevice runs later from the click handlers.
			if ((product instanceof VerveMePlusProduct)
					|| (product instanceof SphereProduct)
					|| (product instanceof SphereHeadPhonesProduct)
					|| (product instanceof SpherePlusProduct)
					|| (product instanceof SpherePlusHeadPhonesProduct)
					|| (product instanceof VerveBuds500Product)
					|| (product instanceof VerveBuds400Product)
					|| (product instanceof VerveBuds200Product)
					|| (product instanceof VerveBuds300Product)
					|| (product instanceof Squads300Product)) {
				// Show color choosing dialog
				new SelectDeviceColor(getActivity()).show();
			} else if (product instanceof SonicBoost210Product) {
				// SonicBoost210Product is handled apart because its colors come from
				// SonicBoostAdapter's grid rather than fixed slots.
				new SelectSonicBoostDeviceColor(getActivity()).show();
			} else {
				searchDevice();
			}
		}
	}

	/**
	 * Color chooser built from one layout with up to four slots. The label and image each product
	 * puts in a slot differ, but each slot always sets the same number: silverly 1, black 2,
	 * color_layout 3, color_layout2 4.
	 */
	private class SelectDeviceColor {
		private AlertDialog mAlertDialog;

		public SelectDeviceColor(Context context) {
			// Build dialog here
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(
					R.layout.verve_me_plus_color_dialog, null);
			LinearLayout deviceColorLayout1 = (LinearLayout) layout
					.findViewById(R.id.color_layout);
			LinearLayout deviceColorLayout2 = (LinearLayout) layout
					.findViewById(R.id.color_layout2);
			ImageView silverGray = (ImageView) layout
					.findViewById(R.id.silverly);
			ImageView black = (ImageView) layout.findViewById(R.id.black);
			ImageView white = (ImageView) layout.findViewById(R.id.white);
			ImageView titaniumGrey = (ImageView) layout
					.findViewById(R.id.pebble);
			TextView silverGrayText = (TextView) layout
					.findViewById(R.id.silverly_text);
			TextView blackText = (TextView) layout.findViewById(R.id.black_text);
			TextView whiteText = (TextView) layout.findViewById(R.id.white_text);
			TextView titaniumGreyText = (TextView) layout
					.findViewById(R.id.pebble_text);

			// Fills the slots for the selected product. The extra rows are made visible here for
			// VerveBuds400Product and VerveBuds200Product (third slot) and for VerveBuds300Product
			// (third and fourth slots).
			Product product = (Product) deviceListView.getAdapter().getItem(
					position);
			if (product != null) {
				if (product instanceof VerveMePlusProduct) {
					silverGrayText.setText(R.string.verve_me_plus_silver_black);
					blackText.setText(R.string.verve_me_plus_silver_grey);
					silverGray.setImageResource(R.drawable.vervemeplus_black);
					black.setImageResource(R.drawable.vervemeplus_silver_grey);
				} else if (product instanceof SphereProduct) {
					silverGrayText.setText(R.string.sphere_black);
					blackText.setText(R.string.sphere_white);
					silverGray.setImageResource(R.drawable.ic_pairing_blk);
					black.setImageResource(R.drawable.ic_pairing_white);
				} else if (product instanceof SphereHeadPhonesProduct) {
					silverGrayText.setText(R.string.sphere_blk);
					blackText.setText(R.string.sphere_wh);
					silverGray.setImageResource(R.drawable.ic_sphere_black);
					black.setImageResource(R.drawable.ic_pairing_sphere_wh);
				} else if (product instanceof SpherePlusProduct) {
					silverGrayText.setText(R.string.sphere_plus_black);
					blackText.setText(R.string.sphere_plus_white);
					silverGray.setImageResource(R.drawable.ic_pairing_blk);
					black.setImageResource(R.drawable.ic_pairing_white);
				} else if (product instanceof SpherePlusHeadPhonesProduct) {
					silverGrayText.setText(R.string.sphere_plus_blk);
					blackText.setText(R.string.sphere_plus_wh);
					silverGray.setImageResource(R.drawable.ic_sphere_black);
					black.setImageResource(R.drawable.ic_pairing_sphere_wh);
				} else if (product instanceof VerveBuds500Product) {
					silverGrayText.setText(R.string.verve_buds_500_blk);
					blackText.setText(R.string.verve_buds_500_blue);
					silverGray.setImageResource(R.drawable.ic_vervebuds500_blk);
					black.setImageResource(R.drawable.ic_vervebuds500_blue);
				} else if (product instanceof VerveBuds400Product) {
					deviceColorLayout1.setVisibility(View.VISIBLE);
					silverGrayText.setText(R.string.verve_buds_400_dark_blue);
					blackText.setText(R.string.verve_buds_400_whi);
					whiteText.setText(R.string.verve_buds_400_silver_gray);
					silverGray
							.setImageResource(R.drawable.ic_vervebuds400_dark_blue);
					black.setImageResource(R.drawable.ic_vervebuds400_white);
					white.setImageResource(R.drawable.ic_vervebuds400_silver_gray);

				} else if (product instanceof VerveBuds200Product) {
					deviceColorLayout1.setVisibility(View.VISIBLE);
					silverGrayText.setText(R.string.verve_buds_200_black);
					blackText.setText(R.string.verve_buds_200_blue);
					whiteText.setText(R.string.verve_buds_200_silver_gray);
					silverGray
							.setImageResource(R.drawable.ic_vervebuds200_black);
					black.setImageResource(R.drawable.ic_vervebuds200_blue);
					white.setImageResource(R.drawable.ic_vervebuds200_silver_gray);
				} else if (product instanceof VerveBuds300Product) {
					deviceColorLayout1.setVisibility(View.VISIBLE);
					deviceColorLayout2.setVisibility(View.VISIBLE);
					silverGrayText.setText(R.string.verve_buds_300_white);
					blackText.setText(R.string.verve_buds_300_graphite);
					whiteText.setText(R.string.verve_buds_300_blue);
					titaniumGreyText
							.setText(R.string.verve_buds_300_titanium_grey);
					silverGray
							.setImageResource(R.drawable.ic_vervebuds300_white);
					black.setImageResource(R.drawable.ic_vervebuds300_graphite);
					white.setImageResource(R.drawable.ic_vervebuds300_blue);
					titaniumGrey
							.setImageResource(R.drawable.ic_vervebuds300_titanium_grey);
				} else if (product instanceof Squads300Product) {
					silverGrayText.setText(R.string.squads_300_white);
					blackText.setText(R.string.squads_300_black);
					silverGray.setImageResource(R.drawable.ic_quadsblue);
					black.setImageResource(R.drawable.ic_quadsblk);
				}

			}

			// First slot: sets color type 1 on whichever listed product is selected, starts
			// searchDevice, then dismisses the picker.
			layout.findViewById(R.id.silverly_layout).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Product product = (Product) deviceListView
									.getAdapter().getItem(position);
							if (product != null) {

								if (product instanceof VerveMePlusProduct) {
									VerveMePlusProduct verveMeProduct = (VerveMePlusProduct) product;
									verveMeProduct
											.setColorType(1);
								}

								else if (product instanceof SphereProduct) {
									SphereProduct verveMeProduct = (SphereProduct) product;
									verveMeProduct
											.setColorType(1);
								} else if (product instanceof SphereHeadPhonesProduct) {
									SphereHeadPhonesProduct headPhonesProduct = (SphereHeadPhonesProduct) product;
									headPhonesProduct
											.setColorType(1);
								} else if (product instanceof SpherePlusProduct) {
									SpherePlusProduct spherePlusProduct = (SpherePlusProduct) product;
									spherePlusProduct
											.setColorType(1);
								} else if (product instanceof SpherePlusHeadPhonesProduct) {
									SpherePlusHeadPhonesProduct spherePlusheadPhonesProduct = (SpherePlusHeadPhonesProduct) product;
									spherePlusheadPhonesProduct
											.setColorType(1);
								} else if (product instanceof VerveBuds500Product) {
									VerveBuds500Product verveBuds500Product = (VerveBuds500Product) product;
									verveBuds500Product
											.setColorType(1);
								} else if (product instanceof VerveBuds400Product) {
									VerveBuds400Product verveBuds400Product = (VerveBuds400Product) product;
									verveBuds400Product
											.setColorType(1);
								} else if (product instanceof VerveBuds200Product) {
									VerveBuds200Product verveBuds200Product = (VerveBuds200Product) product;
									verveBuds200Product
											.setColorType(1);
								} else if (product instanceof VerveBuds300Product) {
									VerveBuds300Product verveBuds300Product = (VerveBuds300Product) product;
									verveBuds300Product
											.setColorType(1);
								} else if (product instanceof Squads300Product) {
									Squads300Product squads300Product = (Squads300Product) product;
									squads300Product
											.setColorType(1);
								}

								searchDevice();
							}
							// The picker is dismissed even when no product was found for the row.
							mAlertDialog.dismiss();
						}
					});

			// Second slot, with the same steps using color type 2.
			layout.findViewById(R.id.black_layout).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Product product = (Product) deviceListView
									.getAdapter().getItem(position);
							if (product != null) {

								if (product instanceof VerveMePlusProduct) {
									VerveMePlusProduct verveMeProduct = (VerveMePlusProduct) product;
									verveMeProduct
											.setColorType(2);
								}

								else if (product instanceof SphereProduct) {
									SphereProduct verveMeProduct = (SphereProduct) product;
									verveMeProduct
											.setColorType(2);
								} else if (product instanceof SphereHeadPhonesProduct) {
									SphereHeadPhonesProduct headPhonesProduct = (SphereHeadPhonesProduct) product;
									headPhonesProduct
											.setColorType(2);
								} else if (product instanceof SpherePlusProduct) {
									SpherePlusProduct spherePlusProduct = (SpherePlusProduct) product;
									spherePlusProduct
											.setColorType(2);
								} else if (product instanceof SpherePlusHeadPhonesProduct) {
									SpherePlusHeadPhonesProduct spherePlusheadPhonesProduct = (SpherePlusHeadPhonesProduct) product;
									spherePlusheadPhonesProduct
											.setColorType(2);
								} else if (product instanceof VerveBuds500Product) {
									VerveBuds500Product verveBuds500Product = (VerveBuds500Product) product;
									verveBuds500Product
											.setColorType(2);
								} else if (product instanceof VerveBuds400Product) {
									VerveBuds400Product verveBuds400Product = (VerveBuds400Product) product;
									verveBuds400Product
											.setColorType(2);
								} else if (product instanceof VerveBuds200Product) {
									VerveBuds200Product verveBuds200Product = (VerveBuds200Product) product;
									verveBuds200Product
											.setColorType(2);
								} else if (product instanceof VerveBuds300Product) {
									VerveBuds300Product verveBuds300Product = (VerveBuds300Product) product;
									verveBuds300Product
											.setColorType(2);
								} else if (product instanceof Squads300Product) {
									Squads300Product squads300Product = (Squads300Product) product;
									squads300Product
											.setColorType(2);
								}

								searchDevice();
							}
							mAlertDialog.dismiss();
						}
					});

			// The third slot sets 3 only for the three VerveBuds classes that show it; any other
			// product still reaches searchDevice with its color unchanged.
			layout.findViewById(R.id.color_layout).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Product product = (Product) deviceListView
									.getAdapter().getItem(position);
							if (product != null) {

								if (product instanceof VerveBuds400Product) {
									VerveBuds400Product verveBuds400Product = (VerveBuds400Product) product;
									verveBuds400Product
											.setColorType(3);
								} else if (product instanceof VerveBuds200Product) {
									VerveBuds200Product verveBuds200Product = (VerveBuds200Product) product;
									verveBuds200Product
											.setColorType(3);
								} else if (product instanceof VerveBuds300Product) {
									VerveBuds300Product verveBuds300Product = (VerveBuds300Product) product;
									verveBuds300Product
											.setColorType(3);
								}
								searchDevice();
							}
							mAlertDialog.dismiss();
						}
					});

			// The fourth slot sets 4 only for VerveBuds300Product, the one product whose fourth
			// row is made visible.
			layout.findViewById(R.id.color_layout2).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Product product = (Product) deviceListView
									.getAdapter().getItem(position);
							if (product != null) {

								if (product instanceof VerveBuds300Product) {
									VerveBuds300Product verveBuds300Product = (VerveBuds300Product) product;
									verveBuds300Product
											.setColorType(4);
								}
								searchDevice();
							}
							mAlertDialog.dismiss();
						}
					});

			// The dialog is cancelable, so a tap outside closes the picker without calling
			// searchDevice and the user stays on the list.
			builder.setView(layout);
			builder.setCancelable(true);

			mAlertDialog = builder.create();
			// The window is set to the full screen width, with its height following the content.
			mAlertDialog.getWindow().setLayout(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * show does nothing when construction produced no dialog.
		 */
		public void show() {
			if (mAlertDialog != null) {
				mAlertDialog.show();
			}
		}
	}

	/**
	 * Grid color picker for SonicBoost210Product.
	 */
	private class SelectSonicBoostDeviceColor {
		private AlertDialog mAlertDialog;

		public SelectSonicBoostDeviceColor(Context context) {
			// Build dialog here
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(
					R.layout.sonic_boost_color_choosing_view, null);

			final GridView gridView = (GridView) layout
					.findViewById(R.id.grid_view);

			// The selected product is captured as final because the click callback's own position
			// parameter hides the field of the same name.
			final Product product = (Product) deviceListView.getAdapter().getItem(
					position);
			if (product != null) {

				// Grid cells come from SonicBoostAdapter; the click handler uses only the tapped
				// cell's position.
				final SonicBoostAdapter mAdapter = new SonicBoostAdapter(
						getActivity());
				gridView.setAdapter(mAdapter);
				// Grid cells are 0-based and color types 1-based, so tapping the third cell
				// (position 2) sets color type 3 before searchDevice runs.
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						((SonicBoost210Product) product)
								.setColorType(position + 1);
						searchDevice();
						mAlertDialog.dismiss();
					}
				});
			}

			builder.setView(layout);
			builder.setCancelable(true);

			mAlertDialog = builder.create();
			mAlertDialog.getWindow().setLayout(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}

		public void show() {
			if (mAlertDialog != null) {
				mAlertDialog.show();
			}
		}
	}

	/**
	 * Final step of selection. Wired headset products on LOLLIPOP or later are recorded as the
	 * current wired headset, and the activity hands over to LoginAlexaDialogActivity or
	 * LauncherActivity. Every other non-null product, including wired ones on older releases,
	 * opens its onboarding fragment or device detail flow.
	 */
	private void searchDevice() {
		isDialogOpen = false;
		Product product = (Product) deviceListView.getAdapter().getItem(
				position);
		if (isWiredHeadSetProduct(product)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The headset must be plugged in. Otherwise a toast names the product by replacing the
			// "WiredHeadset" placeholder in the string, and nothing is saved.
			if (!am.isWiredHeadsetOn()) {
				String wiredMsg = getResources().getString(
						R.string.wired_headphones_connect_msg);
				Toast.makeText(getActivity(),
						wiredMsg.replace("WiredHeadset", product.getFriendlyName(getActivity())),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Id of the wired headset recorded last time. When it names a different product and is
			// not "others", that older device is first marked disconnected and flagged as needing
			// setup again.
			String selectedWiredDeviceMacId = mSharedPreferences.getString(
					"wired_headphones_macid", null);
			if (!TextUtils.isEmpty(selectedWiredDeviceMacId)) {
				if (!selectedWiredDeviceMacId.equals(product.getId())
						&& !selectedWiredDeviceMacId.equals("others")) {
					Bundle data1 = new Bundle();
					Device oldDevice = PluginManager.get()
							.getDeviceForProductSpecificId(
									selectedWiredDeviceMacId);
					// Either lookup may return null, and the older device is then left as it is.
					if (oldDevice != null) {
						Product oldProduct = PluginManager.get()
								.getProductForDevice(oldDevice);
						if (oldProduct != null) {
							// Tells the plugin layer the old headset's wired connection ended,
							// then re-registers its info with DISCONNECT true and persists
							// setup_required and friendly_name.
							Bundle dataWired = new Bundle();
							dataWired.putString(
									"discovery_action",
									"wired_headset_disconnected");
							PluginManager.get().registerDeviceUpdate(
									oldProduct.getId(), dataWired);
							data1.putString("DEVICENAME",
									oldProduct.getFriendlyName(getActivity()));
							data1.putBoolean("DISCONNECT", true);

							Device device = oldProduct.registerDeviceInfo(
									getActivity(), oldProduct.getId(), data1);
							device.setupRequired = true;
							device.save(getActivity(), "setup_required", "friendly_name");
							Log.d(TAG, "selectedWiredDevice SPF ="
									+ oldProduct.getId());
						}
					}
				}
			}
			// Registers the chosen product under its own id with only DEVICENAME in the bundle,
			// then saves it as needing setup.
			Bundle data = new Bundle();
			data.putString("DEVICENAME",
					product.getFriendlyName(getActivity()));

			Device device = product.registerDeviceInfo(getActivity(),
					product.getId(), data);
			device.setupRequired = true;
			device.save(getActivity(), "setup_required", "friendly_name");

			// Token map stored as JSON keyed by product id. A missing map, or a missing entry for
			// this id, creates a new token marked "not_registered" and sends the "added_device"
			// event, so that event fires only the first time an id enters the map.
			String deviceTokensHashmap = mSharedPreferences.getString(
					"pref_device_tokens_map", "");

			Gson gson = new Gson();
			HashMap<String, DeviceToken> tokenHashMap;
			DeviceToken deviceToken;

			StringBuilder deviceName = new StringBuilder(
					product.getFriendlyName(getActivity()));
			String deviceMacId = product.getId();

			if(TextUtils.isEmpty(deviceTokensHashmap)){
				tokenHashMap = new HashMap<>();
				deviceToken = new DeviceToken();
				deviceToken.setBtDeviceName(deviceName.toString());
				sendEvent(getActivity(),deviceName.toString(),deviceMacId);
				Log.d(TAG, " sent Device add event wiredHeadSet 2");
				deviceToken.setAmazonReg("not_registered");

			}else {
				// TypeToken keeps the generic HashMap<String, DeviceToken> type so Gson builds
				// DeviceToken values instead of plain maps.
				Type type = new TypeToken<HashMap<String, DeviceToken>>() {}.getType();
				tokenHashMap = gson.fromJson(deviceTokensHashmap, type);

				// Looked up by product id, the same key the token is written back under below.
				deviceToken = tokenHashMap.get(deviceMacId);
				if (deviceToken == null) {
					deviceToken = new DeviceToken();
					deviceToken.setBtDeviceName(deviceName.toString());
					sendEvent(getActivity(),deviceName.toString(),deviceMacId);
					Log.d(TAG, " sent Device add event wiredHeadSet 1");
					deviceToken.setAmazonReg("not_registered");

				}
			}
				// Whether new or existing, the token gets the current name and the login popup
				// flag before the whole map is written back.
				deviceToken.setBtDeviceName(deviceName.toString());
				deviceToken.setLoginPopupShowed(true);
				tokenHashMap.put(deviceMacId, deviceToken);

				String json = gson.toJson(tokenHashMap);


				// The map, wired id and wired name are stored; the id stored here is what the next
				// call compares against.
				mEditor.putString("pref_device_tokens_map", json).apply();
				mEditor.putString("wired_headphones_macid",
						deviceMacId).apply();
				mEditor.putString("wired_headphones_name",
						deviceName.toString()).apply();
				mEditor.commit();

				// A token not in logged-in state sends the user to LoginAlexaDialogActivity;
				// otherwise LauncherActivity starts.
				if(!deviceToken.isLoggedInState()) {
					startActivity(new Intent(getActivity(), LoginAlexaDialogActivity.class));
				}else {
					//Start Main Activity
					Intent intent = new Intent(getActivity(), LauncherActivity.class);
					startActivity(intent);
				}
				// The open down channel is closed now and restarted 2000 ms later through a
				// Handler on this thread's looper. The delayed restart is posted before the
				// activity finishes and does not depend on it.
				AlexaManager.getInstance(getActivity(), "hubble_alexa").closeOpenDownchannel();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						HubbleAlexaManager.getInstance().startDownChannelAndSynchronizedSyncState(true);
					}
				},2000);
				// Stored alerts are reset before the activity closes.
				AlexaAlarmSharedPreferenceHelper.resetAlerts();
				getActivity().finish();
		}else if (product != null) {
			// Onboarding data comes from the attached activity when there is one, and from the
			// application context otherwise.
			Product.OnboardBundle onboardBundle;

			if(mActivity != null){
				onboardBundle = product.getOnboardBundle(mActivity);
			}else{
				onboardBundle = product.getOnboardBundle(LoopApplication.getContext());
			}

			// Enabled onboarding opens a fragment. Whole-id, case-insensitive matches choose the
			// dedicated onboarding fragments, unlike the substring tests in onCreate, and any
			// other product supplies its own root fragment.
			if (onboardBundle.enabled) {
				Fragment fragment = null;
				if (product.getId().equalsIgnoreCase("Drake")
						|| product.getId().equalsIgnoreCase("Drake+")) {
					fragment = DrakeOnBoardingFragment.newInstance(product
							.getId());
				} else if (product.getId().equalsIgnoreCase("Sphere")
						|| product.getId().equalsIgnoreCase("Sphere_headphones")
						|| product.getId().equalsIgnoreCase("Sphere+")
						|| product.getId().equalsIgnoreCase(
								"Sphere+_headphones")) {
					fragment = SphereOnBoardingFragment.newInstance(product.getId());
				} else if (product.getId().equalsIgnoreCase("VerveBuds 500")
						|| product.getId().equalsIgnoreCase("vervebuds_400")
						|| product.getId().equalsIgnoreCase("vervebuds_200")
						|| product.getId().equalsIgnoreCase("vervebuds_300")
						|| product.getId().equalsIgnoreCase("vervebuds_110")
						|| product.getId().equalsIgnoreCase("vervebuds_800")
						|| product.getId().equalsIgnoreCase("vervebuds_100")
						|| product.getId().equalsIgnoreCase("vervebuds_120")
						|| product.getId().equalsIgnoreCase("vervebuds_150")
						|| product.getId().equalsIgnoreCase("vervebuds_250")
						|| product.getId().equalsIgnoreCase("motobuds_charge")
						|| product.getId().equalsIgnoreCase("motobuds_anc")) {
					fragment = VerveBuds500OnBoardingFragment.newInstance(product.getId());
				} else if (product.getId().equalsIgnoreCase("SonicBoost 210")
						|| product.getId().equalsIgnoreCase("sonic_boost_220")
						|| product.getId().equalsIgnoreCase("sonic_boost_230")
						|| product.getId().equalsIgnoreCase("sonic_boost_100")) {
					fragment = SonicBoostOnBoardingFragment.newInstance(product
							.getId());
				} else {
					fragment = product.getAddDeviceRootFragment();
				}

				// A null fragment leaves the user on the list.
				if (fragment != null) {
					try {
						FragmentManager fragmentManager = getFragmentManager();
						if(fragmentManager != null){
							// Replaces this fragment in add_device_container and adds the step to
							// the back stack, so back returns to this list.
							FragmentTransaction transaction = fragmentManager
									.beginTransaction();
							transaction.replace(R.id.add_device_container, fragment);
							transaction.addToBackStack(null);
							transaction.commit();
							// Forces the replace to finish before this method returns.
							fragmentManager.executePendingTransactions();
						}
					} catch (IllegalStateException e) {
						// commit throws IllegalStateException once the activity has saved its
						// state; the error is logged and the user stays on the list.
						Log.e(TAG, "Exception  occurred during fragment commit "+e.getMessage());
					}
				}



			} else {

				// Without onboarding, the flow goes straight to the product's device detail screen
				// and closes the add-device activity; nothing happens when no activity is
				// attached.
				if(mActivity != null){
					Device device = product.getUniqueDevice(mActivity);

					DeviceDetailActivity.doDeviceDetailFlow(mActivity, device);
					mActivity.finish();
				}
			}
		}

	}

	/**
	 * Sizes a row image by screen density bucket and then sets its drawable. For example, HDPI
	 * gives 180 by 180 pixels, and buckets not listed fall back to 360, the XXHDPI size. The view
	 * must already have layout params, which it gets when inflated against a parent.
	 */
	private static void adjustImageViewSize(int imageSrc, ImageView mImageView) {
		switch (LoopApplication.deviceType) {
			case MDPI:

				imageHeight = 120;
				imageWidth = 120;
				break;

			case HDPI:
				imageHeight = 180;
				imageWidth = 180;
				break;

			case XHDPI:
				imageHeight = 240;
				imageWidth = 240;
				break;
			case XXHDPI:
				imageHeight = 360;
				imageWidth = 360;
				break;
			case XXXHDPI:
				imageHeight = 480;
				imageWidth = 480;
				break;
			default:
				imageHeight = 360;
				imageWidth = 360;
				break;

		}

		// requestLayout is needed because changing the params object in place does not trigger a
		// new layout pass.
		mImageView.getLayoutParams().height = imageHeight;
		mImageView.getLayoutParams().width = imageWidth;
		mImageView.requestLayout();
		mImageView.setImageResource(imageSrc);
	}

	/**
	 * Row adapter over one category list; each row's text and image come from the product's
	 * onboard bundle.
	 */
	public static class ProductArrayAdapter extends ArrayAdapter<Product> {
		private final Context context;
		private final List<Product> products;

		public ProductArrayAdapter(Context context, List<Product> products) {
			super(context, R.layout.add_product_list_view, products);
			this.context = context;
			this.products = products;
		}

		/**
		 * Reuses convertView and its ViewHolderItem when given, so findViewById runs only for
		 * newly inflated rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderItem viewHolder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.add_product_list_view, parent, false);
				// well set up the ViewHolder
				viewHolder = new ViewHolderItem();
				viewHolder.addListLayout = (ImageView) convertView
						.findViewById(R.id.add_device_list_layout);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.add_device_product_name);
				viewHolder.description = (TextView) convertView
						.findViewById(R.id.add_device_product_description);
				viewHolder.logo = (ImageView) convertView
						.findViewById(R.id.add_device_icon);
				viewHolder.bgColor = (RelativeLayout)convertView.findViewById(R.id.add_layout_row);
				// store the holder with the view.
				convertView.setTag(viewHolder);
			} else {
				// we've just avoided calling findViewById() on resource
				// everytime
				// just use the viewHolder
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

			// The background alternates by row parity (row 0 gets background_add, row 1
			// background_add2). It is set on every bind because a recycled row keeps whatever
			// background it had.
			if(position%2 == 0){
				viewHolder.bgColor.setBackgroundResource(R.drawable.background_add);
			}else {
				viewHolder.bgColor.setBackgroundResource(R.drawable.background_add2);
			}

			// Name, content description, description and icon all come from the product's onboard
			// bundle, and the icon goes into the view held as addListLayout.
			Product.OnboardBundle onboardBundle = products.get(position)
					.getOnboardBundle(context);
			viewHolder.name.setText(onboardBundle.name);
			viewHolder.name
					.setContentDescription(onboardBundle.name);
			viewHolder.description.setText(onboardBundle.description);
			adjustImageViewSize(onboardBundle.iconResId, viewHolder.addListLayout);

			return convertView;
		}

		/**
		 * Views of one row, stored in the row's tag.
		 */
		static class ViewHolderItem {
			ImageView addListLayout;
			TextView name;
			TextView description;
			ImageView logo;
			RelativeLayout bgColor;
		}

	}

	/**
	 * True only for the listed wired product classes; a null product is an instance of none of
	 * them, so it gives false.
	 */
	boolean isWiredHeadSetProduct(Product product) {
		boolean ret = false;
		if ((product instanceof Tech3WiredProduct)
				|| (product instanceof Squads300WiredProduct)
				|| (product instanceof Pace100Product || product instanceof Pace105Product
				|| product instanceof Pace106Product
				|| product instanceof Pace110Product
				|| product instanceof Pace115Product
				|| product instanceof Pace120Product
				|| product instanceof Pace125Product
				|| product instanceof Pace130Product
				|| product instanceof Pace145Product
				|| product instanceof Pace200Product
				|| product instanceof Pulse2Product
				|| product instanceof Pulse3MaxProduct
				|| product instanceof Pulse3Product
				|| product instanceof Pulse100Product
				|| product instanceof Pulse110Product
				|| product instanceof Pulse120Product
				|| product instanceof Pulse200BassProduct
				|| product instanceof PulseMaxProduct
				|| product instanceof Earbuds2Product
				|| product instanceof Earbuds3Product
				|| product instanceof EarbudsMetal2Product
				|| product instanceof EarbudsMetalProduct || product instanceof EarbudsSportProduct)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Logs the "added_device" analytics event for a newly added device. Nothing is logged unless
	 * both the product name that Constants derives from the friendly name and the id are
	 * non-empty.
	 */
	private void sendEvent(Context context,String friendlyName,String macId){

		// Display name of the default time zone, rendered in English.
		String timeZone = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
		String productName = Constants.getProductName(friendlyName);
		if(!TextUtils.isEmpty(productName)& !TextUtils.isEmpty(macId)){
			Bundle bundle = new Bundle();
			bundle.putString("device_name", productName);
			bundle.putString("device_mac_id",macId);
			// Product id is resolved from the friendly name by AlexaProductID.
			bundle.putString("device_product_id", AlexaProductID.getInstance().getProductID(friendlyName));
			bundle.putString("system_time_zone", timeZone);
			// Locale of the current configuration, turned into text by concatenation.
			bundle.putString("system_locale", "" + context.getResources().getConfiguration().locale);
			Log.d(TAG, "Firebase Event bundle WiredHeadsetAlertActivity ="+bundle);
			FirebaseAnalytics.getInstance(context).logEvent(
					"added_device", bundle);
		}

	}
}
