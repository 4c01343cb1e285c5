/*
 * A card that opens DeviceEditFragment for its device, passing the device and the bundle class as
 * serializable arguments under the keys the fragment reads in onCreate.
 */
package com.jalbebex.loop.cards;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.plugin.Device;

public class DeviceEditFragmentCard extends BaseSubfragmentCard {
    private static final String TAG = "LoopUI." + DeviceEditFragmentCard.class.getSimpleName();

    Class mBundleClass;

    public DeviceEditFragmentCard(Context context, Device<?> d, Class bundleClass, String title, String description) {
        super(context, d, title, description);
        mBundleClass = bundleClass;
    }

    @Override
    protected Fragment getFragment(FragmentLauncher launcher) {
        DeviceEditFragment fragment = new DeviceEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("device", getDevice());
        args.putSerializable("bundle_class", mBundleClass);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Whether the card is enabled depends only on the debug flag, not on the device passed in.
     */
    @Override
    protected boolean isEnabled(Device<?> device) {
        return AppConstants.isDebug();
    }
}
