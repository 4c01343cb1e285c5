/*
 * Describes the VerveLoop2+ device, with fixed names and images plus a settings link over the GAIA
 * protocol carried on Bluetooth SPP. The settings state is read from the device's
 * enablerConnectionState.gaiaState. Connecting and disconnecting go through
 * BluetoothServiceHelper, with GaiaEnabled as the enabler class. getConnectCommands lists the GAIA
 * queries for a connection. In debug builds the detail screen also gets cards that send GAIA
 * commands by hand.
 */
package com.jalbebex.loop.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BluetoothServiceHelper;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.gaia.GaiaTransport;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.cards.GaiaDebugCard;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VerveLoop2PlusProduct extends BaseBtProduct<VerveLoopTwoPlusBundle> implements SettingsConnection, GaiaEnabled {

	private static final String TAG = "LoopUI."
			+ VerveLoop2PlusProduct.class.getSimpleName();

	private static final HashSet<String> sModelNames = Sets
			.newHashSet("VerveLoop2+");
	
	/**
	 * Four adjacent ranges, each with a lower and upper bound and a fraction. Each upper bound
	 * equals the next lower bound, so the table covers 0 to 6500 with no gaps; for example, 3800
	 * lies in the third range, which carries 0.7.
	 */
	private static final ArrayList<BatteryBucket> sBatteryBuckets = new ArrayList<BatteryBucket>();

	static {
		sBatteryBuckets.add(new BatteryBucket(0, 3540, 0.1f));
		sBatteryBuckets.add(new BatteryBucket(3540, 3700, 0.3f));
		sBatteryBuckets.add(new BatteryBucket(3700, 3900, 0.7f));
		sBatteryBuckets.add(new BatteryBucket(3900, 6500, 1.0f));
	}

	public VerveLoop2PlusProduct() {
		super(VerveLoopTwoPlusBundle.class, "verveLoopTwoPlus", sModelNames);
	}

	/**
	 * Nothing is copied into the device, so the bundle keeps the default voice-prompt and vibrate
	 * states.
	 */
	@Override
	protected void populateDevice(Context ctx, Device<VerveLoopTwoPlusBundle> device,
			BluetoothDeviceDelegate delegate, Bundle extras) {

	}
	
	@Override
	public String getFriendlyName(Context ctx) {
		return ctx.getString(R.string.verve_loop_two_plus_friendly_name);
	}
	
	@Override
	public String getFriendlyName(Context ctx, Device<?> device) {
		return ctx.getString(R.string.verve_loop_two_plus_friendly_name);
	}

	@Override
	public String getSearchTitle(Context ctx) {
		return ctx.getString(R.string.verve_loop_two_plus_search_string);
	}

	@Override
	public String getSearchSubTitle(Context ctx) {
		return ctx.getString(R.string.verve_loop_two_plus_search_string2);
	}

	@Override
	public int getImageId(Context ctx, Device<?> device) {
 		return R.drawable.scan_loop2_plus;
	}

	@Override
	public int getImageId(Context ctx, String name) {
		return R.drawable.scan_loop2_plus;

	}

	@Override
	public int getDeviceDetailImageId(Context ctx, String name) {
		return R.drawable.scan_loop2_plus;
	}
	
	@Override
	public int getBackgroudImageId(Device<?> device) {
		return 0;
	}

	@Override
	public String getDeviceFoundText(Context ctx, String name) {
		return ctx.getString(R.string.text_found_verveLoop2_plus);
	}

	@Override
	public OnboardBundle getOnboardBundle(Context ctx) {
		OnboardBundle bundle = new OnboardBundle(); 
		bundle.description = ctx.getString(R.string.verve_loop_two_plus_product_description);
		bundle.name = ctx.getString(R.string.verve_loop_two_plus_product_name);
        bundle.iconResId = R.drawable.scan_loop2_plus;
		// The setup image is a different drawable from the icon, which is shared with the search
		// and detail images.
		bundle.setupImage = R.drawable.o2_setup;
        bundle.setupDescription = ctx.getString(R.string.bluetooth_setup_description_red_and_blue);
		bundle.enabled = true;
		return bundle;
	}

	@Override
	public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context ctx) {
		List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, ctx);
		// Keeps the base cards except the one with this id.
		CardUtils.removeCard(cards, -1107296254);
        // Only debug builds get the two debug cards, one for the battery-level query and one for
        // the power-configuration query.
        if (AppConstants.isDebug())   {
            cards.add(new GaiaDebugCard(ctx, device, "Get Battery", "Get battery level", KnownCommand.GetCurrentBatteryLevel, null));
            cards.add(new GaiaDebugCard(ctx, device, "power config", "Get", KnownCommand.GetPowerConfiguration, null));
        }
		return cards;
	}

	@Override
	public RingPhoneBundle getRingPhoneBundle(Context ctx) {
		return null;
	}

	@Override
	public String getHelpLink() {
		return "verveloop2+";
	}

	@Override
	public Set<Integer> getBluetoothProfileProxies() {
		return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
	}

    @Override
    public GaiaTransport getTransport() {
        return GaiaTransport.BT_SPP;
    }

    @Override
    public List<KnownCommand> getConnectCommands() {
        // Builds a new mutable list on each call with five GAIA queries: application version, API
        // version, RSSI, voice-prompt control and battery level.
        return Lists.newArrayList(KnownCommand.GetApplicationVersion,
                KnownCommand.GetApiVersion,
                KnownCommand.GetCurrentRssi,
                KnownCommand.GetVoicePromptControl,
                KnownCommand.GetCurrentBatteryLevel);
    }

    @Override
    public boolean isSettingsConnected(Context ctx, Device<?> device) {
    	// Only CONNECTED counts; any other state, including one still in progress, returns false.
    	// device and its enablerConnectionState must be non-null.
    	return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
    }

    /**
     * Returns the raw GAIA state, including states in between, for callers that need more than
     * isSettingsConnected's true or false.
     */
    public ConnectionState getSettingsConnectionState(Context ctx, Device<?> device) {
    	return device.enablerConnectionState.gaiaState;
    }
    
	@Override
	public void connectSettings(Context ctx, Device<?> device) {
		// Passing GaiaEnabled tells the helper which enabler's link to open; disconnectSettings
		// passes the same class to close it.
		BluetoothServiceHelper.gaiaConnect(ctx, device, GaiaEnabled.class);
	}

	public void disconnectSettings(Context ctx, Device<?> device) {
		BluetoothServiceHelper.disconnect(ctx, device, GaiaEnabled.class);
	}

	@Override
	protected boolean deleteOnUnpair() {
		return true;
	}

}
