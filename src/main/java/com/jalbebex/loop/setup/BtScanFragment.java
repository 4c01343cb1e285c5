/*
 * Runs the Bluetooth discovery step of adding a device and lets the user pick a result. The
 * fragment asks a background service to start discovery, and a local broadcast receiver merges
 * each found device into a list of row maps sorted by proximity. When the service reports that
 * discovery is complete, or the fragment pauses, the scan stops and the rows go into the spinner;
 * a single result gets its own view instead. Picking a row registers a Device with the Product,
 * sends pair and/or connect requests to the service, and reports the device to the host activity.
 * Setup must run in order: onAttach sets the listener and context, onCreate resolves the product,
 * then onCreateView wires the containers.
 */
package com.jalbebex.loop.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.bluetooth.BluetoothAdapterDelegate;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.enablers.BleEnabled;
import com.jalbebex.loop.plugin.enablers.BluetoothEnabled;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopSpinnerFragment;
import com.jalbebex.loop.util.WebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BtScanFragment extends LoopSpinnerFragment {

    private static final String TAG = "LoopUI."
            + BtScanFragment.class.getSimpleName();

    private BluetoothAdapterDelegate mBtAdapter = new BluetoothAdapterDelegate(
            BluetoothAdapter.getDefaultAdapter());

    private Product mProduct;

    private SimpleAdapter mListAdapter;

    /**
     * Row maps backing mListAdapter, at most one per device address. Each holds the device, name,
     * RSSI, scan record and the "title"/"subtitle" display strings. The receiver mutates this list
     * in place, so the adapter sees changes once notifyDataSetChanged is called.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    /**
     * Set from the host activity in onAttach. It resolves the Product in onCreate and receives the
     * finished Device in onSpinnerItemClick.
     */
    protected BaseAddDeviceFragment.OnAddDeviceListener mListener;

    private ArrayList<BluetoothDeviceDelegate> scannedDevices = new ArrayList<BluetoothDeviceDelegate>();

    /**
     * The preferences and editor are opened in onCreate; the editor is kept so onSpinnerItemClick
     * can record that a device was added.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Font loaded once in onCreate and applied to the choose-device texts in setProductName.
     */
    Typeface tf;

    /**
     * The product id is only stored in the arguments here; onCreate turns it into a Product
     * through the listener.
     */
    public static BtScanFragment newInstance(String product)
    {
        BtScanFragment scanFragment = new BtScanFragment();

        Bundle bundle = new Bundle();
        bundle.putString("product", product);
        scanFragment.setArguments(bundle);
        return scanFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement OnAddDeviceListener; any other activity makes the
            // cast fail and the exception is rethrown with a message.
            mListener = (BaseAddDeviceFragment.OnAddDeviceListener) activity;
            // The application context is captured here because onCreate and the scan code use it,
            // so onAttach must run before either.
            mAppContext = activity.getApplicationContext();
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    private Context mAppContext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // The product string from newInstance is resolved through the listener. Without
            // arguments mProduct stays null, and nearly every later step reads it.
            mProduct = mListener
                    .getProduct(getArguments().getString("product"));
        }

        // Map keys "title" and "subtitle" are shown in the two text lines of each list row.
        String[] fields = { "title", "subtitle" };
        int[] mapping = { android.R.id.text1, android.R.id.text2 };
        // The adapter keeps a reference to the same data list, so rows the receiver adds appear
        // after a notifyDataSetChanged without rebuilding the adapter.
        mListAdapter = new SimpleAdapter(getActivity(), data,
                R.layout.search_two_line_list, fields, mapping);

        mListAdapter.setDropDownViewResource(R.layout.search_two_line_drop_list);
        // Font loaded from the app assets through the context set in onAttach.
        tf = Typeface.createFromAsset(mAppContext.getAssets(),
                "Audiowide-Regular.ttf");


        // Mode 0 is Context.MODE_PRIVATE.
        mSharedPreferences = getActivity().getSharedPreferences(
                "sharedPreference_verve", 0);
        mEditor = mSharedPreferences.edit();

    }

    /**
     * Becomes true only when a scan ends with exactly one device. onResume then skips rescanning
     * so that single result stays on screen; the scan button clears it.
     */
    private boolean mScanFinished;



    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts discovery on every resume unless a single-device result is already shown.
        if (!mScanFinished)
        {


            scanDevices(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops discovery and unregisters the device receiver whenever the fragment leaves the
        // foreground; scanDevices(false) does nothing if no scan is running.
        scanDevices(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The base class builds the layout. Each helper below then fills the views inside the
        // container ids passed to it, so those containers must exist in that layout.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setCancelListener(v, R.id.progress_container);
        setScanListener(v, R.id.empty_container);
        setFinishListener(v, R.id.found_one_container, R.id.list_container);
        setHelpListener(v, R.id.progress_container, R.id.empty_container);

        setProductImage(v, R.id.found_one_container, R.id.list_container);
        setSetupImageAndText(v, R.id.empty_container);
        setProductName(v, R.id.list_container);

        AppConstants.isDebug();
        return v;
    }

    /**
     * Non-null exactly while a scan is running. scanDevices uses it as the running flag, so
     * repeated start or stop calls are no-ops.
     */
    private BtDeviceReceiver mBtDeviceReceiver = null;

    /**
     * Receives found-device broadcasts from the service and merges each device into data by
     * address.
     */
    private class BtDeviceReceiver extends BroadcastReceiver
    {

        /**
         * Matches both BLE and classic found actions, so one receiver collects both kinds of
         * device.
         */
        public IntentFilter getFilter()
        {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.jalbebex.loop.bluetoothservice.action.BLE_FOUND");
            iFilter.addAction("com.jalbebex.loop.bluetoothservice.action.BT_FOUND");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothDeviceDelegate device = BluetoothDeviceDelegate
                    .get(intent);
            // A missing RSSI defaults to -100, which falls in the "far" bucket for both the
            // subtitle and the sort order.
            short rssi = intent.getShortExtra(
                    "android.bluetooth.device.extra.RSSI", (short) -100);
            byte[] scanRecord = intent
                    .getByteArrayExtra("com.jalbebex.loop.bluetoothservice.extra.BLE_SCAN_RECORD");

            Map<String, Object> exists = null;
            // An address seen before only gets its RSSI and scan record refreshed. Its title,
            // subtitle and list position are not recomputed, and the progress views are not
            // touched.
            for (Map<String, Object> datum : data)
            {
                if (datum.get("address").equals(device.getAddress()))
                {
                    Log.d(TAG, "Updated");
                    datum.put("android.bluetooth.device.extra.RSSI", rssi);
                    datum.put("com.jalbebex.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);
                    exists = datum;
                    break;
                }
            }
            if (exists == null)
            {
                Log.d(TAG, "Added " + device.getAddress());
                String displayName = device.getName();
                // Devices reporting no name are shown as the no_name string in parentheses.
                if (TextUtils.isEmpty(displayName))
                {
                    displayName = "(" + getString(R.string.no_name) + ")";
                }

                if (AppConstants.isDebug())
                {
                    // In debug builds the last two characters of the address are appended to the
                    // title, so same-named devices can be told apart.
                    String addr = device.getAddress();
                    displayName += " (" + addr.substring(addr.length() - 2)
                            + ")";
                }
                String proximity = "";

                // Thresholds match rssiValue in the comparator. For example, -75 gives far, -60
                // gives nearby, and -50 gives very close.
                if(rssi < -70)
                    proximity = getString(R.string.far);
                else if(rssi < -55)
                    proximity = getString(R.string.nearby);
                else proximity = getString(R.string.very_close);

                Map<String, Object> newItem = new HashMap<String, Object>();
                newItem.put("address", device.getAddress());
                newItem.put("android.bluetooth.device.extra.DEVICE", device);
                newItem.put("name", device.getName());
                newItem.put("android.bluetooth.device.extra.RSSI", rssi);
                newItem.put("com.jalbebex.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);

                newItem.put("title", String.format("%s", displayName));
                newItem.put("subtitle", proximity);

                data.add(newItem);

                // The list is re-sorted after every insert, so the closest bucket stays on top
                // while results arrive.
                Collections.sort(data, mDatumComparator);

                // Refreshes the progress container for the new count. The search subtitle is
                // cleared, and the heading and image are set again from the product.
                View v = getActivity().findViewById(R.id.progress_container);
                ImageView imageView = ((ImageView) v
                        .findViewById(R.id.anim_view));
                imageView.setBackgroundResource(mProduct.getImageId(
                        mAppContext, (Device) null));

                TextView headingView = ((TextView) v
                        .findViewById(R.id.search_heading));
                headingView.setText(mProduct.getSearchTitle(mAppContext));

                TextView titleView = ((TextView) v
                        .findViewById(R.id.search_title));

                titleView.setText("");

                TextView deviceCountView = ((TextView) v
                        .findViewById(R.id.text_number_of_found_devices));
                // The count selects the plural form and is also the first format argument; for
                // example, with three rows the call is (plurals, 3, 3, friendly name).
                deviceCountView.setText(getResources().getQuantityString(
                        R.plurals.text_number_of_found_device, data.size(),
                        data.size(),
                        mProduct.getFriendlyName(getActivity())));
                deviceCountView.setVisibility(View.VISIBLE);

                Animation anim1 = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_in);
                deviceCountView.startAnimation(anim1);

            }


        }

    }

    /**
     * Starts discovery when enable is true and no receiver is registered, and stops it when enable
     * is false and a receiver exists. Any other combination does nothing.
     */
    private void scanDevices(boolean enable)
    {
        Log.d(TAG, "scan enabled " + enable);

        if (enable && mBtDeviceReceiver == null)
        {
            // This is needed for update after discovery is finished.

            Log.d(TAG, "scan enabled true");
            final Activity activity = getActivity();
            if (activity != null)
            {
                Log.d(TAG, "scan enabled true1");
                View foundOneView = activity
                        .findViewById(R.id.found_one_container);
                // While scanning, the spinner has no adapter and is hidden, and the single-device
                // view is hidden too.
                setSpinnerAdapter(null);
                setSpinnerShownNoAnimation(false);
                foundOneView.setVisibility(View.GONE);


                Animation searchTextAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);

                View searching_title = activity.findViewById(R.id.search_title);
                searching_title.startAnimation(searchTextAnim);

                ImageView imageView1 = (ImageView) getActivity().findViewById(R.id.device_image_bg);
                System.out.println();

                ImageView imageView2 = (ImageView) getActivity().findViewById(R.id.device_image_bg1);
                ImageView imageView3 = (ImageView) getActivity().findViewById(R.id.device_image_bg2);

                // One animation instance is shared by all three background images, so they animate
                // together.
                Animation progressAnim = AnimationUtils.loadAnimation(mAppContext, R.anim.progress_animation);

                imageView1.startAnimation(progressAnim);
                imageView2.startAnimation(progressAnim);
                imageView3.startAnimation(progressAnim);
            }

            if (mAppContext != null)
            {
                // The device receiver is created and registered on the application context; the
                // stop branch unregisters it there and clears the field.
                mBtDeviceReceiver = new BtDeviceReceiver();
                LocalBroadcastManager.getInstance(mAppContext)
                        .registerReceiver(mBtDeviceReceiver,
                                mBtDeviceReceiver.getFilter());

                // One-shot receiver: stops the scan once discovery reports completion.
                BroadcastReceiver receiver = new BroadcastReceiver()
                {

                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        LocalBroadcastManager.getInstance(mAppContext)
                                .unregisterReceiver(this);
                        scanDevices(false);
                    }
                };
                // Listens for the service's completion of START_DISCOVERY. When it fires, the scan
                // ends just as if the fragment had been paused.
                IntentFilter iFilter = BluetoothServiceActions
                        .getTaskCompleteIntentFilter("com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY");
                LocalBroadcastManager.getInstance(getActivity())
                        .registerReceiver(receiver, iFilter);

                Intent scanIntent = new Intent();
                scanIntent
                        .setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                scanIntent
                        .setAction("com.jalbebex.loop.bluetoothservice.action.START_DISCOVERY");
                // The request carries the product id and a priority of 50.
                scanIntent.putExtra(
                        "com.jalbebex.loop.bluetoothservice.extra.DISCOVERY_PRODUCT",
                        mProduct.getId());
                scanIntent.putExtra("priority", 50);

                // On API 26 and later the service is started as a foreground service; older
                // versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(scanIntent);
                 }
                else
                    getActivity().startService(scanIntent);

            }

            Log.d(TAG, "Start scan");
        }
        else if (!enable && mBtDeviceReceiver != null)
        {
            // Stop branch: publish the collected rows, then tell the service to stop and
            // unregister the device receiver.
            final Activity activity = getActivity();

            if (activity != null)
            {
                View foundOneView = activity
                        .findViewById(R.id.found_one_container);
                // The adapter removed at scan start is reattached and refreshed, so all collected
                // rows appear in the spinner.
                setSpinnerAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();
                // Show the single-device view only when exactly one device was found.
                {

                // With zero or several results the single-device view stays hidden and
                // mScanFinished is not set, so the next resume scans again.
                if (data.size() == 1)
                    {
                        foundOneView.setVisibility(View.VISIBLE);
                        String productName = mProduct.getFriendlyName(mAppContext);

                        TextView text_device_titleView = (TextView) foundOneView
                                .findViewById(R.id.text_device_id);

                        text_device_titleView.setText(productName);


                        TextView deviceTitleView = (TextView) foundOneView
                                .findViewById(R.id.found_device_title);
                        // The name comes from the device delegate stored in row 0. It drives both
                        // the found-device text and the product image choice.
                        String deviceName = ((BluetoothDeviceDelegate) (data
                                .get(0).get("android.bluetooth.device.extra.DEVICE")))
                                .getName();
                        deviceTitleView.setText(mProduct.getDeviceFoundText(
                                mAppContext, deviceName));

                        ImageView imageView = (ImageView) foundOneView
                                .findViewById(R.id.product_image);
                        imageView.setBackgroundResource(mProduct.getImageId(
                                mAppContext, deviceName));
                        mScanFinished = true;
                    }
                    else
                    {
                        foundOneView.setVisibility(View.GONE);
                    }
                }
            }
            if (mAppContext != null)
            {
                // The stop request uses the application context, so it can still be sent when
                // getActivity() returns null.
                Intent scanIntent = new Intent();
                scanIntent
                        .setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                scanIntent
                        .setAction("com.jalbebex.loop.bluetoothservice.action.STOP_DISCOVERY");
                scanIntent.putExtra("priority", 50);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mAppContext.startForegroundService(scanIntent);
                }
                else
                    mAppContext.startService(scanIntent);
                LocalBroadcastManager.getInstance(mAppContext)
                        .unregisterReceiver(mBtDeviceReceiver);
                // Cleared last; this marks the scan as stopped, so later stop calls do nothing and
                // a new start can register again.
                mBtDeviceReceiver = null;
            }

            Log.d(TAG, "Stop scan");

        }
    }

    /**
     * Turns the chosen row into a Device. It reads the device, RSSI and scan record from the row,
     * registers them with the Product, saves the device, asks the service to pair and/or connect,
     * and then hands the device to the listener. The parent, view and id arguments are not read;
     * only pos matters.
     */
    public void onSpinnerItemClick(Spinner parent, View view, int pos, long id)
    {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> datum = (HashMap<String, Object>) mListAdapter
                .getItem(pos);
        BluetoothDeviceDelegate btDevice = (BluetoothDeviceDelegate) datum
                .get("android.bluetooth.device.extra.DEVICE");
        // The RSSI was put into the row as a short and boxed to Short, so this unboxing cast
        // matches what the receiver stored.
        short rssi = (Short) datum
                .get("android.bluetooth.device.extra.RSSI");
        byte[] scanRecord = (byte[])datum.get("com.jalbebex.loop.bluetoothservice.extra.BLE_SCAN_RECORD");

        Log.i(TAG,"A1111 : Initiated connection with "+ btDevice.getAddress()) ;
        // The address, not the display name, is the key passed to registerDeviceInfo.
        String deviceName = btDevice.getAddress();
        Bundle extras = new Bundle();
        extras.putParcelable("com.jalbebex.device.delegate.extra.DEVICE", btDevice);
        extras.putShort("android.bluetooth.device.extra.RSSI",rssi);
        extras.putByteArray("com.jalbebex.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);

        Device d = mProduct.registerDeviceInfo(getActivity(),
                deviceName, extras);
        // Both the setup_required and friendly_name fields are set on the device before save is
        // called with those two field names.
        d.setupRequired = false;

        setNewName(d, mProduct);
        d.save(getActivity(), "setup_required",
                "friendly_name");

        // commit writes the flag synchronously before the service requests are sent.
        mEditor.putBoolean("is_device_added", true).commit();

        // BleEnabled is tested first, so a product that is both BLE- and Bluetooth-enabled takes
        // the GATT connect path with priority 25.
        if (mProduct instanceof BleEnabled)
        {
            Intent scanIntent = new Intent();
            scanIntent
                    .setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            scanIntent
                    .setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
            scanIntent.putExtra(
                    "com.jalbebex.device.delegate.extra.DEVICE",
                    btDevice);
            scanIntent.putExtra(
                    "priority",
                    25);
            scanIntent.putExtra(
                    "com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                    GattEnabled.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(scanIntent);
            }
            else
                getActivity().startService(scanIntent);

        } else if (mProduct instanceof BluetoothEnabled)
        {
            // Classic devices get two requests in order: PAIR_DEVICE first, then CONNECT_DEVICE
            // with BluetoothEnabled as the connect enabler.
            Intent scanIntent = new Intent();
            scanIntent
                    .setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            scanIntent
                    .setAction("com.jalbebex.loop.bluetoothservice.action.PAIR_DEVICE");
            scanIntent.putExtra(
                    "com.jalbebex.device.delegate.extra.DEVICE",
                    btDevice);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(scanIntent);
            }
            else
                getActivity().startService(scanIntent);


            Intent connectIntent = new Intent();
            connectIntent
                    .setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            connectIntent
                    .setAction("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE");
            connectIntent.putExtra(
                    "com.jalbebex.device.delegate.extra.DEVICE",
                    btDevice);
            connectIntent.putExtra(
                    "com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER",
                    BluetoothEnabled.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(connectIntent);
            }
            else
                getActivity().startService(connectIntent);

        }
        // The listener is notified after the service requests are sent; it does not wait for the
        // pairing or connection to finish.
        mListener.onAddDeviceFinished(d);
    }

    /**
     * Keeps a friendly name the device already has. If it is null or empty, the product's default
     * name for that device is used.
     */
    protected void setNewName(Device<?> d, Product product)
    {
        String newname = d.friendlyName;
        d.friendlyName = TextUtils.isEmpty(newname) ? product
                .getFriendlyName(getActivity(), d) : newname;

    }

    /**
     * Fills each given container with the product image, search title and search subtitle. The
     * receiver later overwrites the subtitle with an empty string and sets the device count.
     */
    private void setCancelListener(View parent, int... ids)
    {
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getActivity().finish();
            }
        };
        for (int id : ids) {
            View searchView = parent.findViewById(id);
            ImageView imageView = ((ImageView) searchView
                    .findViewById(R.id.anim_view));
            imageView.setBackgroundResource(mProduct.getImageId(mAppContext,
                    (Device) null));

            TextView headingView = ((TextView) searchView
                    .findViewById(R.id.search_heading));
            headingView.setText(mProduct.getSearchTitle(mAppContext));

            TextView titleView = ((TextView) searchView
                    .findViewById(R.id.search_title));
            titleView.setText(mProduct.getSearchSubTitle(mAppContext));

            TextView deviceCountView = ((TextView) searchView
                    .findViewById(R.id.text_number_of_found_devices));

        }
    }
    /**
     * The scan button in each given container clears mScanFinished and starts a new scan.
     */
    private void setScanListener(View parent, int... ids)
    {
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                mScanFinished = false;
                scanDevices(true);
            }
        };
        for (int id : ids)
        {
            View v = parent.findViewById(id);
            v.findViewById(R.id.button_scan).setOnClickListener(l);
        }
    }

    // Orders by proximity bucket (closest first), then by name, then by address.
    private Comparator<Map<String, Object>> mDatumComparator = new Comparator<Map<String, Object>>()
    {

        // A negative result puts lhs first. The bucket is compared first, so bucket 1 (closest)
        // sorts before 3 (farthest); ties fall back to name and then address.
        @Override
        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
            int result = 0;
            result = rssiValue(lhs.get("android.bluetooth.device.extra.RSSI")).compareTo(rssiValue(rhs.get("android.bluetooth.device.extra.RSSI")));
            if (result == 0) {
                result = strCompare(lhs.get("name"), rhs.get("name"));
                if (result == 0) {
                    result = strCompare(lhs.get("address"), rhs.get("address"));

                }
            }
            return result;
        }

        // Null values compare as empty strings, and case is ignored; for example, "abc" and "ABC"
        // tie and fall through to the address.
        private int strCompare(Object lstr, Object rstr)
        {
            return Strings.nullToEmpty((String) lstr).compareToIgnoreCase(
                    Strings.nullToEmpty((String) rstr));
        }

        // Buckets match the subtitle thresholds: -80 gives 3, -60 gives 2, and -40 gives 1. The
        // value must be a boxed Short, as stored by the receiver.
        private Integer rssiValue(Object rssi)
        {
            short s = ((Short) rssi).shortValue();
            if (s < -70)
                return 3;
            if (s < -55)
                return 2;
            return 1;
        }

    };

    /**
     * The finish button acts like choosing the spinner's current selection. Nothing happens when
     * no position is selected.
     */
    private void setFinishListener(View parent, int... ids)
    {
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                int pos = getSelectedItemPosition();
                if (pos != AdapterView.INVALID_POSITION)
                {
                    onSpinnerItemClick(null, null, pos, 0);
                }

            }
        };
        for (int id : ids)
        {
            View v = parent.findViewById(id);
            v.findViewById(R.id.button_finish).setOnClickListener(l);
        }
    }

    /**
     * The help button in each container opens the product's help link. It is hidden when the
     * product id equals "o2", ignoring case.
     */
    private void setHelpListener(View parent, int... ids)
    {
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                WebViewActivity.startHelpActivity(getActivity(),
                        mProduct.getHelpLink());
            }
        };
        for (int id : ids)
        {
            View v = parent.findViewById(id).findViewById(R.id.button_help);
            v.setOnClickListener(l);

            if (mProduct.getId().equalsIgnoreCase("o2"))
                v.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the product's generic image, with no specific device, in each given container.
     */
    private void setProductImage(View parent, int... ids)
    {
        for (int id : ids)
        {
            View v = parent.findViewById(id);
            ImageView imageView = (ImageView) v
                    .findViewById(R.id.product_image);
            imageView.setBackgroundResource(mProduct.getImageId(mAppContext,
                    (Device<?>) null));

            ImageView imageViewBg = (ImageView) v
                    .findViewById(R.id.found_more_background);
        }

    }

    /**
     * Fills the empty-result container with the product's onboarding setup image and description.
     * Its OK button sends the VERVEONES_PLUS_ME_COLOR_RESET broadcast and then closes the
     * activity.
     */
    private void setSetupImageAndText(View parent, int... ids)
    {
        for (int id : ids)
        {
            final Typeface tf = Typeface.createFromAsset(getActivity()
                    .getAssets(), "Audiowide-Regular.ttf");
            View v = parent.findViewById(id);
            ImageView imageView = (ImageView) v
                    .findViewById(R.id.product_assist_image);
            imageView.setImageResource(mProduct
                    .getOnboardBundle(getActivity()).setupImage);

            TextView subText = (TextView) v
                    .findViewById(R.id.product_assist_text_top);

            TextView descText = (TextView) v
                    .findViewById(R.id.product_assist_text);
            descText.setText(mProduct
                    .getOnboardBundle(getActivity()).setupDescription);

            Button okbutton = (Button) v.findViewById(R.id.button_empty_ok);
            okbutton.setOnClickListener(new View.OnClickListener()
            {



                @Override
                public void onClick(View v)
                {

                    getActivity().sendBroadcast(new Intent("VERVEONES_PLUS_ME_COLOR_RESET"));
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Sets the choose-one-device text, formatted with the product's friendly name, and applies the
     * font loaded in onCreate to both text views.
     */
    private void setProductName(View parent, int... ids)
    {
        for (int id : ids)
        {
            final View v = parent.findViewById(id);
            TextView subText = (TextView) v
                    .findViewById(R.id.text_choose_device);
            TextView title = (TextView) v
                    .findViewById(R.id.text_choose_deviceTitle);

            subText.setText(String.format(getActivity().getResources()
                    .getString(R.string.text_choose_one_device), mProduct
                    .getFriendlyName(getActivity())));

            subText.setTypeface(tf);
            title.setTypeface(tf);
        }

    }

}
