/*
 * Shows one on/off switch for a single setting key of a paired device and keeps it in step with
 * the device's stored setting. getCardContentsView inflates the toggle layout, sets the title and
 * attaches a change listener that writes the chosen state into the primary and secondary bundles
 * and sends a setting command to each. It then calls updateContentView, which enables the views
 * from isEnabled, stores the device and calls readSettingValue to set the switch from the primary
 * device's bundle. The views are created in getCardContentsView, so updateContentView needs that
 * call to have run first. The listener and readSettingValue share mReadingSetting, so a value read
 * from the device is not written back.
 */
package com.jalbebex.loop.plugin.cards;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalbebex.loop.cards.BaseSubfragmentCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SettingBundle;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.util.Log;

public class SettingFragmentCard<T extends SettingBundle> extends BaseSubfragmentCard {

    private static final String TAG = "LoopUI." + SettingFragmentCard.class.getSimpleName();
    private int mXmlRes;

    SwitchCompat toggleButton;
    String mToggleTitle;
    String mToogleKey;
    /**
     * Device whose pair is looked up on each read and on each switch change; every
     * updateContentView call replaces it.
     */
    Device mDevice;
    Context mContext;
    /**
     * True only while readSettingValue sets the switch, which tells the change listener to skip
     * writing and sending.
     */
    boolean mReadingSetting;

    public SettingFragmentCard(Context context, Device<?> device, String toogleKey,
                               String toggleTitle) {
        // The card title and description come from fixed resources, so only the switch title and
        // key differ between instances.
        super(context, device,
                R.string.drake_title_additional_settings,R.string.drake_desc_additional_settings);
        mXmlRes = R.xml.drake_settings;
        mContext = context;
        mToggleTitle = toggleTitle;
        mToogleKey = toogleKey;
        mDevice = device;
    }

    @Override
    protected boolean isEnabled(Device<?> device) {
        // True only when the product reports the device connected, reports isSettingsConnected
        // true and has no OTA running; a null product gives false. A product that is not a
        // DrakeProduct is cast to DrakePlusProduct and checked the same way.
        Product product = getProduct();
        if (product != null) {
            if(product instanceof  DrakeProduct) {
                DrakeProduct drakeProduct = (DrakeProduct) product;
                return drakeProduct.isConnected(device, mContext) &&
                        drakeProduct.isSettingsConnected(mContext, device)
                        && !drakeProduct.isOTARunning((Device) device, mContext);
            } else {
                DrakePlusProduct drakeProduct = (DrakePlusProduct) product;
                return drakeProduct.isConnected(device, mContext) &&
                        drakeProduct.isSettingsConnected(mContext, device)
                        && !drakeProduct.isOTARunning((Device) device, mContext);
            }
        }
        return false;
    }

    protected Fragment getFragment(FragmentLauncher launcher) {
        return null;
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_base_toggle);

        TextView textView = (TextView) mCardView.findViewById(android.R.id.title);
        textView.setText(mToggleTitle);

        toggleButton = (SwitchCompat) mCardView.findViewById(android.R.id.toggle);

        //Checked by default.
        toggleButton.setChecked(true);

        // Writes the new state into both bundles and sends a setting command to each device.
        // Nothing is written or sent when the pair has no secondary device, or while the stored
        // value is being read.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                if (mReadingSetting)
                    return;
                EnableState enableState;

                // The pair is built from mDevice at the moment of the change, so it follows the
                // device last given to updateContentView.
                DrakeProduct.DrakePair drakePair = new DrakeProduct.DrakePair(mContext, mDevice);

                if (state)
                    enableState = EnableState.ENABLED;
                else
                    enableState = EnableState.DISABLED;

                if (drakePair.getSecondaryDevice() != null) {
                    drakePair.getPrimaryDevice().productBundle.setEnableSetting(mToogleKey, enableState);
                    drakePair.getSecondaryDevice().productBundle.setEnableSetting(mToogleKey, enableState);
                    // Both bundles are updated before either command goes out, so each command is
                    // sent with a bundle that already holds the new state.
                    DrakeProduct.sendSettingCommand(mContext.getApplicationContext(), drakePair.getPrimaryDevice(), (SettingBundle) drakePair.getPrimaryDevice().productBundle);
                    DrakeProduct.sendSettingCommand(mContext.getApplicationContext(), drakePair.getSecondaryDevice(), (SettingBundle) drakePair.getSecondaryDevice().productBundle);
                }
            }
        });

        mCardView.setClickable(true);

        // Runs after the listener is attached; readSettingValue keeps the listener from acting
        // when the stored state differs from the default checked state.
        updateContentView(getDevice());

        return mCardView;
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);

        boolean enabled = isEnabled(device);

        mCardView.setEnabled(enabled);
        mCardView.findViewById(android.R.id.title).setEnabled(enabled);
        mCardView.findViewById(android.R.id.text1).setEnabled(enabled);
        mCardView.findViewById(android.R.id.toggle).setEnabled(enabled);

        // Must come before readSettingValue, which builds the pair from mDevice.
        mDevice = device;

        readSettingValue();
    }

    private void readSettingValue() {
        DrakeProduct.DrakePair drakePair = new DrakeProduct.DrakePair(mContext, mDevice);
        // Stays false, so the switch shows off, when there is no primary device or that device has
        // no bundle.
        boolean state = false;
        EnableState enableState;

        if (drakePair.getPrimaryDevice() != null && drakePair.getPrimaryDevice().productBundle != null) {
            enableState = drakePair.getPrimaryDevice().productBundle.getEnableSetting(mToogleKey);

            // ENABLING counts as on. For example, a stored ENABLING sets state to true and the
            // switch shows checked, and because mReadingSetting is set, nothing is sent.
            if (enableState == EnableState.ENABLED || enableState == EnableState.ENABLING)
                state = true;

            if (enableState != EnableState.ENABLED)
                enableState = EnableState.DISABLED;

            Log.d(TAG, "Write Preference key "+ mToogleKey + " state " + state);
        }

        // CompoundButton calls the change listener when this changes the state, so the flag keeps
        // the read value from being written and sent.
        mReadingSetting = true;
        toggleButton.setChecked(state);
        mReadingSetting = false;

        // Overrides the enabled state that updateContentView gave the toggle: the switch is usable
        // only when both devices exist and both report CONNECTED, even if isEnabled returned true.
        if (drakePair.getPrimaryDevice() != null && drakePair.getSecondaryDevice() != null) {

            if (drakePair.getPrimaryDevice().connectionState == ConnectionState.CONNECTED
                    && drakePair.getSecondaryDevice().connectionState == ConnectionState.CONNECTED) {

                toggleButton.setEnabled(true);
            }else
                toggleButton.setEnabled(false);
        }else
            toggleButton.setEnabled(false);
    }
}
