/*
 * Fills a device detail header with the device name, a product image sized for the screen density,
 * the connection status text and icon, and the battery percentage. On Lollipop and later it also
 * sets transition names for shared-element animations. getCardContentsView inflates the layout
 * into mCardView and then calls updateContentView, which reads all its views from mCardView, so
 * the layout must be inflated first. The density and image size fields are static, so all
 * instances share them and each update overwrites them.
 */
package com.jalbebex.loop.cards;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.Log;

public class DeviceHeaderCard extends BaseDeviceDetailCard {

    private static final String TAG = "LoopUI." + DeviceHeaderCard.class.getSimpleName();
    Context mContext;
    /**
     * These fields are static, so they are shared across every header card; adjustImageViewSize is
     * static and reads densityType from here.
     */
    private static AppConstants.deviceType densityType;
    private static int imageWidth ;
    private static int imageHeight;
    protected View mCardView;
    /**
     * This is the layout resource inflated by getCardContentsView; the one-argument constructor
     * uses device_detail_header.
     */
    private final int mLayoutResource;

    public DeviceHeaderCard(Context context) {
        this(context, R.layout.device_detail_header);
    }

    public DeviceHeaderCard(Context context, int id) {
        super(context);
        mLayoutResource = id;
        mContext = context;
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        Product product = getProduct();
        // With no device or no product, nothing is changed after the superclass update, and the
        // views keep whatever they showed before.
        if (device == null || product == null) {
            return;
        }

        TextView deviceName = (TextView) mCardView.findViewById(R.id.device_name);
        // A user-set friendly name wins; if it is null or empty, the product's name for this
        // device is used.
        if (!TextUtils.isEmpty(device.friendlyName)) {
            deviceName.setText(device.friendlyName);
        } else {
            deviceName.setText(product.getFriendlyName(mContext, device));
        }
        ImageView deviceImage = (ImageView) mCardView.findViewById(R.id.device_image);

        //Adjust The Image View size according to density and resolution of device
        densityType  = AppConstants.getDeviceDensity(mContext);
        // densityType must be stored just before this call because the static method picks the
        // image size from that field.
        adjustImageViewSize(product.getImageId(mContext, device),deviceImage);

        Log.v(TAG, "Connection state: " + device.connectionState);
        TextView deviceStatusText = (TextView) mCardView.findViewById(R.id.device_status_text);
        ImageView deviceStatusImage = (ImageView) mCardView.findViewById(R.id.device_staus_image);
        TextView deviceBatteryText = (TextView) mCardView.findViewById(R.id.device_battery_stauts);
        TextView deviceBatteryTextHeader = (TextView) mCardView.findViewById(R.id.device_battery_stauts_header);
        // batteryLevel is scaled as a fraction, and intValue truncates: 0.5 gives " 50%" and 0.257
        // gives " 25%". The text is set in any state, but it is only made visible when the device
        // is connected.
        if(device.fastBundle.batteryLevel!=null){
            Float batteryText = device.fastBundle.batteryLevel * 100F;
            deviceBatteryText.setText(" "+batteryText.intValue() + "%");
        }
        if (device.connectionState == ConnectionState.CONNECTED) {
            deviceStatusText.setText(R.string.text_connected);
            deviceBatteryText.setVisibility(View.VISIBLE);
            deviceBatteryTextHeader.setVisibility(View.VISIBLE);
            deviceStatusImage.setImageResource(R.drawable.connected);
        }  else if(device.connectionState == ConnectionState.CONNECTING){
            deviceStatusText.setText(R.string.button_connecting);
            deviceBatteryText.setVisibility(View.INVISIBLE);
            deviceBatteryTextHeader.setVisibility(View.INVISIBLE);
        }else {
            deviceBatteryText.setVisibility(View.INVISIBLE);
            deviceBatteryTextHeader.setVisibility(View.INVISIBLE);
            deviceStatusText.setText(R.string.text_disconnected);
            deviceStatusImage.setImageResource(R.drawable.notconnected);
        }



        // The product name is matched case-insensitively on "ones". For a logical parent, each
        // pair's first element must be a Long device id, and the product must be a BaseProduct for
        // the lookup cast to succeed.
        if(product.getFriendlyName(mContext,device).toLowerCase().contains("ones")) {
            ContentResolver cr = mContext.getApplicationContext().getContentResolver();

            if(device.isLogicalParent()) {
                for (Pair d: device.getChildrenIdForSameParent(cr, device._id)) {
                    long devId = (Long)d.first;
                    Device dev = ((BaseProduct)product).getDeviceForId(cr, devId);
                    String s = dev.slowBundle.softwareVersion;
                }
            }
        }
        // The image, name and status names include the device id, so they are unique per device,
        // while the three background names are the same for every device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Transitions
                deviceImage.setTransitionName("PRODUCT_IMAGE" + device._id);
                mCardView.findViewById(R.id.top_background).setTransitionName("TOP_BG");
                mCardView.findViewById(R.id.bottom_background).setTransitionName("BOTTOM_BG");
                mCardView.findViewById(R.id.detail_header).setTransitionName("HEADER_BG");
                deviceName.setTransitionName("DEVICE_NAME" + device._id);
                deviceStatusText.setTransitionName("DEVICE_STATUS" + device._id);
        }
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        // mCardView must be assigned before updateContentView, because that method finds every
        // view through it.
        mCardView = getViewForLayout(inflater, mLayoutResource);
        updateContentView(getDevice());
        return mCardView;
    }
    /*
     * This method will check the screen density and set image view size according to class
     */
    private static void adjustImageViewSize(int imageId, ImageView deviceImage){

        // Density buckets map to square sizes in pixels: MDPI 120, HDPI 180, XHDPI 240, XXHDPI
        // 360, XXXHDPI 480. Any other value, for example a null-free unlisted bucket, falls back
        // to 360.
        switch (densityType){
            case XXXHDPI :
                imageWidth = 480;
                imageHeight = 480;
                break;
            case XXHDPI :
                imageWidth = 360;
                imageHeight = 360;
                break;
            case XHDPI :
                imageWidth = 240;
                imageHeight = 240;
                break;
            case HDPI  :
                imageWidth = 180;
                imageHeight = 180;
                break;
            case MDPI :
                imageWidth = 120;
                imageHeight = 120;
                break;
            default:
                imageWidth = 360;
                imageHeight = 360;
                break;
        }
        // The existing layout params are changed in place, so the image must already have params
        // from inflation; requestLayout makes the new size take effect.
        deviceImage.getLayoutParams().height  = imageHeight ;
        deviceImage.getLayoutParams().width = imageWidth ;
        deviceImage.requestLayout();
        deviceImage.setImageResource(imageId);
    }
}
