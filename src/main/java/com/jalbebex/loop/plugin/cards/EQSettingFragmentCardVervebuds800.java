/*
 * Shows a card with a title and an equalizer image for a device. Tapping anywhere on the card
 * plays a scale-up animation on the title and opens an activity found by class name at run time.
 * getCardContentsView inflates the layout, attaches the click listener and calls
 * updateContentView. That method sets the enabled flags and swaps the image between its enabled
 * and disabled drawables. Enabled here means only that the device is present and CONNECTED; no
 * GAIA state is checked.
 */
package com.jalbebex.loop.plugin.cards;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.loop.cards.BaseSubfragmentCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.miscplugin.R;

public class EQSettingFragmentCardVervebuds800 extends BaseSubfragmentCard {
    private static final String TAG = "LoopUI." + EQSettingFragmentCardVervebuds800.class.getSimpleName();

    public Context mContext;
    private TextView mTextTitle;
    private ImageView mEqImage;

    private Device mDevice;

    public EQSettingFragmentCardVervebuds800(Context c, Device device) {
        super(c, device, c.getResources().getString(R.string.equalizer_settings), c.getResources().getString(R.string.eq_desc));
        mContext = c;
        mDevice = device;
    }
    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        // The layout must contain views with ids title and detail_eqsetting_image, since both are
        // dereferenced here and in updateContentView.
        mCardView = getViewForLayout(inflater, R.layout.card_device_detail_eq_800);
        mTextTitle = mCardView.findViewById(R.id.title);
        mTextTitle.setText(getTitle());

        mEqImage = mCardView.findViewById(R.id.detail_eqsetting_image);

        // The whole card is the click target. updateContentView disables mCardView when the device
        // is not connected, and taps on a disabled view do not reach this listener.
        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation scaleUpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale_up);
                scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Sets the title enabled whatever the device state; the next
                        // updateContentView call brings it back in line with isEnabled.
                        mTextTitle.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mTextTitle.startAnimation(scaleUpAnimation);

                try {
                    // The activity class is resolved by name at run time. If it cannot be found,
                    // the stack trace is printed and nothing is opened, though the title animation
                    // has already started.
                    Class clazz = Class.forName("com.drabenia.page.activity.EqualiserPerSetActivity");
                    Intent intent = new Intent(mContext, clazz);
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // Context that is not an Activity, which mContext may be.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        updateContentView(getDevice());

        // The drawable is chosen from the device state at inflation. Later updateContentView
        // calls refresh it along with the enabled flags.
        if (isEnabled(getDevice()))
            mEqImage.setImageResource(R.drawable.eq_settings_detail);
        else
            mEqImage.setImageResource(R.drawable.detail_eq_disable);

        return mCardView;
    }


    @Override
    public void updateContentView(Device<?> device) {
        mDevice = device;
        boolean isEnabled = isEnabled(device);
        mCardView.setEnabled(isEnabled);
        mCardView.findViewById(R.id.title).setEnabled(isEnabled);
        mCardView.findViewById(R.id.detail_eqsetting_image).setEnabled(isEnabled);
        mEqImage.setImageResource(isEnabled ? R.drawable.eq_settings_detail : R.drawable.detail_eq_disable);
    }

    @Override
    protected void onClicked(Device<?> device) {
        super.onClicked(device);
    }

    @Override
    protected boolean isEnabled(Device<?> device) {

        return device != null &&
                device.connectionState == ConnectionState.CONNECTED ;
               


    }

    @Override
    protected Fragment getFragment(FragmentLauncher launcher) {
        return null;
    }


}
