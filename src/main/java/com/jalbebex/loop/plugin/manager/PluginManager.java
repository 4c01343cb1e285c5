/*
 * Loads the app's product plugins by reflection when the singleton is first built, keeps the
 * enabled ones in a fixed list, and routes device lookups, discovery updates, sign-in, sign-out
 * and launch intents to them. Device rows live in DeviceContentProvider, and each row's
 * product_name column holds a Product id. Lookups read that column, find the matching Product, and
 * let that Product build the Device from the cursor. After construction a posted task deletes rows
 * of products that are not loaded. On the first run it also rewrites product_name for a few known
 * product_specific_name values, and a shared preference flag keeps that rewrite from running
 * again. The scan and heartbeat flags are cached lazily, and the last fetched phone location is
 * shared across discovery updates.
 */
package com.jalbebex.loop.plugin.manager;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.jalbebex.loop.LoopApplication;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.location.LocationProvider;
import com.jalbebex.loop.location.LocationProviderManager;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.enablers.BleEnabled;
import com.jalbebex.loop.plugin.enablers.BluetoothEnabled;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.plugin.ota.OtaUtil;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class PluginManager {
    final static String TAG = "LoopUI." + PluginManager.class.getSimpleName();
    /**
     * Created with no arguments, so it is bound to the Looper of the thread that first calls
     * get(). Its only use here is to run removeUnknownDevices after construction.
     */
    Handler mHandler;
    private static PluginManager sInstance;
    private final Context mContext;
    private final List<Product> mProducts;
    private LocationProvider mLocationProvider;
    /**
     * Set to true when any enabled product implements OtaEnabled; notifySigninCompleted reads it
     * to decide whether to connect the OTA service.
     */
    private boolean mUseOtaService = false;
    /**
     * A null here means "not computed yet". Since mProducts never changes after construction, the
     * value is computed once and then reused.
     */
    private Boolean mAllowHeartbeat = null;
    private Boolean mAllowScan = null;
    /**
     * Refreshed only on connection-type discovery events, but attached to every update, so it may
     * be stale or null.
     */
    private DeviceLocation mRecentLocation;

    private PluginManager(Context context) {
        mContext = context;
        mHandler = new Handler();
        audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        // String array resource listing the product class names
        String[] productClassNames = context.getResources().getStringArray(
                2130903041);
        List<Product> products = new ArrayList<Product>();
        for (String productClassName : productClassNames) {
            boolean productLoaded = false;
            try {
                Class<?> cls = Class.forName(productClassName);
                // This class name is not instantiated directly. Its getSupportedProducts(Context)
                // is called reflectively and returns further class names, and each of those is
                // built through its public no-argument constructor.
                if(cls.getSimpleName().equals("XClockProduct")) {
                    Method m = cls.getDeclaredMethod("getSupportedProducts", new Class[]{Context.class});
                    String[] subProducts = (String[]) m.invoke(cls, mContext);
                    for(String subProductClassName: subProducts) {
                        Product product = (Product) Class.forName(subProductClassName).getConstructor().newInstance();
                        products.add(product);
                    }
                } else {
                    Product product = (Product) cls.getConstructor().newInstance();
                    products.add(product);
                }


                // Reached only after every class for this entry is instantiated. Any of the caught
                // reflection exceptions leaves this false, so one bad class name aborts
                // construction with a RuntimeException. Exceptions not caught here, such as a
                // failed cast to Product, propagate unchanged.
                productLoaded = true;
                Log.d(TAG, "Product loaded: " + productClassName);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Product not loaded a: " + productClassName);

            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Product not loaded b: " + productClassName);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Product not loaded c: " + productClassName);
            }
            catch (InstantiationException e) {
                Log.e(TAG, "Product not loaded d: " + productClassName);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Product not loaded e: " + productClassName);
            }
            if (!productLoaded) {
                throw new RuntimeException("Failed to load product: "
                        + productClassName);
            }
        }

        // Only products whose isEnabled(Context) returns true are kept; every later lookup and
        // query sees only these.
        List<Product> enabledProducts = new ArrayList<Product>();
        for (Product product : products) {
            if (product.isEnabled(mContext)) {
                enabledProducts.add(product);
                if(product instanceof OtaEnabled) {
                    mUseOtaService = true;
                }
            }
        }
        // Wrapped so that callers of getSupportedProducts cannot alter the list the whole manager
        // iterates over.
        mProducts = Collections.unmodifiableList(enabledProducts);
        // This may yield null; getLocation asks the provider manager again when it is still null.
        mLocationProvider = LocationProviderManager.getProvider(mContext);
        // Posting defers the database cleanup to a later pass of the handler's looper instead of
        // running it inside the constructor.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                removeUnknownDevices();
            }
        });
    }

    /**
     * Lazy singleton. Synchronization keeps concurrent first calls from building two instances.
     */
    public static synchronized PluginManager get() {
        if (sInstance == null) {
            sInstance = new PluginManager(LoopApplication.getContext());
        }
        return sInstance;
    }

    /**
     * Stays false until doCorrectionForNewApp has run once, whether or not that run succeeded.
     */
    private boolean isMajorUpgradeSharedPreferenceSet() {
        SharedPreferences preferences = mContext.getSharedPreferences("Version2.0", Context.MODE_PRIVATE);
        return preferences.getBoolean("v2.0", false);
    }

    private void setMajorUpgradeSharedPreferenceSet() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("Version2.0", Context.MODE_PRIVATE).edit();
        editor.putBoolean("v2.0", true);
        editor.commit();
    }

    /**
     * Builds a quoted id list. For enabled ids a and b the clause is product_name NOT IN
     * ('a','b'), so rows of any other product are deleted. With no enabled products the clause
     * stays null and is passed to delete as is.
     */
    private void removeUnknownDevices() {
        StringBuilder productNames = new StringBuilder();
        // Read before the delete, so the one-time correction still runs on the same pass when the
        // flag is unset.
        boolean doUpgrade = isMajorUpgradeSharedPreferenceSet();
        for (Product product : mProducts) {
            if (productNames.length() > 0) {
                productNames.append(",");
            }
            productNames.append("'");
            productNames.append(product.getId());
            productNames.append("'");
        }
        String whereClause = null;
        if (productNames.length() > 0) {
            whereClause = "product_name" + " NOT IN (" + productNames + ")";
        }
        int deleted = mContext.getContentResolver().delete(
                DeviceContentProvider.DEVICES_URI, whereClause, null);

        if (deleted > 0) {
            Log.i(TAG, "Removed " + deleted
                    + " previous devices because they are unsupported by this version of Connect");
        }

        if(!doUpgrade) {
            doCorrectionForNewApp();
        }

    }

    /**
     * Walks every device row and rewrites product_name for three specific product_specific_name
     * values, updating each row by its _id. Any exception is only logged. The finally block sets
     * the preference flag either way, so this rewrite is attempted at most once.
     */
    private void doCorrectionForNewApp() {
        Cursor c = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            c = cr.query(DeviceContentProvider.DEVICES_URI, null, selection, selectionArgs, sortOrder);
            while (c.moveToNext()) {
                String productSpecificName = c.getString(c.getColumnIndexOrThrow("product_specific_name"));
                Long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                ContentValues values = new ContentValues();
                if (productSpecificName != null) {
                    if (productSpecificName.equals("VerveRider+")) {
                        values.put("product_name", "swift_lite_plus");
                        cr.update(DeviceContentProvider.DEVICES_ID_URI(rowId), values, null, null);
                    } else if (productSpecificName.equals("VerveLoop+")) {
                        values.put("product_name", "o2+");
                        cr.update(DeviceContentProvider.DEVICES_ID_URI(rowId), values, null, null);
                    } else if (productSpecificName.equals("AppVerveOnes+")) {
                        values.put("product_name", "Drake+");
                        cr.update(DeviceContentProvider.DEVICES_ID_URI(rowId), values, null, null);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception occurred :- " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }

            setMajorUpgradeSharedPreferenceSet();
        }
    }

    /**
     * Caches whether any enabled product implements BluetoothEnabled.
     */
    public boolean shouldAllowScan() {
        if (mAllowScan == null) {
            mAllowScan = false;
            for (Product product : mProducts) {
                if (product instanceof BluetoothEnabled) {
                    mAllowScan = true;
                    break;
                }
            }
        }
        return mAllowScan;
    }

    /**
     * Caches whether any enabled product implements BleEnabled.
     */
    public boolean shouldAllowHeartbeat() {
        if (mAllowHeartbeat == null) {
            mAllowHeartbeat = false;
            for (Product product : mProducts) {
                if (product instanceof BleEnabled) {
                    mAllowHeartbeat = true;
                    break;
                }
            }
        }
        return mAllowHeartbeat;
    }

    public List<Product> getSupportedProducts() {
        return mProducts;
    }

    /**
     * Returns a Device for the first matching row. It returns null when the query yields no cursor
     * or no rows, and it closes the cursor on every path.
     */
    public Device getDeviceForInternalId(long id) {
        Cursor c = mContext.getContentResolver().query(
                DeviceContentProvider.DEVICES_ID_URI(id),
                null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (c.getCount() > 1) {
                        Log.w(TAG, "More than 1 device with id: " + id);
                    }
                    return getDeviceForCursor(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * Same as getDeviceForInternalId, but it matches product_specific_id through a bound selection
     * argument instead of the row id.
     */
    public Device getDeviceForProductSpecificId(String productId) {

        String selection = "product_specific_id" + "=?";
        String[] selectionArgs = new String[] {
            productId

        };
        String sortOrder = null;
        Cursor c = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI, null, selection,
                selectionArgs,
                sortOrder);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (c.getCount() > 1) {
                        Log.w(TAG, "More than 1 device with product id: " + productId);
                    }
                    return getDeviceForCursor(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * The cursor must already sit on a row that contains a product_name column. The Product whose
     * id equals that value builds the Device.
     */
    public Device getDeviceForCursor(Cursor c) {
        String productName = c.getString(c.getColumnIndexOrThrow("product_name"));
        Product product = getProductFromId(productName);
        return product.getDevice(c);
    }

    /**
     * Returns null for a null device or a device with no productName.
     */
    public Product getProductForDevice(Device d) {
        if (d != null && d.productName != null) {
            return getProductFromId(d.productName);
        }
        return null;
    }

    /**
     * Compares the argument with Product.getId(), which is the same test getProductFromId uses.
     */
    public Product getProductForProductId(String productSpecificId){
        for(Product p:mProducts){
            if(p.getId().equals(productSpecificId))
                return p;
        }
        return null;
    }


    /**
     * Varargs enabler types, where null is treated as none and yields an empty list. A product is
     * selected when it is an instance of any of the given types. For selected ids x and y the
     * query filter becomes product_name='x' OR product_name='y'.
     */
    public List<Device> getDevicesForEnabler(Class<?>... c) {
        if (c == null) {
            c = new Class[0];
        }
        List<Device> ret = new ArrayList<Device>();
        List<Product> products = new ArrayList<Product>();
        for (Product product : mProducts) {
            for (Class<?> enabler : c) {
                if (enabler.isInstance(product)) {
                    products.add(product);
                    break;
                }
            }
        }
        // Returning early here avoids sending an empty selection, which would not restrict the
        // query.
        if (products.isEmpty()) {
            return ret;
        }
        StringBuilder whereClause = new StringBuilder();
        for (Product product : products) {
            if (whereClause.length() > 0) {
                whereClause.append(" OR ");
            }
            whereClause.append("product_name");
            whereClause.append("='");
            whereClause.append(product.getId());
            whereClause.append("'");
        }
        Cursor c1 = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI, null, whereClause.toString(),
                null, null);

        // The cursor is closed in finally even if building a Device throws partway through.
        try {
            while (c1.moveToNext()) {
                ret.add(getDeviceForCursor(c1));
            }
        } finally {
            c1.close();
        }
        return ret;
    }

    /**
     * Does the same work as getDevicesForEnabler(BleEnabled.class), with the product filter
     * written out inline.
     */
    public List<Device> getBleDevices(){
        List<Device> ret = new ArrayList<Device>();
        List<Product> products = new ArrayList<Product>();
        for(Product product: mProducts){
            if(product instanceof BleEnabled){
                products.add(product);
            }
        }
        if (products.isEmpty()) {
            return ret;
        }
        StringBuilder whereClause = new StringBuilder();
        for (Product product : products) {
            if (whereClause.length() > 0) {
                whereClause.append(" OR ");
            }
            whereClause.append("product_name");
            whereClause.append("='");
            whereClause.append(product.getId());
            whereClause.append("'");
        }
        Cursor c1 = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI, null, whereClause.toString(),
                null, null);

        try {
            while (c1.moveToNext()) {
                ret.add(getDeviceForCursor(c1));
            }
        } finally {
            c1.close();
        }

        return ret;
    }

    /**
     * Does the same work as getDevicesForEnabler(BluetoothEnabled.class), restricted to
     * BluetoothEnabled products.
     */
    public List<Device> getBtDevices(){

        List<Device> ret = new ArrayList<Device>();
        List<Product> products = new ArrayList<Product>();
        for(Product product: mProducts){
            if(product instanceof BluetoothEnabled){
                products.add(product);
            }
        }
        if (products.isEmpty()) {
            return ret;
        }
        StringBuilder whereClause = new StringBuilder();
        for (Product product : products) {
            if (whereClause.length() > 0) {
                whereClause.append(" OR ");
            }
            whereClause.append("product_name");
            whereClause.append("='");
            whereClause.append(product.getId());
            whereClause.append("'");
        }
        Cursor c1 = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI, null, whereClause.toString(),
                null, null);

        try {
            while (c1.moveToNext()) {
                ret.add(getDeviceForCursor(c1));
            }
        } finally {
            c1.close();
        }

        return ret;
    }


    /**
     * First looks up the product recorded for an already stored device. Only when none is stored
     * and the discovery action is one of the two bond-state-change actions does it ask each
     * product, in list order, whether the device matches. The first product that matches wins.
     */
    public Product tryGetProductIfMatch(String deviceId, Bundle extras) {
        Product product = getProductForProductSpecificId(deviceId);
        boolean bonding = BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(extras.getString("discovery_action"))
                || "com.hubbleconnected.vervelife.action.BOND_STATE_CHANGED".equals(extras.getString("discovery_action"));
        if (product == null && bonding) {
            Log.d(TAG, "Looking for product for paired device");
            for (Product p : mProducts) {
                if (p.isDeviceProductMatch(deviceId, extras)) {
                    product = p;
                    break;
                }
            }
        }
        if (product == null) {
            Log.d(TAG, "No device found for ID: " + deviceId);
        }
        return product;
    }

    /**
     * Synchronized so that concurrent discovery updates do not interleave their writes to
     * mRecentLocation.
     */
    public synchronized void registerDeviceUpdate(String deviceId, Bundle extras) {
        String action = extras.getString("discovery_action", null);
        // The location is refreshed for connection and disconnection actions. On API 21 and above
        // it is also refreshed for any action while a wired headset is reported as on, since that
        // test does not depend on the action.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
            BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ||
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isWiredHeadsetOn()) ||
            "wired_headset_disconnected".equals(action)) {
            mRecentLocation = getLocation();
        }
        // The cached location is attached even when it was not refreshed above, so products may
        // receive an earlier location or null.
        extras.putSerializable("phone_location", mRecentLocation);

        Product product = tryGetProductIfMatch(deviceId, extras);

        // Updates for devices that no enabled product claims are dropped silently.
        if (product == null) {
            return;
        }
        product.registerDeviceInfo(mContext, deviceId, extras);
    }

    /**
     * Lets each product clear its own devices. The OTA service is then disconnected regardless of
     * mUseOtaService.
     */
    public void clearDevices() {
        for (Product product : mProducts) {
            product.clearDevices(mContext);
        }
        //Disconnect OTA Service
        OtaUtil.get().disconnectOtaService();
    }

    /**
     * Notifies products in list order. The OTA service is connected only when some enabled product
     * implements OtaEnabled.
     */
    public void notifySigninCompleted() {
        Log.d(TAG, "notifySigninCompleted");
        for (Product product : mProducts) {
            product.onSigninCompleted(mContext);
        }
        if(mUseOtaService) {
            OtaUtil.get().connectOtaService();
        }
    }

    /**
     * Uses an exact, case-sensitive id match. It returns null when no enabled product has this id,
     * including for rows whose product is no longer loaded.
     */
    private Product getProductFromId(String id) {
        for (Product product : mProducts) {
            if (product.getId().equals(id)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Projects only product_name. When several rows share the id, the first row decides the
     * product and the duplicate is logged.
     */
    private Product getProductForProductSpecificId(String id) {
        String[] projection = new String[] {
                "product_name"
        };
        String selection = "product_specific_id" + "=?";
        String[] selectionArgs = new String[] {
            id
        };
        String sortOrder = null;
        Cursor c = mContext.getContentResolver().query(DeviceContentProvider.DEVICES_URI, projection, selection,
                selectionArgs,
                sortOrder);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (c.getCount() > 1) {
                        Log.e(TAG, "More than one device with id: " + id);
                    }
                    String productName = c.getString(c
                            .getColumnIndexOrThrow("product_name"));
                    return getProductFromId(productName);
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    /**
     * Offers the intent to each product in list order, and the first non-null activity intent
     * wins. It returns null for a null intent or when no product handles it.
     */
    public Intent getActivityIntentForLaunchIntent(Intent intent) {
        Log.d(TAG, "Getting activity for launch intent " + intent);
        if (intent == null) {
            return null;
        }
        for (Product product : mProducts) {
            Intent pin = product.getActivityIntentForLaunchIntent(mContext, intent);
            if (pin != null) {
                return pin;
            }
        }
        return null;
    }

    /**
     * Assigned in the constructor and used only by registerDeviceUpdate for the wired headset
     * check.
     */
    private AudioManager audioManager;

    /**
     * Returns null when the default time zone's display name matches either of the two names
     * below. The display name comes from the default locale, which is why both languages are
     * checked.
     */
    public DeviceLocation getLocation() {
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone.getDisplayName().equalsIgnoreCase("China Standard Time")
        || timeZone.getDisplayName().equalsIgnoreCase("中国标准时间")) {
            //China time zone found, no location
            return null;
        }
        // Asks the manager again here because it may have returned null during construction.
        if(mLocationProvider == null){
            mLocationProvider = LocationProviderManager.getProvider(mContext);
        }
        if (mLocationProvider != null) {
            if(mLocationProvider.isConnected())
            {
                Log.d(TAG, "provider connected and got Last Location");
                return mLocationProvider.getLastLocation();
            }else {
                // Starts a connection and returns null for now, so a later call can return a
                // location once the provider is connected.
                Log.d(TAG, "LocationClient not connected, try again");
                mLocationProvider.connect();
                return null;
            }
        }
        return null;
    }

}
