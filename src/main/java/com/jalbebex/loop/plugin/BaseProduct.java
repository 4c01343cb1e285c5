/*
 * Base for products that keep their devices as rows in the device content provider, each tied to
 * this product's id. A product-specific bundle class, given to the constructor, is instantiated
 * reflectively for new devices and used to decode rows from cursors. The lookup methods query by
 * row id or by product-specific id, return the first row, and close the cursor.
 * getOrCreateDeviceForProductSpecificId combines lookup with newDevice, so callers always receive
 * a device they can fill and save.
 */
package com.jalbebex.loop.plugin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.jalbebex.loop.device.EnablerConnectionState;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.util.Log;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public abstract class BaseProduct<T> implements Product, Serializable {
    private static final String TAG = "LoopUI." + BaseProduct.class.getSimpleName();
    /**
     * Stored in each device's product_name column; clearDevices and the product-specific lookup
     * both filter rows by it.
     */
    protected final String mId;
    protected final Class<T> mBundleClass;

    public BaseProduct(Class<T> aBundleClass, String aId) {
        mId = aId;
        mBundleClass = aBundleClass;
    }




    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Intent getActivityIntentForLaunchIntent(Context aContext, Intent mLaunchIntent) {
        return null;
    }


    @Override
    public Device<T> getDevice(Cursor aCursor) {
        return Device.fromCursor(aCursor, mBundleClass);
    }

    @Override
    public void clearDevices(Context aContext) {
        // Removes every stored device whose product_name equals this product's id, and no others.
        aContext.getContentResolver().delete(DeviceContentProvider.DEVICES_URI,
                "product_name=?",
                new String[] {
                    getId()
                }
        );
    }


    /**
     * Builds an in-memory device with fresh bundles and connection states, tagged with this
     * product's id. The product bundle comes from the bundle class's public no-argument
     * constructor. If that fails, the error is logged and the product bundle is left unset.
     */
    protected Device<T> newDevice(String aProductSpecificId) {
        Device<T> device = new Device<T>();
        device.slowBundle = new SlowBundle();
        device.fastBundle = new FastBundle();
        try {
            Constructor<T> ctor = mBundleClass.getConstructor();
            device.productBundle = ctor.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "No default constructor somehow?");
        }

        device.productName = getId();
        device.productSpecificId = aProductSpecificId;
        device.enablerConnectionState = new EnablerConnectionState();
        return device;
    }

    public Device<T> getOrCreateDeviceForProductSpecificId(ContentResolver aContentResolver,
            String aProductSpecificId) {
        Device<T> device = getDeviceForProductSpecificId(aContentResolver, aProductSpecificId);
        // Returns the stored device if one exists; otherwise returns a new one that is not stored
        // until the caller saves it.
        return (device == null) ? newDevice(aProductSpecificId) : device;
    }

    public Device<T> getDeviceForId(ContentResolver aContentResolver, Long aId) {
        Cursor c = aContentResolver.query(DeviceContentProvider.DEVICES_ID_URI(aId),
                null, null, null, null);
        if (c != null) {
            try {
                // When several rows share the id, the first is used and a warning is logged; the
                // finally block closes the cursor even on this early return.
                if (c.moveToFirst()) {
                    if (c.getCount() > 1) {
                        Log.w(TAG, "More than 1 device with id: " + aId);
                    }
                    return getDevice(c);
                }
            }
            finally {
                if (c != null) c.close();
            }
        }
        return null;
    }
    public Device<T> getDeviceForProductSpecificId(ContentResolver aContentResolver,
            String aProductSpecificId) {
        // The selection filters on both product_name and product_specific_id, so only this
        // product's rows are returned.
        Cursor c = aContentResolver.query(DeviceContentProvider.DEVICES_URI,
                null, "product_name=? AND product_specific_id=?",
                new String[] {
                    getId(), aProductSpecificId
                }, null);
        if (c  != null) {
            try {
                if (c.moveToFirst()) {
                    if (c.getCount() > 1) {
                        Log.w(TAG, "More than 1 device with product id: " + aProductSpecificId);
                    }
                    return getDevice(c);
                }
            }
            finally {
                if (c != null) c.close();
            }
        }
        return null;
    }
}
