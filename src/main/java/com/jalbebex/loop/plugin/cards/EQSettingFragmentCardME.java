/*
 * Shows a card with a title, a description and a button that sends the SwitchEqControl GAIA
 * command to the current device. getCardContentsView inflates the layout, wires up the button and
 * then calls updateContentView. That method sets the enabled state of the card and its children,
 * and records the device the next click will target. The card counts as enabled when the device is
 * present and connected, and its GAIA link is connected too.
 */
package com.jalbebex.loop.plugin.cards;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jalbebex.loop.BluetoothServiceHelper;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.cards.BaseSubfragmentCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.miscplugin.R;

public class EQSettingFragmentCardME extends BaseSubfragmentCard {
    private static final String TAG = "LoopUI." + EQSettingFragmentCardME.class.getSimpleName();
    private Button eqSettingsButton;



    public Context mContext;
    private TextView mTextTitle;
    private TextView mTextDesc;
    /**
     * Replaced on every updateContentView call, so the button click and the end-of-animation check
     * use the most recently reported device rather than the one given to the constructor.
     */
    private Device mDevice;

    public EQSettingFragmentCardME(Context c, Device device) {
        super(c, device, c.getResources().getString(R.string.eq_settings_title), c.getResources().getString(R.string.eq_desc));
        mContext = c;
        mDevice = device;
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        // mCardView must be set here before updateContentView runs, since that method looks up the
        // title, text1, text2 and meEQSettings views in it and dereferences each one.
        mCardView = getViewForLayout(inflater, R.layout.card_base_action_me);

        mTextTitle = mCardView.findViewById(R.id.title);
        mTextTitle.setText(getTitle());
        mTextDesc = mCardView.findViewById(R.id.text2);
        mTextDesc.setText(getDesc());

        eqSettingsButton = mCardView.findViewById(R.id.meEQSettings);
        eqSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothServiceHelper.sendGaiaCommand(mContext, mDevice, KnownCommand.SwitchEqControl ,null);
                // A disabled button delivers no clicks, so extra taps while the scale-up animation
                // plays do not send the command again. When the animation ends the button takes the
                // device's current enabled state again.
                eqSettingsButton.setEnabled(false);
                Animation scaleUpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale_up);
                scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Checked against mDevice again at the end, so if the device dropped its
                        // connection during the animation the button stays disabled.
                        eqSettingsButton.setEnabled(isEnabled(mDevice));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                eqSettingsButton.startAnimation(scaleUpAnimation);
            }
        });

        updateContentView(getDevice());
        return mCardView;
    }


    @Override
    public void updateContentView(Device<?> device) {
        mDevice = device;
        boolean isEnabled = isEnabled(device);
        mCardView.setEnabled(isEnabled);
        mCardView.findViewById(R.id.title).setEnabled(isEnabled);
        mCardView.findViewById(R.id.text1).setEnabled(isEnabled);
        mCardView.findViewById(R.id.text2).setEnabled(isEnabled);
        mCardView.findViewById(R.id.meEQSettings).setEnabled(isEnabled);
    }

    @Override
    protected void onClicked(Device<?> device) {
        super.onClicked(device);
    }

    @Override
    protected boolean isEnabled(Device<?> device) {

        // Example: connectionState CONNECTED with gaiaState not CONNECTED gives false; a null
        // device gives false before enablerConnectionState is read.
        return device != null &&
                device.connectionState == ConnectionState.CONNECTED &&
                device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;


    }

    @Override
    protected Fragment getFragment(FragmentLauncher launcher) {
        // This card supplies no fragment; its action is the button's GAIA command.
        return null;
    }


}
