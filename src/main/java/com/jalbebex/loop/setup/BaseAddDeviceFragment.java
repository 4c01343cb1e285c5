/*
 * Base class for the add-device setup fragments. On attach it casts the host activity to
 * OnAddDeviceListener and keeps it in mListener, so subclasses can report a finished device and
 * look up a Product by brand. A caller can also hand over a device through setTargetDevice.
 */
package com.jalbebex.loop.setup;

import android.app.Activity;
import android.app.Fragment;

import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;

public class BaseAddDeviceFragment extends Fragment {

    private static final String TAG = "LoopUI." + BaseAddDeviceFragment.class.getSimpleName();
    /**
     * Null until onAttach runs; if the host activity does not implement the interface, attaching
     * fails with a ClassCastException.
     */
    protected OnAddDeviceListener mListener;
    protected Device mTargetDevice;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OnAddDeviceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    public void setTargetDevice(Device device) {
        this.mTargetDevice = device;
    }


    public interface OnAddDeviceListener {
        public void onAddDeviceFinished(Device result);
        public Product getProduct(String brand);
    }
}
