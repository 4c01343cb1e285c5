/*
 * Builds a gallery-item view that summarises one device. getSummaryView inflates the layout on its
 * first call, fills it through setItem with the icon, name and connection status, and returns the
 * same cached view on every later call. Subclasses can override setItem to change how the view is
 * filled, since getSummaryView itself is final.
 */
package com.jalbebex.loop.setup;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugininterface.R;

public class BaseSummaryView {
    protected final Context mContext;
    protected final Device<?> mDevice;
    protected final Product mProduct;
    /**
     * Null until the first getSummaryView call and never rebuilt after that, so later changes to
     * the device appear only if setItem is called again on this view.
     */
    protected View mSummaryView;

    public BaseSummaryView(Context ctx, Device<?> device, Product product) {
        this.mContext = ctx;
        this.mDevice = device;
        this.mProduct = product;
    }

    public final View getSummaryView() {
        if (mSummaryView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the inflater does not apply the layout params from the
            // XML root.
            mSummaryView = inflater.inflate(R.layout.device_gallery_item, null);
            setItem(mDevice, mProduct, mSummaryView);
        }
        return mSummaryView;
    }

    protected void setItem(final Device<?> device, final Product product, View convertView) {
        ImageView ivDeviceIcon = (ImageView) convertView.findViewById(R.id.device_image);
        ivDeviceIcon.setImageResource(product.getImageId(mContext, device));
        ivDeviceIcon.setContentDescription(product.getFriendlyName(mContext, device));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Transition names exist only from Lollipop onward. Appending _id gives each device's
            // image its own name, for example _id 7 gives PRODUCT_IMAGE7.
            ivDeviceIcon.setTransitionName("PRODUCT_IMAGE" + device._id);
        }

        if (AppConstants.isDebug()) {
            ((TextView) (convertView.findViewById(R.id.device_address)))
                    .setText(device.productSpecificId);
        }
        TextView deviceName = (TextView) convertView.findViewById(R.id.device_name);
        String friendlyName = device.friendlyName;

        // A null or empty stored name falls back to the product's friendly name for this device.
        deviceName.setText(TextUtils.isEmpty(friendlyName) ? product.getFriendlyName(mContext, device) : friendlyName);

        TextView connectStatus = (TextView) convertView.findViewById(R.id.device_status);

        // Any other state, including null, falls through to the disconnected text.
        if (device.connectionState == ConnectionState.CONNECTED) {
            connectStatus.setText(R.string.text_connected);
        } else if (device.connectionState == ConnectionState.CONNECTING) {
            connectStatus.setText(R.string.button_connecting);
        } else {
            connectStatus.setText(R.string.text_disconnected);
        }
    }
}
