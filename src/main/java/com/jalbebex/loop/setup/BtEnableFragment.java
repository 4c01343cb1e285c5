/*
 * Screen shown while Bluetooth is off during device setup. It offers a button that turns on the
 * default adapter. While the fragment is started, a receiver listens for adapter state changes.
 * Reaching STATE_ON swaps in a BtScanFragment for the brand stored in the arguments, and reaching
 * STATE_OFF re-enables the button. If the adapter is already on at start, it moves ahead at once.
 */
package com.jalbebex.loop.setup;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalbebex.loop.plugininterface.R;

public class BtEnableFragment extends BaseAddDeviceFragment {

    BluetoothStateReceiver mReceiver;
    Button mButton;

    public BtEnableFragment() {
    }


    /**
     * Stores the brand under the key "product", which showDeviceScanFragment reads back.
     */
    public static BaseAddDeviceFragment newInstance(String brand) {
        BtEnableFragment fragment = new BtEnableFragment();
        Bundle args = new Bundle();
        args.putString("product", brand);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bt_off, container, false);

        TextView headingView = (TextView) rootView.findViewById(R.id.bluetoothHeading);

        TextView subHeadingView = (TextView) rootView.findViewById(R.id.bluetoothSubHeading);

        mButton = (Button) rootView.findViewById(R.id.button_turn_on);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so the request isn't repeated. The receiver re-enables it when the
                // adapter reports STATE_OFF.
                v.setEnabled(false);
                // enable() only starts the switch-on; the outcome arrives later as a state-change
                // broadcast.
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        mReceiver = new BluetoothStateReceiver();
        // Registered before the isEnabled check, so a switch-on that happens after start is still
        // caught. It is paired with the unregister in onStop.
        getActivity().registerReceiver(mReceiver, mReceiver.getFilter());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            showDeviceScanFragment();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the field after unregistering stops a second onStop call from unregistering the
        // same receiver twice.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    void showDeviceScanFragment() {
        // Needs a fragment built by newInstance; with the bare constructor, getArguments returns
        // null here.
        String brand = getArguments().getString("product");
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing this fragment in the container takes it off screen, which runs onStop and
        // unregisters the receiver.
        transaction.replace(R.id.add_device_container, BtScanFragment.newInstance(brand));
        transaction.commit();
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();

            /***
             * Bluetooth state constants from {@link BluetoothAdapter}
             * <table summary="Bluetooth State">
             *     <tr> <td>{@link BluetoothAdapter#STATE_OFF}</td>            <td>10</td> </tr>
             *     <tr> <td>{@link BluetoothAdapter#STATE_ON}</td>             <td>12</td> </tr>
             *     <tr> <td>{@link BluetoothAdapter#STATE_TURNING_OFF}</td>    <td>13</td> </tr>
             *     <tr> <td>{@link BluetoothAdapter#STATE_TURNING_ON}</td>     <td>11</td> </tr>
             * </table>
             *
             ***/
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // MIN_VALUE as the default matches no adapter state, so an intent without the
                // extra changes nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                // Only STATE_ON and STATE_OFF lead to any action; the turning-on and turning-off
                // states are ignored.
                if ((BluetoothAdapter.STATE_TURNING_OFF != state)) {
                    if ((BluetoothAdapter.STATE_ON == state)) {
                        showDeviceScanFragment();
                    } else if ((BluetoothAdapter.STATE_OFF == state)) {
                        mButton.setEnabled(true);
                    }
                }
            }
        }
    }
}
