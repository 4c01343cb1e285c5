/*
 * Builds a card with a switch that turns the device's ring phone feature on or off, with title,
 * description and icon taken from the product's ring phone bundle. getInstance picks one of two
 * layouts, getCardContentsView fills the texts, and then updateContentView syncs the switch to the
 * value stored in the device's slow bundle. A user change saves the new value, logs it through
 * CheckinManager and, when turned on, shows a one-button notice dialog.
 */
package com.jalbebex.loop.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugininterface.R;

/**
 * Lets the user turn the device's ring phone feature on or off.
 */
public class DeviceDetailRingPhoneCard extends BaseDeviceDetailCard {
    private static final String TAG = "LoopUI." + DeviceDetailRingPhoneCard.class.getSimpleName();
    protected View mCardView;
    /**
     * Chosen by getInstance from the id; final, so a card keeps one layout.
     */
    private final int mLayoutResource;
    /**
     * Constructs a new ring phone card using the given layout.
     * @param context
     */
    protected DeviceDetailRingPhoneCard(Context context, int layoutResource) {
        super(context);
        mLayoutResource = layoutResource;
        setType(CardType.INFO);
    }

    public static DeviceDetailRingPhoneCard getInstance(Context context, int id){
        DeviceDetailRingPhoneCard card;
        // Id 0 gets the find-phone layout; any other id gets the ring-phone layout.
        if( id == 0 ){
            card = new DeviceDetailRingPhoneCard(context,R.layout.card_device_find_phone);
        } else {
            card = new DeviceDetailRingPhoneCard(context,R.layout.card_device_ring_phone);
        }
        card.setId(id);
        return card;
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater,mLayoutResource);
        Product.RingPhoneBundle ringPhoneBundle = getProduct().getRingPhoneBundle(mContext);
        TextView titleView = (TextView) mCardView.findViewById(R.id.title);
        // Each view is filled only if the chosen layout contains it, since the two layouts need
        // not share the same views.
        if(titleView != null){
            titleView.setText(ringPhoneBundle.title);
        }
        TextView subtitle = (TextView) mCardView.findViewById(R.id.subtitle);
        if(subtitle != null) {
            subtitle.setText(ringPhoneBundle.description);
        }
        ImageView image = (ImageView) mCardView.findViewById(R.id.ring_image);
        if(image != null) {
            image.setImageResource(ringPhoneBundle.iconResId);
        }
        // Runs after mCardView is set, which updateView needs.
        updateContentView(getDevice());
        return mCardView;
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        updateView(mCardView);
    }

    private void updateView(View view){
        // Read before touching the switch so the stored value, not the switch's old state, decides
        // what is shown.
        boolean checked = readFeatureValue();
        SwitchCompat ringPhone = (SwitchCompat) view.findViewById(R.id.ring_phone_switch);
        if(ringPhone != null) {
            // The switch label repeats the bundle title and is set again on every update.
            ringPhone.setText(getProduct().getRingPhoneBundle(mContext).title);
            ringPhone.setOnCheckedChangeListener(null);
            ringPhone.setChecked(checked);
            // setChecked runs while no listener is attached, so syncing the stored value fires
            // nothing; this call then attaches the listener for user changes.
            ringPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        //always show once it is turned on.
                       showDialog();
                    }
                    // Stored for both on and off, after any dialog is shown.
                    storeFeatureValue(isChecked);
                }
            });
        }
    }

    private void storeFeatureValue(boolean isChecked) {
       Device device = getDevice();
       // Precondition: slowBundle must be non-null here, unlike in readFeatureValue, which returns
       // false for a null bundle.
       device.slowBundle.ringPhoneEnabled = isChecked;
       // Saves under the "bundle_slow" key, then logs the change as RING_PHONE_FEATURE with ON or
       // OFF.
       device.save(mContext, "bundle_slow");
        CheckinManager.getInstance(mContext).logDeviceOp("RING_PHONE_FEATURE", isChecked ? "ON" : "OFF", null, 0L);
    }

    private boolean readFeatureValue() {
        Device device = getDevice();
        if( device.slowBundle == null)
            return false;
        return device.slowBundle.ringPhoneEnabled;
    }
    private void showDialog() {
        Activity activity = (Activity) mCardView.getContext();
        //If the activity is dieing(not saved on disk) or dies, ignore.
        if (activity != null && activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.card_ring_phone_dialog_title);
        // Not cancelable, so the user must press its single button to close it.
        builder.setMessage(R.string.card_ring_phone_dialog_text).setCancelable(false).setNegativeButton(R.string.card_ring_phone_dialog_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // cancel the dialog.
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
