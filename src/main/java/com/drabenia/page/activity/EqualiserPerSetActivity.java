/*
 * Screen that links the app to a pair of earbuds over Bluetooth and opens two preset pages only
 * while that link is up. On setup it asks for Bluetooth to be switched on and binds the A2DP
 * profile proxy. From the proxy it takes the first connected audio device as the target held in
 * Constants, then opens the Airoha link to that address on a worker thread. Link events set
 * isConnect, which the artist and customised entries check before opening their pages. A broadcast
 * receiver rebinds the profile each time Bluetooth is turned on, and onDestroy releases the
 * receiver, the proxy and the link.
 */
package com.drabenia.page.activity;

import com.jalbebex.loop.R;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.braneno.kupoo.tool.page.receiver.BluetoothListenerReceiver;
import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.LogUtil;
import com.braneno.kupoo.tool.util.ToastUtil;

import org.simple.eventbus.Subscriber;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_equaliser_preset)
public class EqualiserPerSetActivity extends BaseActivity{

    /**
     * Request code for the enable-Bluetooth prompt.
     */
    public static final int RESULT_STATE   = 0x01;
    /**
     * Request code for the storage permission, matched by the second case of
     * onRequestPermissionsResult.
     */
    public static final int RESULT_EXTERNAL   = 0x02;
    protected BluetoothAdapter mBluetoothAdapter;
    private BluetoothListenerReceiver receiver;
    private BluetoothA2dp mA2dpProfileProxy;
    /**
     * Changed only by link events in onAirohaConnectStateChange; gates both preset entries and the
     * retry in onResume.
     */
    private boolean isConnect                  = false;
    public static int               type = 0;

    private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
            switch (i) {
                case BluetoothProfile.A2DP:
                    // connectProfile can run again when Bluetooth comes back on, so a proxy
                    // different from the stored one replaces it and the old one is released first.
                    if (mA2dpProfileProxy != null && mA2dpProfileProxy != bluetoothProfile && mBluetoothAdapter != null)
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProfileProxy);
                    mA2dpProfileProxy = (BluetoothA2dp) bluetoothProfile;
                    try {
                        // With no connected A2DP device, get(0) throws and the catch below
                        // swallows it, so Constants keeps its previous values and no link is
                        // attempted from here.
                        BluetoothDevice connectedDevice = mA2dpProfileProxy.getConnectedDevices().get(0);
                        // connectByAiroha reads the address stored here, so these assignments must
                        // come before the call.
                        Constants.bluetoothDevice = connectedDevice;
                        Constants.address = connectedDevice.getAddress();
                        Constants.name = connectedDevice.getName();
                        LogUtil.e("connectedDevice   getType:--->" + connectedDevice.getType());
                        connectByAiroha();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(int i) {

        }
    };

    @Override
    protected void initView() {
        super.initView();
        setTitleText(R.string.equalized_setup);
    }

    @Override
    protected void initData() {
        super.initData();
        initBlueTooth();
        // When recording is already granted the storage prompt is shown now; otherwise
        // showContacts has just asked for recording, and onRequestPermissionsResult chains the
        // storage request after that answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            requestExternalStoragePermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries the link each time the screen comes back without one, using whatever address
        // Constants last held.
        if (!isConnect)
            connectByAiroha();
    }

    @Event(R.id.tvArtist)
    private void tvArtist(View view) {
        if (isConnect){
            // The call below is the body of this if: without storage permission only the prompt
            // appears, and the page opens on a later tap.
            if (requestExternalStoragePermission())

            startActivity(ArtistActivity.class);
        }else {
            ToastUtil.toast(getString(R.string.Check_connected_earplug));
        }
    }

    @Event(R.id.tvCustomised)
    private void toCustomised(View v){
        if (isConnect){
            // Same gate as tvArtist: the page opens only when storage permission is already held.
            if (requestExternalStoragePermission())
            startActivity(CustomisedPreSetActivity.class);
        }else {
            ToastUtil.toast(getString(R.string.Check_connected_earplug));
        }
    }

    private void connectByAiroha(){
        // connect runs off the main thread and its outcome is not returned here; isConnect changes
        // only through onAirohaConnectStateChange. An IllegalArgumentException from connect is
        // printed and dropped.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    AirohaLinkUtil.getAirohaLink().connect(Constants.address);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    private void airohaConnected(){
        ToastUtil.toast(getString(R.string.peq_connected));
        isConnect = true;
    }

    @Subscriber(tag = "ON_AIROHA_CONNECT_STATE_CHANGE")
    private void onAirohaConnectStateChange(String stateChange){

        // Other tag values are ignored; a disconnect only clears the flag and does not retry by
        // itself.
        switch (stateChange) {
            case "ON_AIROHA_CONNECTED":
                airohaConnected();
                break;
            case "ON_AIROHA_DISCONNECTED":
                isConnect = false;
                break;
        }
    }


    private void initBlueTooth() {
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // 判断蓝牙是否开启 如果未开启 弹出系统Toast请求开启
        if (!mBluetoothAdapter.isEnabled()) {
            // The prompt's result is not awaited here; once Bluetooth turns on, the receiver's
            // onBluetoothOn callback below calls connectProfile.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RESULT_STATE);
        } else {
            connectProfile();
        }
        showContacts();
        // 开始监听蓝牙状态
        receiver = new BluetoothListenerReceiver();
        receiver.setListener(new BluetoothListenerReceiver.OnBluetoothListener() {
            @Override
            public void onBluetoothOn() {
                connectProfile();
            }
        });
        // 注册广播
        registerReceiver(receiver,makeFilter());
    }

    public  void showContacts() {
        // Request code 1 is matched by the first case of onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    private boolean requestExternalStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RESULT_EXTERNAL);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1:
                // Whether or not recording was granted, the storage request follows, so when
                // neither is held both prompts appear one after the other.
                if (grantResults.length <=0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(getApplicationContext(),"获取权限失败，请手动开启",Toast.LENGTH_SHORT).show();
                }
                requestExternalStoragePermission();
                break;
            case RESULT_EXTERNAL:
                // A denial only shows a toast; each preset entry asks again when tapped.
                if (grantResults.length <=0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(getApplicationContext(),"获取读写权限失败，请手动开启",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private IntentFilter makeFilter(){
        IntentFilter filter = new IntentFilter();
        // Only adapter on/off changes reach the receiver.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    private void connectProfile() {
        // Re-reads the default adapter, which is null on hardware without Bluetooth; in that case
        // no proxy is requested.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(this, mServiceListener,
                    BluetoothProfile.A2DP);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver and A2DP proxy taken in initBlueTooth and onServiceConnected, then
        // drops the Airoha link so it does not stay open after this screen.
        if (receiver != null)
            unregisterReceiver(receiver);
        if (mA2dpProfileProxy != null && mBluetoothAdapter != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProfileProxy);
            mA2dpProfileProxy = null;
        }
        if (AirohaLinkUtil.getAirohaLink().isConnected())
            AirohaLinkUtil.getAirohaLink().disconnect();
    }

}
