/*
 * Shows the stored alarms (type ALARM only) in a list, with an empty-state view when there are
 * none, and marks each row online or offline. A row is online when its MAC has a non-empty Amazon
 * access token and the current headset name equals the row's device name. That name comes from the
 * first connected Bluetooth headset, found through an asynchronous profile proxy, or from stored
 * wired-headphone preferences when a wired headset is plugged in. With Bluetooth audio on, the
 * adapter is created only in the proxy callback, and onResume reloads from preferences once an
 * adapter exists.
 */
package com.jalbebex.framework.voice.alexa.alert;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.R;
import com.jalbebex.framework.voice.alexa.utility.ISO8601;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.framework.voice.utils.BaseContext;
import com.jalbebex.framework.voice.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlexaAlarmUIActivity extends Activity {

    /**
     * Stays null while Bluetooth audio is on until the proxy callback finds a connected headset;
     * onResume checks for that.
     */
    private AlarmAlexaAdapter mAdapter;
    private final String LOG_TAG = getClass().getName();
    private BluetoothHeadset mBTHeadSet;
    private BluetoothAdapter mBTAdaptor;
    private BluetoothDevice mConnectedHeadset;
    /**
     * Same list object the adapter holds, so reload's clear and refill change what this field sees
     * too.
     */
    private ArrayList<AlertItem> mDataSourceList;
    private SharedPreferences mSharedPreferences;
    /**
     * Set by the Bluetooth callback or, in getView, from wired-headphone preferences; null means
     * no name is known and every row shows offline.
     */
    private String headsetName;
    private ListView mListView;
    private RelativeLayout mNoAlarmSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_alarm_ui_activity);

        mListView = (ListView) findViewById(R.id.alexa_alarm_list);
        mNoAlarmSet = (RelativeLayout) findViewById(R.id.alexa_no_alarm_set);

        mDataSourceList = AlexaAlarmSharedPreferenceHelper.getAllTheAlarmItems();

        if(mDataSourceList.size() <= 0) {
            mNoAlarmSet.setVisibility(View.VISIBLE);
        } else {
            mNoAlarmSet.setVisibility(View.GONE);
        }

        // With Bluetooth audio on, the adapter is attached later in the proxy callback and only if
        // a headset is connected; otherwise it is attached now.
        if (HubbleAlexaManager.getInstance().getAudioManager().isBluetoothA2dpOn()) {
            setUpBluetooth();
        } else {
            mAdapter = new AlarmAlexaAdapter(getApplicationContext(), mDataSourceList);
            mListView.setAdapter(mAdapter);
        }
        // getView and checkAmazonLogin read this field; list rows are built after onCreate
        // returns, so setting it last still precedes its first use.
        mSharedPreferences = Util.getPreferences(BaseContext.getBaseContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips the reload while Bluetooth audio is on and no headset name has arrived yet, e.g.
        // before the proxy callback runs.
        if (mAdapter != null && (!HubbleAlexaManager.getInstance().getAudioManager().isBluetoothA2dpOn() || headsetName!=null)) {
            mAdapter.reload();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the headset proxy opened in setUpBluetooth, if it was ever delivered.
        if (mBTAdaptor != null && mBTHeadSet != null) {
            mBTAdaptor.closeProfileProxy(BluetoothProfile.HEADSET, mBTHeadSet);
            mBTHeadSet = null;
        }
        super.onDestroy();
    }

    static class ViewHolder {
        private TextView time;
        private TextView date;
        private TextView deviceName;
        private ImageView connectedImage;
    }

    /**
     * True only with a non-empty stored token map, a non-empty MAC, and a DeviceToken for that MAC
     * whose access token is non-empty; e.g. map {"AA:BB": token "x"} with "AA:BB" gives true and
     * "CC:DD" gives false.
     */
    @SuppressWarnings("all")
    private boolean checkAmazonLogin(String macId)
    {
        HashMap<String, DeviceToken> tokenHashMap = new HashMap<>();
        String tokensMapString = mSharedPreferences.getString("pref_device_tokens_map", "");
        Gson gson = new Gson();

        if(!TextUtils.isEmpty(tokensMapString) && !TextUtils.isEmpty(macId)) {
            Type type = new TypeToken<HashMap<String, DeviceToken>>() {
            }.getType();
            tokenHashMap = gson.fromJson(tokensMapString, type);

            DeviceToken token = tokenHashMap.get(macId);

            if(token != null)
            {
                if(!TextUtils.isEmpty(token.getAccessToken()))
                {
                    return true;
                }else {
                    return false;
                }
            }else {
                return false;
            }
        }else {
            return false;
        }
    }


    private class AlarmAlexaAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<AlertItem> mDataSource;
        private Context mContext;

        public AlarmAlexaAdapter(Context context, ArrayList<AlertItem> items) {
            mContext = context;
            mDataSource = items;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public AlertItem getItem(int position) {
            return mDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            // Holder is a reference to all the row members
            ViewHolder holder;

            // Inflate a new layout (only when absolutely necessary, and always
            // follow up with findViewById())
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.alexa_alarm_ui_row, parent,
                        false);
                holder = new ViewHolder();
                holder.time = (TextView) convertView.findViewById(R.id.alexa_alarm_list_time);
                holder.date = (TextView) convertView.findViewById(R.id.alexa_alarm_list_date);
                holder.deviceName = (TextView) convertView.findViewById(R.id .alexa_alarm_list_deviceName);
                holder.connectedImage = (ImageView) convertView.findViewById(R.id.imgConnected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //Check the device is connected
            String macId = getItem(position).getMacId();
            // A plugged-in wired headset replaces any Bluetooth headset name for this row and,
            // since the field is shared, for later rows and onResume too.
            if(HubbleAlexaManager.getInstance().getAudioManager().isWiredHeadsetOn()) {
                headsetName = mSharedPreferences
                        .getString("wired_headphones_name", null);
            }
            // Example: an item for device "Speaker" with a logged-in MAC shows online only when
            // headsetName is exactly "Speaker"; the MAC is used only for the login check.
            if (checkAmazonLogin(macId) && !TextUtils.isEmpty(headsetName)
                    && headsetName.equals(getItem(position).getDeviceName())) {

                holder.connectedImage.setImageResource(R.drawable.online);

            } else {
                holder.connectedImage.setImageResource(R.drawable.offline);
            }

            // The ISO 8601 scheduled time is parsed into a Calendar and its epoch milliseconds
            // formatted, once for the time and once for the date.
            holder.time.setText(Utils.getAMPMTime(ISO8601.toCalendar(getItem(position).getScheduledTime())
                    .getTimeInMillis()));
            holder.date.setText(Utils.getDateMonthYear(ISO8601.toCalendar(getItem(position).getScheduledTime())
                    .getTimeInMillis()));
            holder.deviceName.setText(getItem(position).getDeviceName());

            return convertView;
        }

        /**
         * Refreshes from preferences in place, so alarms added or deleted while the screen was
         * hidden appear, and toggles the empty-state view to match.
         */
        public void reload(){

            mDataSource.clear();
            mDataSource.addAll( AlexaAlarmSharedPreferenceHelper.getAllTheAlarmItems() );

            if(mDataSource.size() <= 0) {
                mNoAlarmSet.setVisibility(View.VISIBLE);
            } else {
                mNoAlarmSet.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * getProfileProxy returns at once and delivers the proxy later on the listener, so nothing
     * after this call can rely on headsetName or mAdapter.
     */
    private void setUpBluetooth() {
        mBTAdaptor = BluetoothAdapter.getDefaultAdapter();

        BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                mBTHeadSet = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices = mBTHeadSet.getConnectedDevices();

                // With no connected device the adapter is never created here, leaving the list
                // empty and onResume's reload skipped.
                if (devices.size() > 0) {

                    // Only the first connected headset is used
                    mConnectedHeadset = devices.get(0);
                    headsetName = mConnectedHeadset.getName();
                    Log.e(LOG_TAG, "connected headset name is:" + headsetName);

                    mAdapter = new AlarmAlexaAdapter(
                            getApplicationContext(), mDataSourceList);
                    mListView.setAdapter(mAdapter);
                }
            }

            // Clears the proxy and name so onResume stops reloading while Bluetooth audio stays
            // on, and rows built later show offline unless a wired headset supplies a name.
            public void onServiceDisconnected(int profile) {
                mBTAdaptor.closeProfileProxy(BluetoothProfile.HEADSET,
                        mBTHeadSet);
                mBTHeadSet = null;
                headsetName = null;
            }
        };
        mBTAdaptor.getProfileProxy(BaseContext.getBaseContext(), mProfileListener, BluetoothProfile.HEADSET);
    }
}
