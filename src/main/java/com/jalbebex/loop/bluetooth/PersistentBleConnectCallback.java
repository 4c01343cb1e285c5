/*
 * Keeps one GATT link to a Bluetooth LE device and runs most requests through a single pending
 * future, mResult. Public calls queue GattAction reads or writes and call connectToSetup, which
 * connects, discovers services or goes straight to doSetup; each GATT completion callback
 * re-enters doSetup to start the next queued action until the queue empties and the future
 * completes. Values that are read, written or notified collect in mBatchSettings and go out as one
 * local broadcast, tagged with the device, when the queue drains. A firmware update first calls
 * transferOta to open a file, check its header and read Battery_Check, then calls
 * transferOtaComponent once per step, and each acknowledged chunk write schedules the next chunk.
 * A second request made while mResult is still pending throws.
 */
package com.jalbebex.loop.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.loop.BleCharacteristicUuids;
import com.jalbebex.loop.BleDescriptorUuids;
import com.jalbebex.loop.BleServiceUuids;
import com.jalbebex.loop.FindPhoneLauncher;
import com.jalbebex.loop.GattIdentifier;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.plugin.ota.OtaService;
import com.jalbebex.loop.ui.gallery.ShowBluetoothErrorActivity;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class PersistentBleConnectCallback extends BluetoothGattCallback implements InjectingObjectDelegate.InjectableObject {

    private static final String TAG = "LoopUI."
            + PersistentBleConnectCallback.class.getSimpleName();

    /**
     * These are the low two bits of the first byte of the alert-flag characteristic, and either
     * bit being set means the fob asks the phone to ring, e.g. 0x06 & 0x03 = 0x02 counts as on.
     */
    private final int ALERT_PHONE_MASK = 0x03;
    /**
     * Bit 0 of the Battery_Check byte; when it is set the device reports it is ready for a
     * firmware transfer.
     */
    private final int HEALTH_BATTERY_CHECK_MASK = 0x01;

    private final Context mContext;
    private final BleDeviceUtil mBleDeviceUtil;
    private final BluetoothDeviceDelegate mDevice;
    private final Handler mHandler;
    private final GattEnabled mProduct;
    private BluetoothGattDelegate mGatt;
    /**
     * Holds the pending or last result of the current request; null means no request has been made
     * yet, and getConnectionState then reports DISCONNECTED.
     */
    private SettableFuture<Boolean> mResult = null;
    /**
     * Set the first time the queue drains with a pending future, so that first completion is
     * broadcast as GATT_CONNECTED instead of the action that triggered it.
     */
    private boolean mInitialSetup = false;

    private boolean mAwaitingWriteAndChange = false;
    /**
     * Holds characteristic values keyed by GattIdentifier string, collected until the queue drains
     * and then sent as extras of one broadcast.
     */
    private Bundle mBatchSettings = new Bundle();

    /**
     * FIFO of GATT operations that doSetup starts one at a time, in insertion order.
     */
    private List<GattAction> mActions = new ArrayList<GattAction>();
    private ResetOnFindReceiver mResetFindReceiver = null;

    //Start MTU Size

    private final int FIRMWARE_CHUNK_SIZE = 20;
    /**
     * This MTU is requested for firmware transfer only when the stored preference allows it;
     * chunks stay at FIRMWARE_CHUNK_SIZE until a larger MTU is granted.
     */
    private final int MTU_SIZE = 120;
    private int mMTUSize = MTU_SIZE;
    /**
     * Set by onMtuChanged; once it is true, chunks are mMTUSize - 3 bytes long.
     */
    private boolean mMTUChanged = false;
    //End MTU Size

    private InputStream mDfuStream = null;
    /**
     * Length of the opened firmware file, used only for logging; chunking and progress rely on
     * mPayloadSize from the header.
     */
    private long mFileSize = 0;
    /**
     * Firmware object type, first taken from the transferOta argument and then replaced by header
     * byte 1; -1 means none and blocks the image-type write after the battery check.
     */
    private byte mObjectType = -1;
    /**
     * Payload size read from the file header, sent in the size step and used as the progress
     * denominator; it stays -1 until a header is read.
     */
    private int mPayloadSize = -1;
    /**
     * Payload bytes sent so far in the current transfer; transferOta resets it to 0.
     */
    private int mReadPayloadSize = 0;
    /**
     * Last broadcast percentage; -1 makes the first chunk always broadcast.
     */
    private int mCurrentOTAProgress = -1;
    /**
     * The four CRC bytes copied from the header in file order; the CRC step sends them reversed.
     */
    private byte[] mFirmwareCRC;
	
	/**
	 * Static, so consecutive status-133 disconnects are counted across all instances; any
	 * successful connect resets it.
	 */
	private static int errorStatus133 = 0;

    /**
     * Counts handled transfer-image write acknowledgements; it starts at -1, so the first one
     * makes it 0, and the MTU fallback in onConnectionStateChange applies only while it is below
     * 4.
     */
    private long counter = -1;

    @Inject
    BluetoothManagerDelegate mBluetoothManager;
    @Inject
    BluetoothAdapterDelegate mBluetoothAdapter;

    /**
     * Only stores the collaborators and injects the two delegate fields; no link is opened until a
     * request reaches connectToSetup.
     */
    public PersistentBleConnectCallback(Context context, BleDeviceUtil bleDeviceUtil,
                                        BluetoothDeviceDelegate device, GattEnabled product, Handler handler) {
        mContext = context;
        mBleDeviceUtil = bleDeviceUtil;
        mDevice = device;
        mHandler = handler;
        mProduct = product;
        InjectingObjectDelegate.inject(this);
        mObjectType = -1;
        mPayloadSize = -1;
        mFirmwareCRC = null;
        mReadPayloadSize = 0;
        mCurrentOTAProgress = -1;
    }

    /**
     * The state is derived from mResult alone: null, a false result or an exception give
     * DISCONNECTED, a pending future gives CONNECTING and true gives CONNECTED. A failed write
     * therefore also reads as DISCONNECTED.
     */
    public ConnectionState getConnectionState() {
        if (mResult == null) {
            return ConnectionState.DISCONNECTED;
        }

        if (!mResult.isDone()) {
            return ConnectionState.CONNECTING;
        }

        try {
            return mResult.get() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        } catch (Exception e) {
            Log.d(TAG, "Ex", e);
        }
        return ConnectionState.DISCONNECTED;
    }

    /**
     * Connects, or reuses the link, and runs whatever actions are already queued; the future
     * completes when the queue drains.
     */
    public ListenableFuture<Boolean> startCallback() {
        return connectToSetup();
    }

    /**
     * Uses fail = true, so the write is queued even when the characteristic is not known yet.
     */
    public ListenableFuture<Boolean> write(UUID service, UUID characteristic, byte[] data) {
        return write(service, characteristic, data, true);
    }

    /**
     * With fail false, a characteristic that cannot be found (including when there is no gatt yet)
     * yields an already-false future and nothing is queued. With fail true the write is always
     * queued, and doSetup drops it if it still cannot be resolved.
     */
    public ListenableFuture<Boolean> write(UUID service, UUID characteristic, byte[] data, boolean fail) {
        BluetoothGattCharacteristic gattChar = getCharacteristic(mGatt, service, characteristic);

        if (!fail && gattChar == null) {
            mResult = SettableFuture.create();
            mResult.set(false);
            return mResult;
        }

        // Appended after any actions already queued, such as discovery reads, so it runs only once
        // those have completed.
        mActions.add(new GattAction(new GattIdentifier(service, characteristic), data));
        return connectToSetup();
    }

    /**
     * Writes alert level 2 (cancelAlert writes 0) to the connect service; if the lowercased device
     * name contains the checked substring, the Find_Me characteristic is used instead of
     * Alert_Level.
     */
    public ListenableFuture<Boolean> sendAlert() {
        UUID plainChar = BleCharacteristicUuids.Alert_Level;
        boolean verve = mDevice.getName().toLowerCase().contains("verve");
        return write(BleServiceUuids.Hubble_Connect_Service, verve ? BleCharacteristicUuids.Find_Me_Characteristic : plainChar, new byte[]{2});
    }

    public ListenableFuture<Boolean> cancelAlert() {
        UUID plainChar = BleCharacteristicUuids.Alert_Level;
        boolean verve = mDevice.getName().toLowerCase().contains("verve");
        return write(BleServiceUuids.Hubble_Connect_Service, verve ? BleCharacteristicUuids.Find_Me_Characteristic : plainChar, new byte[]{0});
    }

    /**
     * Completes its future before returning and does not touch mResult; the result is false only
     * when there is no gatt.
     */
    public ListenableFuture<Boolean> refresh() {
        SettableFuture<Boolean> result = SettableFuture.create();
        if (null == mGatt) {
            result.set(false);
        } else {
            mGatt.refresh();
            result.set(true);
        }
        return result;
    }

    /**
     * Runs one firmware-update step chosen by type: 2 size, 3 erase, 4 CRC, 5 next data chunk, 6
     * validate, 7 commit; any other type fails. Each step completes the fresh mResult before
     * calling write, so the busy check in connectToSetup does not throw. connectToSetup then
     * replaces mResult, so the returned future is the write's own result.
     */
    public ListenableFuture<Boolean> transferOtaComponent(int type) {
        if (mResult != null && !mResult.isDone()) {
            throw new RuntimeException("Link is busy for " + mDevice.getAddress());
        }
        mResult = SettableFuture.create();

        switch (type) {
            case 2: // image size
                if (mPayloadSize != -1) {
                    // The size goes out as four little-endian bytes, e.g. 1000 becomes E8 03 00
                    // 00.
                    ByteBuffer imageSize = ByteBuffer.allocate(4);
                    imageSize.order(ByteOrder.LITTLE_ENDIAN).putInt(mPayloadSize);
                    mResult.set(true);
                    write(BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Image_Size_Characteristic, imageSize.array());
                } else {
                    mResult.set(false);
                }
                break;

            case 3: // erase / start transfer
                mResult.set(true);
                write(BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Erase_Characteristic, new byte[]{1});
                break;

            case 4: // image CRC
                if (mFirmwareCRC != null) {
                    mResult.set(true);
                    // Sent in reverse of file order, e.g. header bytes 11 22 33 44 go out as 44 33
                    // 22 11.
                    byte[] firmwareCRC = reverse(mFirmwareCRC);
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Firmware CRC Little Endian:-" + toHexString(firmwareCRC));
                    }
                    write(BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Transfer_Image_CRC_Characteristic, firmwareCRC);
                } else {
                    mResult.set(false);
                }
                break;

            case 5: // image data
                if (mDfuStream != null) {

                    // A chunk is 20 bytes, or the MTU minus the 3-byte header once a larger MTU
                    // was granted, e.g. MTU 120 gives 117-byte chunks.
                    int firmware_chunk_size = FIRMWARE_CHUNK_SIZE;
                    if(mMTUChanged) {
                        firmware_chunk_size = mMTUSize-3; // 3 characters reserved for header
                    }
                    byte[] dfuChunk = new byte[firmware_chunk_size];
                    try {
                        int readChunkSize = mDfuStream.read(dfuChunk);
                        if (readChunkSize > 0) {
                            mReadPayloadSize += readChunkSize;
                            mResult.set(true);
                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "sending firmware data:- " + mDevice.getAddress()
                                        + " counter :-" + counter
                                        + " size :-" + firmware_chunk_size);
                            }
                            // A short final read is trimmed so the buffer's trailing zero bytes
                            // are not sent, e.g. 50 bytes left with 117-byte chunks sends exactly
                            // 50.
                            if (readChunkSize == firmware_chunk_size) {
                                write(BleServiceUuids.Hubble_Connect_Service,
                                        BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic, dfuChunk);
                            } else {
                                write(BleServiceUuids.Hubble_Connect_Service,
                                        BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic, Arrays.copyOfRange(dfuChunk, 0, readChunkSize));
                            }
                            // Integer percentage of the header's payload size, e.g. 234 of 1000
                            // bytes gives 23; a value equal to the last one is not rebroadcast.
                            int progress = (100 * mReadPayloadSize) / mPayloadSize;

                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "mObjectType:- " + mObjectType + " and Progress:- " + progress + " Payloadsize :-" + mReadPayloadSize + " device :- " + mDevice.getAddress());
                            }

                            if (progress != mCurrentOTAProgress) {
                                mCurrentOTAProgress = progress;
                                // 100 is not broadcast here; the transfer-image write handler in
                                // handleCharacteristicChange sends it once the last chunk is
                                // acknowledged.
                                if (mCurrentOTAProgress < 100) {
                                    Intent intent = new Intent();
                                    Log.d(TAG, "Sending transfer notification");
                                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS");
                                    intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", mDevice);
                                    intent.putExtra("object", mObjectType);
                                    intent.putExtra("progress", progress);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                        } else {
                            // read returned -1 or 0. With bytes still available this counts as a
                            // read fault and fails; otherwise the stream is exhausted and the step
                            // succeeds without writing anything.
                            if (mDfuStream.available() > 0) {
                                Log.d(TAG, "some issue while reading inputstream for ota");
                                mResult.set(false);
                            } else {
                                mResult.set(true);
                            }
                        }
                    } catch (IOException e) {
                        mResult.set(false);
                    }
                } else {
                    mResult.set(false);
                }
                break;

            case 6: // validate
                mResult.set(true);
                write(BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Validate_Image_Characteristic, new byte[]{1});
                break;

            case 7: // commit
                mResult.set(true);
                write(BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Software_Update_Commit_Image_Characteristic, new byte[]{1});
                break;

            default:
                Log.d(TAG, "transferOtaComponent failed to get type :-" + type);
                mResult.set(false);
                break;
        }

        return mResult;
    }

    /**
     * Opens the firmware file and checks its 18-byte header; on success it queues a read of
     * Battery_Check, and the result of that read in handleCharacteristicChange decides whether the
     * transfer goes on. A stream still open from an earlier transfer makes this fail instead of
     * replacing it. After the header the stream sits at the first payload byte, which is where
     * case 5 of transferOtaComponent reads from.
     */
    public ListenableFuture<Boolean> transferOta(File file, int object) {
        if (mResult != null && !mResult.isDone()) {
            throw new RuntimeException("Link is busy");
        }
        mResult = SettableFuture.create();
        if (mDfuStream != null) {
            Log.d(TAG, "Dirty dfu file state");
            mResult.set(false);
            return mResult;
        }
        try {
            mDfuStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "Failed to open file.");
            mResult.set(false);
            return mResult;
        }

        mReadPayloadSize = 0;
        mCurrentOTAProgress = -1;

        // Provisional value, replaced by header byte 1 once the header checks out.
        mObjectType = (byte) (object & 0xff);
        mFileSize = file.length();

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Firmware File Size :- " + mFileSize);
        }

        // Header layout as read below: byte 0 must be 0xAD and byte 17 0xDA, byte 1 is the object
        // type, bytes 2-5 the payload size, 6-9 the CRC, 10-11 version text and 12-15 language
        // text; byte 16 is not read.
        final byte[] chunk = new byte[18];
        try {
            int headerSize = mDfuStream.read(chunk);
            // A short read, e.g. from a 10-byte file, fails and closes the stream, so the next
            // transferOta is not rejected as dirty.
            if (headerSize != chunk.length) {
                if (BuildConfig.DEBUG) {
                    Log.i(TAG, "Failed to read header size");
                }
                closeDfuStream();
                mResult.set(false);
            } else {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Read first chunk :- " + toHexString(chunk));
                }
                if ((chunk[0] & 0xff) == 0xAD && (chunk[chunk.length - 1] & 0xff) == 0xDA) {
                    // ByteBuffer defaults to big-endian, so bytes 00 00 03 E8 give a payload size
                    // of 1000.
                    ByteBuffer buffer = ByteBuffer.wrap(chunk, 2, 4);
                    mPayloadSize = buffer.getInt();
                    buffer.clear();
                    String versionNo = new String(
                            Arrays.copyOfRange(chunk, 10, 12),
                            "UTF-8");
                    String versionLang = new String(
                            Arrays.copyOfRange(chunk, 12, 16),
                            "UTF-8");
                    mObjectType = (byte) (chunk[1]);

                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Payload size :- " + mPayloadSize + " and revision number :- " + versionNo + " and language :- " + versionLang + " and mObjectType :- " + mObjectType);
                    }
                    mFirmwareCRC = Arrays.copyOfRange(chunk, 6, 10);
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "mFirmwareCRC:- " + toHexString(mFirmwareCRC));
                    }
                    // Completed before write so connectToSetup does not throw; the null value
                    // makes the queued action a read.
                    mResult.set(true);
                    write(BleServiceUuids.Hubble_Connect_Service, BleCharacteristicUuids.Battery_Check, null);
                } else {
                    Log.i(TAG, "Failed to verify header!!!!");
                    closeDfuStream();
                    mResult.set(false);
                }
            }
        } catch (IOException ex) {
            Log.d(TAG, "Read first chunk failed!");
            closeDfuStream();
            mResult.set(false);
        }

        return mResult;
    }

    /**
     * The single gate for queued work. It throws if a request is pending, otherwise it creates the
     * new mResult and then does one of three things: opens a link with autoConnect false (setup
     * continues in onConnectionStateChange), starts service discovery, or runs doSetup at once
     * when services are already known. A null gatt from connectGatt fails the request immediately.
     */
    private SettableFuture<Boolean> connectToSetup() {
        if (mResult != null && !mResult.isDone()) {
            throw new RuntimeException("Callback is busy");
        }

        mResult = SettableFuture.create();
        if (mGatt == null) {
            Log.d(TAG, "Establishing new connection");
            mGatt = mDevice.connectGatt(mContext, false, this);
            if (mGatt == null) {
                Log.i(TAG, "Null gatt");
                mResult.set(false);
            }
        } else {
            Log.v(TAG, "Already connected, use existing info");

            List<BluetoothGattService> services = mGatt.getServices();
            if (services == null || services.isEmpty()) {
                Log.v(TAG, "No services, let's discover them");
                mGatt.discoverServices();
            } else {
                Log.v(TAG, "We have services, use 'em");
                // TODO Put this on a bg thread?
                doSetup(mGatt);
            }
        }

        return mResult;
    }

    /**
     * Completing a pending future with false lets the next request pass the busy check; setting a
     * future that is already done has no effect.
     */
    public void cleanup() {
        Log.v(TAG, "cleanup");
        if (mResult != null) {
            mResult.set(false);
        }

        if (mResetFindReceiver != null) {
            mContext.unregisterReceiver(mResetFindReceiver);
            mResetFindReceiver = null;
        }

        cleanGatt();
    }

    /**
     * mGatt is cleared before disconnect, so a late connected callback returns early as already
     * cleaned up and the next request opens a new link; close is deferred 600 ms on mHandler.
     */
    private void cleanGatt() {
        // disconnect
        BluetoothGattDelegate tmpGatt = mGatt;
        if (tmpGatt != null) {
            mGatt = null;
            tmpGatt.disconnect();
            Handler handler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tmpGatt.close();
                }
            }, 600);
        }
    }

    /**
     * Returns null when there is no gatt, when the service is not among the discovered ones, or
     * when the characteristic is absent.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGattDelegate gatt,
                                                          UUID gattService, UUID gattCharacteristic) {
        if (gatt == null) {
            Log.v(TAG, "Null gatt");
            return null;
        }

        BluetoothGattService service = gatt.getService(gattService);
        if (service == null) {
            Log.v(TAG, "Null service");
            return null;
        }

        BluetoothGattCharacteristic bluetoothCharacteristic2 = service
                .getCharacteristic(gattCharacteristic);
        if (bluetoothCharacteristic2 == null) {
            Log.v(TAG, "Null characteristic");
        }
        return bluetoothCharacteristic2;
    }

    // Events

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // There are three outcomes. Success with CONNECTED continues setup unless cleanup already
        // cleared mGatt, and success with any other non-disconnected state only logs. Everything
        // else, including CONNECTED with an error status, is treated as a disconnect that fails
        // mResult and tears the link down.
        Log.v(TAG, "onConnectionStateChange(" + mDevice + ", " + status + ", " + newState + ")");

        if (BluetoothGatt.STATE_CONNECTED == newState && BluetoothGatt.GATT_SUCCESS != status) {
            Log.d(TAG, "Connected with error!");
        }

        if (BluetoothGatt.GATT_SUCCESS == status && BluetoothGatt.STATE_CONNECTED == newState) {
			errorStatus133 = 0;
            if (mGatt == null) {
                Log.d(TAG, "Connection already cleaned up");
                return;
            }
            List<BluetoothGattService> services = mGatt.getServices();
            if (services == null || services.isEmpty()) {
                Log.v(TAG, "No services, let's discover them");
                mGatt.discoverServices();
            } else {
                Log.v(TAG, "We have services, use 'em");
                // TODO Put this on a bg thread?
                doSetup(mGatt);
            }
        } else if (BluetoothGatt.STATE_DISCONNECTED != newState
                && BluetoothGatt.GATT_SUCCESS == status) {
            Log.v(TAG, "status ok, state: " + newState);
        } else {
            Log.d(TAG, "Disconnected, closing..." + " status:"
                    + BTClassHelper.gattStatusToString(status));

			// Counts consecutive 133 statuses; the error screen opens on the fourth one (4 > 3)
			// while the app is in the foreground, and the count restarts. Failures in the
			// background keep counting.
			if (BTClassHelper.gattStatusToString(status).equals("133")) {
                errorStatus133++;
				if (errorStatus133 > 3 && !Constants.isAppIsInBackground(mContext)) {
                    errorStatus133 = 0;
					Intent i = new Intent(mContext,ShowBluetoothErrorActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(i);
				}
			}
            // Status 19 / 22: link terminated while OTA was running with large MTU
            if((status == 19 || status == 22)
                    && counter < 4 && OtaService.isOTARunning()){
                // Stores large-MTU support as 2 and marks the transfer as failed because of MTU;
                // this applies only when the link drops within the first few chunk
                // acknowledgements (counter below 4) of a running update.
                Log.d(TAG, "Avoid large MTU transfer");
                LoopPreference.get().setLargeMTUSupported(mContext, 2);
                LoopPreference.get().setTransferFailedDueToMTU(mContext, true);
            }
            // Fails whichever request was pending, so callers waiting on it see false.
            mResult.set(false);
            mBleDeviceUtil.disconnect(mDevice);
            cleanGatt();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On failure the link is torn down. On success every characteristic of every service is
        // scanned. A readable one queues a read. If it has a client configuration descriptor,
        // notify support and indicate support each queue a descriptor write and enable local
        // notification, so a characteristic with both gets two writes, with the indication value
        // written last.
        Log.d(TAG, "onServicesDiscovered(" + mDevice + ", " + status + ")");

        if (status != BluetoothGatt.GATT_SUCCESS) {
            cleanGatt();
            return;
        }

        // Characteristics in this set get neither reads nor notification setup.
        HashSet<UUID> deny = Sets.newHashSet(BleCharacteristicUuids.Service_Changed);
        for (BluetoothGattService service : mGatt.getServices()) {
            Log.d(TAG, "  Service: " + service.getUuid() + " ( "
                    + BleServiceUuids.getUuidName(service.getUuid()) + " )");

            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (deny.contains(c.getUuid())) {
                    Log.d(TAG, "Skip broken char...");
                    continue;
                }

                // Read (later)
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    // Only queued here; doSetup starts the reads one per completion.
                    mActions.add(new GattAction(new GattIdentifier(c)));
                }

                for (BluetoothGattDescriptor d : c.getDescriptors()) {
                    Log.d(TAG, "      Descriptor: " + d.getUuid() + " ( "
                            + BleDescriptorUuids.getUuidName(d.getUuid()) + " )");
                    // Hook up notifications as necessary
                    if (BleDescriptorUuids.Client_Characteristic_Configuration.equals(d.getUuid())) {
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            mActions.add(new GattAction(new GattIdentifier(d),
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                            // We definitely support notify, now register
                            mGatt.setCharacteristicNotification(c, true);
                        }
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            mActions.add(new GattAction(new GattIdentifier(d),
                                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                            mGatt.setCharacteristicNotification(c, true);
                        }
                    }
                }
            }
        }

        doSetup(mGatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        // The status is only logged, so a failed read is handled like any other read, using
        // whatever value the characteristic object holds.
        Log.v(TAG, "onCharacteristicRead(" + mDevice + ", "
                + new GattIdentifier(characteristic) + ", " + status + ")");
        handleCharacteristicChange(gatt, characteristic, "com.jalbebex.loop.bluetoothservice.action.GATT_READ");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        // Write acknowledgements are tagged GATT_WRITE, which is what drives the firmware chunk
        // loop for the transfer-image characteristic.
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "onCharacteristicWrite(" + mDevice + ", " + new GattIdentifier(characteristic) + ", " + status + ")");
            Log.d(TAG, "Counter :-" + counter);
        }
        handleCharacteristicChange(gatt, characteristic, "com.jalbebex.loop.bluetoothservice.action.GATT_WRITE");
        // Runs after doSetup has already handled this write, so the descriptor writes it adds wait
        // for the next request or callback that reaches doSetup.
        notifyOrIndicateIfPossible(gatt, characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "onCharacteristicChanged(" + mDevice + ", "
                + BleCharacteristicUuids.getUuidName(characteristic.getUuid()) + ")");
        Log.d(TAG, "value: " + GattIdentifier.prettyValue(characteristic.getValue()));
        // Tagged GATT_CHANGED, which doSetup treats as not advancing queued actions.
        handleCharacteristicChange(gatt, characteristic, "com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED");
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.v(TAG, "onDescriptorRead(" + mDevice + ", " + new GattIdentifier(descriptor) + ", "
                + status + ")");
        Log.v(TAG, "value: " + GattIdentifier.prettyValue(descriptor.getValue()));
        // Descriptor reads add nothing to the batch; they only advance the queue.
        doSetup(new BluetoothGattDelegate(gatt));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.v(TAG, "onDescriptorWrite(" + mDevice + ", " + new GattIdentifier(descriptor) + ", " + status + ")");
        Log.v(TAG, "value: " + GattIdentifier.prettyValue(descriptor.getValue()));
        // Passing the owning characteristic's UUID means a descriptor write on the transfer-image
        // characteristic clears the batch instead of broadcasting it.
        doSetup(new BluetoothGattDelegate(gatt), "com.jalbebex.loop.bluetoothservice.action.GATT_WRITE", descriptor.getCharacteristic().getUuid());
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.v(TAG, "onReliableWriteCompleted(" + mDevice + ", " + status + ")");
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.v(TAG, "onReadRemoteRssi(" + mDevice + ", " + rssi + ", " + status + ")");
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "\n onMtuChanged(" + mDevice + ", " + mtu + ", " + status + ")\n");
        }

        // Any successful MTU above 20 enables larger chunks; a failure or an MTU of 20 or less
        // stores large-MTU support as 1 and keeps 20-byte chunks.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > FIRMWARE_CHUNK_SIZE) {
            mMTUChanged = true;
            mMTUSize = mtu;
        } else {
            //Disable larger MTU feature
            LoopPreference.get().setLargeMTUSupported(mContext, 1);
        }
    }

    private void doSetup(BluetoothGattDelegate gatt) {
        doSetup(gatt, "com.jalbebex.loop.bluetoothservice.action.GATT_CONNECTED");
    }

    private void doSetup(BluetoothGattDelegate gatt, String action) {
        doSetup(gatt, action, null);
    }

    /**
     * Called after each GATT completion. With an empty queue it completes a pending mResult with
     * true and broadcasts the batch: as GATT_CONNECTED on the first drain, as the given action
     * after that, and also for completions arriving when nothing is pending. A completion on the
     * transfer-image characteristic clears the batch instead of broadcasting it. With actions left
     * it starts the first one that resolves, except for change notifications.
     */
    private void doSetup(BluetoothGattDelegate gatt, String action, UUID changedCharacteristic) {
        if (mActions.size() == 0) {
            if (!mResult.isDone()) {
                mResult.set(true);
                if (!mInitialSetup) {
                    mInitialSetup = true;

                    if (changedCharacteristic != null && (BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic.compareTo(changedCharacteristic) == 0)) {
                        mBatchSettings.clear();
                    } else {
                        sendData("com.jalbebex.loop.bluetoothservice.action.GATT_CONNECTED");
                    }
                } else {

                    if (changedCharacteristic != null && (BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic.compareTo(changedCharacteristic) == 0)) {
                        mBatchSettings.clear();
                    } else {
                        sendData(action);
                    }

                }
            } else {

                if (changedCharacteristic != null && (BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic.compareTo(changedCharacteristic) == 0)) {
                    mBatchSettings.clear();
                } else {
                    sendData(action);
                }
            }
            return;
        }

        // Change notifications don't advance the pending setup actions
        if ("com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED".equals(action)) {
            return;
        }

        // Android's GATT client handles one outstanding operation at a time, so exactly one read
        // or write is started per call. Actions whose target no longer resolves are dropped and
        // the next one is tried.
        while (!mActions.isEmpty()) {
            GattAction a = mActions.remove(0);
            BluetoothGattCharacteristic c = a.mIdentifier.getCharacteristic(mGatt);
            BluetoothGattDescriptor d = a.mIdentifier.getDescriptor(mGatt);
            if (a.mValue == null) {
                // Read call
                if (d != null) {
                    mGatt.readDescriptor(d);
                } else if (c == null) {
                    // It doesn't exist -- skip
                    continue;
                } else {
                    mGatt.readCharacteristic(c);
                }
            } else {
                // Write
                if (d != null) {
                    d.setValue(a.mValue);
                    mGatt.writeDescriptor(d);
                } else if (c == null) {
                    Log.d(TAG, "Improper gatt write action, skipping");
                    continue;
                } else {
                    c.setValue(a.mValue);
                    mGatt.writeCharacteristic(c);

                }
            }
            break;
        }
    }

    /**
     * Broadcasts the action locally with the device and every collected value as extras, then
     * empties the batch so each value is reported once.
     */
    private void sendData(String action) {
        Intent i = new Intent();
        i.setAction(action);
        i.putExtra("com.jalbebex.device.delegate.extra.DEVICE", mDevice);
        i.putExtras(mBatchSettings);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        mBatchSettings.clear();
    }

    /**
     * Acts only for products whose requireReindicate is true and for characteristics that have a
     * client configuration descriptor; it queues the same notify and indicate descriptor writes as
     * discovery does.
     */
    private void notifyOrIndicateIfPossible(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
        if (!mProduct.requireReindicate()) {
            return;
        }

        BluetoothGattDescriptor bluetoothGattDescriptor = characteristic
                .getDescriptor(BleDescriptorUuids.Client_Characteristic_Configuration);
        if (bluetoothGattDescriptor == null) {
            // Nothing to do
            return;
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            mActions.add(new GattAction(new GattIdentifier(bluetoothGattDescriptor),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            // We definitely support notify, now register
            gatt.setCharacteristicNotification(characteristic, true);
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            mActions.add(new GattAction(new GattIdentifier(bluetoothGattDescriptor),
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
            gatt.setCharacteristicNotification(characteristic, true);
        }
    }

    /**
     * A null value only advances the queue. Otherwise the value is added to the batch under its
     * identifier and doSetup runs before the special cases below, so a batch broadcast may already
     * have gone out when they act. Three characteristics get extra handling: the alert flag on
     * change events, Battery_Check on reads and the transfer-image characteristic on writes.
     */
    private void handleCharacteristicChange(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic, String action) {
        if (characteristic.getValue() == null) {
            // Punt
            Log.i(TAG, "Received null value");
            doSetup(new BluetoothGattDelegate(gatt), action);
            return;
        }
        mBatchSettings.putByteArray(new GattIdentifier(characteristic).toString(),
                characteristic.getValue());
        doSetup(new BluetoothGattDelegate(gatt), action, characteristic.getUuid());

        GattIdentifier ci = new GattIdentifier(characteristic);
        GattIdentifier samsung = new GattIdentifier(BleServiceUuids.Hubble_Connect_Service,
                BleCharacteristicUuids.Motorola_Notification_Characteristic);
        GattIdentifier batteryCheckGI = new GattIdentifier(BleServiceUuids.Hubble_Connect_Service,
                BleCharacteristicUuids.Battery_Check);
        GattIdentifier softwareUpdateTransferImage = new GattIdentifier(BleServiceUuids.Hubble_Connect_Service,
                BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic);

        if (ci.equals(samsung)) {
            // Reads and write acknowledgements on the alert flag must not start or stop a find.
            if (!"com.jalbebex.loop.bluetoothservice.action.GATT_CHANGED".equals(action)) {
                Log.d(TAG, "We should only respond to change events for find...");
                return;
            }

            // Reads the first byte as signed, which does not affect the mask test, e.g. -1 (0xFF)
            // has both low bits set and counts as on.
            final int val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
            boolean on = (val & ALERT_PHONE_MASK) != 0;
            // Handle find phone
            if (on) {
                // Posted to mHandler, so the device may be gone by the time it runs, which the
                // null check covers.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Device device = PluginManager.get().getDeviceForProductSpecificId(mDevice.getAddress());
                        if (device == null || device.slowBundle == null) {
                            Log.d(TAG, "Timing oddity, device no longer exists...");
                            return;
                        }
                        // With phone ringing disabled in the device's settings, the fob's request
                        // is cleared on the fob instead of ringing.
                        if (!device.slowBundle.ringPhoneEnabled) {
                            // Ignore our settings
                            cancelPhoneAlertOnFob();
                            return;
                        }

                        CheckinManager.getInstance(mContext).logDeviceOp("FIND_PHONE",
                                gatt.getDevice().getName(), "SUCCESS", 0L);
                        // Registered at most once at a time; senders must hold the given
                        // permission, and the receiver clears the fob alert when the find screen
                        // finishes.
                        if (mResetFindReceiver == null) {
                            mResetFindReceiver = new ResetOnFindReceiver();
                            mContext.registerReceiver(mResetFindReceiver,
                                    mResetFindReceiver.getFilter(),
                                    "com.hubbleconnected.vervelife.permission.ACTION_FIND_FINISHED",
                                    null);
                        }
                        FindPhoneLauncher.LaunchFind(mContext);
                    }
                });
            } else if (!on) {
                // An off value from the fob stops the find and drops the pending receiver.
                if (mResetFindReceiver != null) {
                    mContext.unregisterReceiver(mResetFindReceiver);
                    mResetFindReceiver = null;
                }
                FindPhoneLauncher.CancelFind(mContext);
            }

            Log.d(TAG, "Value: " + Integer.toBinaryString(val));
        } else if (ci.equals(batteryCheckGI)) {

            // Only the Battery_Check read queued by transferOta continues the update.
            if (!"com.jalbebex.loop.bluetoothservice.action.GATT_READ".equals(action)) {
                Log.d(TAG, "we should respond only read event");
                return;
            }

            byte[] data = characteristic.getValue();
            // Bit 0 of the first byte decides readiness, e.g. 0x03 is ready and 0x02 is not.
            boolean isDeviceReadyForOTATransfer = (data[0] & HEALTH_BATTERY_CHECK_MASK) != 0;
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "battery check value :-" + data[0] + " and ready :- " + isDeviceReadyForOTATransfer);
            }
            if (isDeviceReadyForOTATransfer) {
                // Only a stored value of 3 requests the 120-byte MTU; the values 1 and 2 that this
                // class writes elsewhere skip the request.
                int larger_mtu_size = LoopPreference.get().getLargeMTUSupported(mContext);
                if(larger_mtu_size == 3){
                    Log.d(TAG, "supported larger MTU size");
                    mGatt.requestMtu(MTU_SIZE);
                }
                mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // After 500 ms, if the device's transfer state is still TransferInProgress and an
                // object type is known, writes the image type. If a request is still pending,
                // write throws and the failure is broadcast as progress -1.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Device device = PluginManager.get().getDeviceForProductSpecificId(mDevice.getAddress());
                        if (device != null && ((DrakeBundle) device.productBundle).transferState == DrakeBundle.TransferState.TransferInProgress) {
                            if (mObjectType != -1) {
                                if (BuildConfig.DEBUG) {
                                    Log.d(TAG, "Sending Image Type Request");
                                }
                                try {
                                    write(BleServiceUuids.Hubble_Connect_Service,
                                            BleCharacteristicUuids.Software_Update_Image_Type_Characteristic, new byte[]{mObjectType});
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception Link is busy do not transfer image type");
                                    Intent intent = new Intent();
                                    intent.setAction("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS");
                                    intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", mDevice);
                                    intent.putExtra("object", mObjectType);
                                    intent.putExtra("progress", -1);
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }
                            }
                        }
                    }
                }, 500);
            }
        } else if (ci.equals(softwareUpdateTransferImage)) {
            // Only write acknowledgements drive the chunk loop.
            if (!"com.jalbebex.loop.bluetoothservice.action.GATT_WRITE".equals(action)) {
                Log.d(TAG, "we should respond only read event");
                return;
            }
            // Each acknowledged chunk schedules the next step 15 ms later. Below 100% it sends
            // another chunk while the link is connected, the state is not Failed and the transfer
            // is in progress. If disconnected or Failed it broadcasts progress -1 and drops to
            // balanced priority, and at exactly 100% it broadcasts completion.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "In Transfer handler " + mDevice.getAddress());
                    }
                    Device device = PluginManager.get().getDeviceForProductSpecificId(mDevice.getAddress());
                    if (device != null) {
                        // Counted for every acknowledgement while the device is still known, even
                        // when no further chunk is sent.
                        counter++;
                        if (mCurrentOTAProgress < 100) {
                            Log.d(TAG, "getConnectionState() :- " + getConnectionState());
                            if ((getConnectionState() == ConnectionState.CONNECTED) && (((DrakeBundle) device.productBundle).transferState != DrakeBundle.TransferState.Failed)) {
                                if (BuildConfig.DEBUG) {
                                    Log.d(TAG, "Device is connected so transferring data using counter " + counter);
                                }
                                if (((DrakeBundle) device.productBundle).transferState == DrakeBundle.TransferState.TransferInProgress) {
                                    try {
                                        // Throws when a request is pending; that is reported as
                                        // progress -1, not retried.
                                        transferOtaComponent(5);
                                    } catch (Exception e) {
                                        Log.e(TAG, "PersistentBleConnectCallback :- Call is busy try it later");
                                        Intent intent = new Intent();
                                        intent.setAction("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS");
                                        intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", mDevice);
                                        intent.putExtra("object", mObjectType);
                                        intent.putExtra("progress", -1);
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    }
                                }
                            } else {
                                if (BuildConfig.DEBUG) {
                                    Log.d(TAG, "device is disconnected so can not transfer data");
                                }

                                Intent intent = new Intent();
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS");
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", mDevice);
                                intent.putExtra("object", mObjectType);
                                intent.putExtra("progress", -1);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                // mGatt may already be null after a disconnect tore the link down.
                                if (mGatt != null) {
                                    mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                                }
                            }
                        } else if (mCurrentOTAProgress == 100) {
                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "Looks like that ota file transfer is completed so sending task progress message ");
                            }
                            Intent intent = new Intent();
                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS");
                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", mDevice);
                            intent.putExtra("object", mObjectType);
                            intent.putExtra("progress", mCurrentOTAProgress);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    } else {
                        Log.d(TAG, "failed to transfer data");
                    }
                }
            }, 15L);
        }
    }

    /**
     * Clears only the two alert bits in the last known value of the alert-flag characteristic and
     * writes it back, e.g. 0x07 becomes 0x04. The write bypasses the action queue and mResult, and
     * nothing happens without a gatt, the service or the characteristic.
     */
    private void cancelPhoneAlertOnFob() {
        if (mGatt == null) {
            return;
        }
        BluetoothGattService service = mGatt.getService(BleServiceUuids.Hubble_Connect_Service);
        if (service == null) {
            Log.w(TAG, "No service...");
            return;
        }
        BluetoothGattCharacteristic c = service
                .getCharacteristic(BleCharacteristicUuids.Motorola_Notification_Characteristic);
        if (c == null) {
            Log.w(TAG, "No characteristic...");
            return;
        }
        int val = c.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
        val = val & ~ALERT_PHONE_MASK;
        c.setValue(val, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
        mGatt.writeCharacteristic(c);
        Log.d(TAG, "Reset value: " + val);
    }

    /**
     * A queued GATT operation; a null mValue means read the target, otherwise write mValue to it.
     */
    private static class GattAction {
        byte[] mValue;

        GattIdentifier mIdentifier;

        GattAction(GattIdentifier identifier) {
            this(identifier, null);
        }

        GattAction(GattIdentifier i, byte[] v) {
            mIdentifier = i;
            mValue = v;
        }

        @Override
        public String toString() {
            return mIdentifier
                    + (mValue == null ? "" : " -> " + GattIdentifier.prettyValue(mValue));
        }
    }

    /**
     * Waits for the find-phone screen to finish; the finally block unregisters even if clearing
     * the fob alert throws, so a later find can register again.
     */
    private class ResetOnFindReceiver extends BroadcastReceiver {

        public IntentFilter getFilter() {
            return new IntentFilter("com.jalbebex.findphone.action.FIND_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if ("com.jalbebex.findphone.action.FIND_FINISHED".equals(action)) {
                Log.v(TAG, "Received find finished");
                try {
                    cancelPhoneAlertOnFob();
                } finally {
                    if (mResetFindReceiver != null) {
                        mContext.unregisterReceiver(mResetFindReceiver);
                        mResetFindReceiver = null;
                    }
                }
            }
        }
    }

    // Boring setup stuff

    @Override
    public List<Object> getModules() {
        // Supplies the module list that InjectingObjectDelegate uses to inject this object.
        return Arrays.asList((Object)
                new AdaptableBluetoothGattCallbackModule());
    }

    /**
     * An incomplete module (complete = false) that names this class as an injection target, so the
     * delegates it needs are bound by other modules in the graph.
     */
    @dagger.Module(injects = {
            PersistentBleConnectCallback.class,
    }, complete = false)
    public class AdaptableBluetoothGattCallbackModule {

    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Sets the stream to null even when close fails, so transferOta's dirty-state check passes
     * next time.
     */
    private void closeDfuStream() {
        if (mDfuStream != null) {
            try {
                mDfuStream.close();
            } catch (IOException e) {
                Log.d(TAG, "Failed to close dfu stream");
            }
            mDfuStream = null;
        }
    }

    /**
     * Formats each byte as a space plus two hex digits, joined by ", ", e.g. {0x0A, 0xFF} gives "[
     * 0a,  ff]"; a null array gives "null" and an empty one "[]".
     */
    private static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        if (data.length == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(data.length * 6);
        sb.append('[');
        for (int i = 0; i < data.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(String.format(" %02x", data[i] & 0xff));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Returns a new array with the bytes in reverse order and leaves the input unchanged; null
     * stays null.
     */
    public byte[] reverse(byte[] b) {

        if (b == null) {
            return null;
        }

        byte[] p = new byte[b.length];

        for (int i = 0, j = b.length - 1; i < b.length; ++i, --j) {
            p[j] = b[i];
        }
        return p;
    }
}
