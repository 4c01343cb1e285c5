/*
 * Opens an RFCOMM Bluetooth link to one device, sends GAIA-framed commands over it, and parses and
 * answers the frames it gets back. connectToSetup picks a service UUID from the product's
 * transport and starts a Connector thread. That thread connects the socket and starts a Reader
 * thread. The Reader completes the shared mResult future, splits incoming bytes into frames, and
 * passes them to handleUnhandled. mResult carries the connection outcome and also the outcome of a
 * raw stream transfer. mNotificationLock lets a caller thread wait for an acknowledgement that
 * only the Reader thread sees.
 */
package com.calterex.gaia.android.library;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.SettableFuture;
import com.jalbebex.loop.LocalBroadcastHelper;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.GaiaDeviceUtil;
import com.jalbebex.loop.bluetooth.gaia.EventId;
import com.jalbebex.loop.bluetooth.gaia.Gaia;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.bluetooth.gaia.Status;
import com.jalbebex.loop.bluetooth.gaia.UserAction;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GaiaLink {
    private static final String TAG = "LoopUI." + GaiaLink.class.getSimpleName();

    /**
     * Service record UUIDs for createRfcommSocketToServiceRecord; connectToSetup chooses one by
     * the product's transport, and the first is the standard Bluetooth Serial Port Profile UUID.
     */
    private static final UUID SPP_UUID =  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID GAIA_UUID =  UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");
    private static final UUID GAIA2_UUID = UUID.fromString("A5E648B6-374D-422D-A7DF-92259D4E7817");
    private static final UUID MOTP_UUID = UUID.fromString("80001601-3C4F-44BE-B5F3-E302E1F59DA9");

    private final Context mContext;
    private final BluetoothDeviceDelegate mDevice;
    private final GaiaEnabled mProduct;
    private final GaiaDeviceUtil mGaiaDeviceUtil;
    /**
     * One future per connectToSetup call; null means no attempt yet. Guava's set is ignored once
     * the future is done, so only the first of the many set calls below has any effect.
     */
    private SettableFuture<Boolean> mResult = null;
    /**
     * Non-null only while registerNewNotification waits; the Reader thread counts it down when a
     * successful CancelNotification acknowledgement arrives.
     */
    private CountDownLatch mNotificationLock = null;

    private boolean mInitialSetup = false;

    private Connector mConnector;

    private Reader mReader;

    /**
     * Progress counters for startStream; a broadcast goes out only when the integer percentage
     * they give changes.
     */
    private int chunks_total = 0;
    private int chunks_done = 0;
    /**
     * startStream subtracts 50 from this before dividing it into chunks.
     */
    private long mFileSize = 0;
    /**
     * Source of the bytes sent raw after a successful MotpBegin acknowledgement; it is closed and
     * nulled when the stream ends or in cleanup.
     */
    private InputStream mDfuStream = null;
    private BluetoothSocket mBTSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    /**
     * Sent as the "object" extra of every progress broadcast.
     */
    private int mObjectType;

    /**
     * Bound to the main looper so toasts requested on the Reader thread are shown on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public GaiaLink(Context context, GaiaDeviceUtil deviceUtil, BluetoothDeviceDelegate deviceDelegate, GaiaEnabled product){
        mContext = context;
        mGaiaDeviceUtil = deviceUtil;
        mDevice = deviceDelegate;
        mProduct = product;
    }

    /**
     * Reads the future without blocking: get() is only reached once isDone() is true. A false
     * result, a failed future or no future at all all give DISCONNECTED.
     */
    public ConnectionState getConnectionState() {
        if(mResult == null)
            return ConnectionState.DISCONNECTED;

        if(!mResult.isDone())
            return ConnectionState.CONNECTING;

        try {
            boolean value = mResult.get();
            if(value)
                return ConnectionState.CONNECTED;
            else
                return ConnectionState.DISCONNECTED;
        } catch (Exception e) {
            Log.d(TAG, "Ex", e);
            return ConnectionState.DISCONNECTED;
        }
    }


    /**
     * Public entry point. The returned future gives true once the link is up, and false if
     * creating or connecting the socket fails.
     */
    public Future<Boolean> startCallback(){
        return connectToSetup();
    }

    /**
     * Only one attempt may be pending at a time. With no Reader yet, a socket is created and
     * connected on a Connector thread, so this returns before the connection exists. With a Reader
     * already running, handleConnected runs on the caller's thread, completes the future at once
     * and resends the connect commands.
     */
    private SettableFuture<Boolean> connectToSetup() {       
        Log.d(TAG, "Connect to setup....");
        if(mResult != null && !mResult.isDone()){
            throw new RuntimeException("Link is busy");
        }

        mResult = SettableFuture.create();

        if(mReader == null) {
            Log.d(TAG, "Establishing new connection");

            switch(mProduct.getTransport()) {
                case BT_MOTP:
                    mBTSocket = createSocket(MOTP_UUID);
                    break;
                case BT_GAIA:
                    mBTSocket = createSocket(GAIA_UUID);
                    break;
                case BT_SPP:
                    mBTSocket = createSocket(SPP_UUID);
                    break;
                default:
                    break;
            }
            
            // A null socket comes from createSocket swallowing an IOException. The future is then
            // completed with false here, and no thread is started.
            if(mBTSocket == null) {
                Log.i(TAG, "Failed to create socket.");
                mResult.set(false);
                return mResult;
            }
                
            mConnector = new Connector();
            mConnector.start();
        }else{
            Log.d(TAG, "Already connected, do something else...");
            handleConnected();
        }

        return mResult;
    }
    

    /**
     * Blocks the caller for up to 5 seconds. Only the Reader thread counts the latch down, so
     * calling this on that thread always times out.
     */
    public void registerNewNotification(EventId eventId, int minutes)
    {
        // Created before the cancel is sent, so an acknowledgement that arrives quickly still
        // finds a latch to release.
        mNotificationLock = new CountDownLatch(1);
        boolean goodResult = false;
        try {
            cancelNotification(eventId);
        } catch (IOException e) {
            Log.d(TAG, "Error canceling notification", e);
            mNotificationLock = null;
            return;
        }
        
        try {
            // await returns false on timeout. An interrupt leaves goodResult false, so both cases
            // skip the registration.
            if(!mNotificationLock.await(5000, TimeUnit.MILLISECONDS))
                goodResult = false;
            else
                goodResult = true;                
        } catch (InterruptedException e) {
            Log.d(TAG, "InterruptedException on waiting for cancel notification");
        }

        // Cleared so that later CancelNotification acknowledgements don't touch a finished wait.
        mNotificationLock = null;
        
        if(!goodResult) {
            Log.d(TAG, "Failed to register new notification - didn't succeed on the cancel");
            return;
        }

        
        try {
            // A negative level means plain registration. Only IOException is caught, so an
            // IllegalArgumentException for an unsupported event reaches the caller.
            if(minutes < 0)
                registerNotification(eventId);
            else {
                Log.d(TAG, "Registering notification for event: " + eventId + ", level: " + minutes);
                registerNotification(eventId, minutes);
            }
        } catch (IOException e) {
            Log.d(TAG, "Error canceling notification", e);
        }
    }
    

    /**
     * Drops the thread references without stopping the threads. Closing the socket and streams
     * ends a blocked Reader read with an exception, and the Reader then runs handleDisconnected.
     */
    public void cleanup(){
        mConnector = null;
        mReader = null;
        closeQuietly(mInputStream);
        mInputStream = null;
        closeQuietly(mOutputStream);
        mOutputStream = null;
        closeQuietly(mBTSocket);
        mBTSocket = null;
        closeQuietly(mDfuStream);
        mDfuStream = null;
    }


    /**
     * Accepts null and logs an IOException instead of throwing it, so cleanup always goes on to
     * the next resource.
     */
    private void closeQuietly(Closeable c) {
        if(c == null){
            Log.d(TAG, "Close null");
            return;
        }
        try {
            c.close();
            Log.v(TAG, "Closed");
        } catch (IOException e) {
            Log.d(TAG, "Close ex", e);
        }
    }


    /**
     * Returns null instead of throwing; connectToSetup treats null as failure.
     */
    private BluetoothSocket createSocket(UUID uuid){
        BluetoothSocket sock = null;
        Log.v(TAG, "Create socket: " + uuid);
        try {
            sock = mDevice.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            Log.d(TAG, "E", e);
        }
        return sock;
    }



    /**
     * connect() blocks, so it runs off the caller's thread. On success it publishes the streams
     * before starting the Reader, which reads mInputStream right away. Any exception completes the
     * future with false, unless the future is already done.
     */
    private class Connector extends Thread {

        @Override
        public void run() {
            try {
                mBTSocket.connect();
                mInputStream = mBTSocket.getInputStream();
                mOutputStream = mBTSocket.getOutputStream();
                mReader = new Reader();
                mReader.start();
            } catch (Exception e) {
                Log.i(TAG, "connector failed", e);
                handleError();
            }
        }

    }

    /**
     * Keeps the frame assembly state across reads, so a frame split over several read() calls is
     * joined correctly.
     */
    private class Reader extends Thread {

        boolean going;
        /**
         * Longest possible frame is 8 + 255 + 1 = 264 bytes, so the 270-byte buffer always fits
         * one.
         */
        byte packet[] = new byte[270];
        /**
         * Zero means no frame is open and bytes are skipped until a 0xFF start byte.
         */
        int packet_length = 0;
        /**
         * Placeholder larger than any index reached before the length byte at index 3 sets the
         * real value.
         */
        int expected = 0xFE;
        int flags;

        DatagramSocket rx_socket = null;

        /**
         * Reports the connection as up before the first read, then reads until end of stream. The
         * loop also stops on an IOException, or on a NullPointerException once cleanup has nulled
         * the stream.
         */
        private void runSppReader() {
            if(mInputStream != null){
                byte[] buffer = new byte[1024];
                going = false;

                Log.i(TAG, "runSppReader start...");

                handleConnected();
                going = true;
                while (going) {
                    try {
                        int bytes_read = mInputStream.read(buffer);
                        if (bytes_read < 0) {
                            going = false;
                            continue;
                        }
                        scanStream(buffer, bytes_read);
                    } catch (IOException | NullPointerException e) {
                        Log.d(TAG, "runSppReader: read", e);
                        going = false;
                    }
                }
            } else {
                Log.e(TAG, "runSppReader: inputStream is null");
            }
        }

        @Override
        public void run() {
            runSppReader();
            handleDisconnected();
        }

        /**
         * Frame layout as parsed: index 0 is 0xFF, index 2 holds flags, and index 3 holds the
         * payload length. Total length is 8 + payload length, plus one if flags bit 0 is set.
         * Example: payload length 2 with flags 0 gives 10 bytes; with flags bit 0 set it gives 11.
         */
        private void scanStream(byte[] buf, int len) {
            for (int i = 0; i < len; i++) {

                // Inside an open frame every byte, even 0xFF, is stored as data; only between
                // frames does 0xFF start a new one.
                if (packet_length > 0 && packet_length < packet.length) {
                    packet[packet_length] = buf[i];

                    if (packet_length == 2)
                        flags = buf[i];

                    if (packet_length == 3) {
                        expected = 8 + (buf[i] & 0xFF) + ((flags & 1) != 0 ? 1 : 0);
                    }

                    packet_length++;

                    if (packet_length == expected) {
                        GaiaCommand gc = new GaiaCommand(packet, packet_length);
                        // A START event completes a pending connection. Every other frame,
                        // including START once the future is done, goes to handleUnhandled.
                        if(gc.getEventId() == EventId.START && !mResult.isDone()){
                            handleConnected();
                        }else{
                            handleUnhandled(gc);
                        }

                        // Reset to the between-frames state so the next 0xFF starts a fresh frame.
                        packet_length = 0;
                        expected = 0xFE;
                    }
                } else if (buf[i] == (byte) 0xFF) {
                    // start of frame
                    packet_length = 1;
                }
            } // for loop
        }
    }

    /**
     * The future is set only while pending, because a done future can't be changed. Each connect
     * command is still sent, and a failure on one is logged without stopping the rest.
     */
    private void handleConnected() {
        if(!mResult.isDone())
            mResult.set(true);
        List<KnownCommand> connectCommands = mProduct.getConnectCommands();
        if(connectCommands != null)
        {
            for(KnownCommand c : connectCommands)
            {
                try {
                    sendCommand(c);
                } catch (IOException e) {
                    Log.d(TAG, "Failed on " + c, e);
                }
            }
        }
    }

    /**
     * Guava ignores this set if the future is already done, but the device util is always told to
     * disconnect.
     */
    private void handleDisconnected() {
        mResult.set(false);
        mGaiaDeviceUtil.disconnect(mDevice);
    }

    private void handleError() {
        if(!mResult.isDone())
            mResult.set(false);
    }

    /**
     * Runs on the Reader thread. Acknowledgements are handled by their status and command. Event
     * notifications are handled by event id and then acknowledged. Anything else is only logged.
     */
    private void handleUnhandled(GaiaCommand gc) {
        Log.d(TAG, "Unhandled: " + gc);
        if(gc.isAcknowledgement())
        {
            if(Status.SUCCESS == gc.getStatus()) {
                switch(gc.getCommand()) {
                    case MotpBegin:
                        // Chunk size is read from the acknowledgement payload. Streaming runs on
                        // this Reader thread, so no incoming frames are parsed until the whole
                        // file has been sent.
                        int chunkSize = gc.getShort();
                        Log.d(TAG,"Chunk size: " + chunkSize);
                        startStream(chunkSize);
                        break;
                    case GetApiVersion:
                        String apiVersion = null;
                        // Byte 0 is the status in the payload; only a zero status gives a version
                        // string, for example bytes 0,1,2,3 give "1.2.3".
                        if(gc.getByte(0) == 0)
                            apiVersion = "" + gc.getByte(1) + "." + gc.getByte(2) + "." + gc.getByte(3);
                        Log.d(TAG, "apiVersion: " + apiVersion);
                        break;
                    case GetApplicationVersion:
                        String appVersion = null;
                        if(gc.getByte(0) == 0) {
                            appVersion = "";
                            for(byte b : gc.getRawPayload())
                                appVersion = appVersion + Integer.parseInt(Gaia.hexb(b), 16);
                        }
                        Log.d(TAG, "appVersion: " + appVersion);
                        break;
                    case GetCurrentRssi:
                        int rssi = 0;
                        if(gc.getByte(0) == 0)
                            rssi = gc.getByte(1);
                        Log.d(TAG, "rssi: " + rssi);
                        break;
                    case GetCurrentBatteryLevel:
                        int batteryLevel = -1;
                        if(gc.getByte(0) == 0) {
                            // 16-bit big-endian value from bytes 1 and 2, for example 0x0F,0xA0
                            // gives 4000. It stays -1 when byte 0 is non-zero.
                            int batteryLevelCharger = (gc.getByte(1) & 0xFF) << 8 | gc.getByte(2) & 0xFF;
                            batteryLevel = batteryLevelCharger;
                        }
                        Log.d(TAG, "batteryLevel: " + batteryLevel);
                        LocalBroadcastHelper.updateLocalGaiaDevice(mContext, mDevice, KnownCommand.GetCurrentBatteryLevel, batteryLevel);
                        break;
                    case RegisterNotification:
                        Log.d(TAG, "Register notification successfully");
                        break;
                    case CancelNotification:
                        // Releases registerNewNotification, which is waiting on the cancel before
                        // it registers.
                        if(mNotificationLock != null) {
                            Log.d(TAG, "Cancel GAIA notification had something waiting on it");
                            mNotificationLock.countDown();
                        }
                        break;
                    case SetLedControl:
                    case SetVoicePromptControl:
                    case GetLedControl:
                    case GetVoicePromptControl:
                        // Byte 1 of the payload is forwarded as the setting's value for both set
                        // and get acknowledgements.
                        byte ledValue = gc.getByte(1);
                        Log.d(TAG, "Handling success ACK for " + gc.getCommand());
                        LocalBroadcastHelper.updateLocalGaiaDevice(mContext, mDevice, gc.getCommand(), ledValue);
                        break;
                    case SwitchEqControl:
                        final int toastString = R.string.eq_settings_changed;
                        // Toast needs a looper thread and this runs on the Reader thread, so the
                        // toast is posted to the main-looper handler.
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mContext != null) {
                                        Toast.makeText(mContext,
                                                mContext.getResources().getString(toastString),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        break;
                }
            }else{
                Log.d(TAG, "Ack got non-success");
                switch(gc.getCommand()) {
                    case MotpBegin:
                        abortStreamMode();
                        break;
                    case SetLedControl:
                        //fall through
                    case SetVoicePromptControl:
                        Log.d(TAG, "Handling failure ACK for " + gc.getCommand());
                        // A failed set is broadcast with value 0, so listeners still get an
                        // update.
                        LocalBroadcastHelper.updateLocalGaiaDevice(mContext, mDevice, gc.getCommand(), 0);
                        break;
                    case SwitchEqControl:
                        final int toastString = R.string.eq_settings_not_changed;
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mContext != null) {
                                        Toast.makeText(mContext,
                                                mContext.getResources().getString(toastString),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        break;
                }
            }
            return;
        }

        if(gc.getCommand() == KnownCommand.EventNotification || gc.getCommand() == KnownCommand.MotoEventNotification){
            EventId eid = gc.getEventId();
            Log.d(TAG, "Event " + eid);
            // A frame with an unknown event id is dropped without an acknowledgement.
            if (eid == null)
                return;
            switch(eid){
            case MOTO_OBJ_STATE:
                // Byte 2 of the payload is the transfer state. A byte value is sign-extended, so
                // values above 127 land in setStreamState's default case.
                setStreamState(gc.getByte(2));
                break;
            case KEY:
                Log.d(TAG, "Key Event " + eid.toString());
                break;
            case CHARGER_CONNECTION:
                if (gc.getBoolean()) {
                    Log.d(TAG, "Charger connected");
                } else {
                    Log.d(TAG, "Charger disconnected");
                }
                break;
            case USER_ACTION:
                // The user action code is the 16-bit value at offset 1; uaName subtracts 0x6000
                // before looking it up.
                int useract = gc.getShort(1);
                Log.d(TAG, String.format("HS Event 0x%04X --> %s", useract, uaName(useract)));
                break;
            case AV_COMMAND:
                Log.d(TAG, "AV command : " + gc.getRawPayload());
                break;
            case DEVICE_STATE_CHANGED:
                Log.d(TAG, "current state : " + gc.getRawPayload());
                break;
            case DEBUG_MESSAGE:
                Log.d(TAG, "DEBUG_MESSAGE : " + gc.getRawPayload());
                break;
            case BATTERY_CHARGED:
            case BATTERY_LOW_THRESHOLD:
            case BATTERY_HIGH_THRESHOLD:
                Log.d(TAG, "Battery event " + eid.toString());
                // Same big-endian layout as the GetCurrentBatteryLevel acknowledgement, so
                // listeners get one kind of update for both.
                int batteryLevelEvent = (gc.getByte(1) & 0xFF) << 8 | gc.getByte(2) & 0xFF;
                LocalBroadcastHelper.updateLocalGaiaDevice(mContext, mDevice, KnownCommand.GetCurrentBatteryLevel, batteryLevelEvent);
                break;
            default:
                Log.d(TAG, "Event " + eid.toString());
                break;
            }
            try {
                // Every event that gets this far is acknowledged with SUCCESS and its event
                // ordinal as the single data byte.
                sendAcknowledgement(gc, Status.SUCCESS, eid.ordinal());
            } catch (IOException e) {
                Log.e(TAG, "ack send failed", e);
            }
            return;
        }
    }

    /**
     * Sends the file unframed, in pieces of at most chunkSize bytes. It doesn't complete the
     * future on success; that waits for a MOTO_OBJ_STATE event. A read failure completes the
     * future with false.
     */
    private void startStream(int chunkSize){
        Log.d(TAG,"Start stream");

        if(chunkSize <= 0) {
            Log.d(TAG, "Invalid chunk size: " + chunkSize);
            abortStreamMode();
            return;
        }

        try {
            byte[] chunk = new byte[chunkSize];
            int len = 0;

            int size = (int)mFileSize - 50;
            Log.d(TAG, "Size; " + size);


            // Ceiling division of the size less 50 bytes. Example: mFileSize 1050 and chunkSize
            // 256 give size 1000, then (1000 + 255) / 256 = 4 chunks.
            chunks_total = (size + chunkSize - 1) / chunkSize;
            chunks_done = 0;

            while((len = mDfuStream.read(chunk)) > 0){
                // A short read sends only len bytes, so the last chunk is not padded.
                sendRaw(chunk, len);
                chunks_done++;
                if(chunks_done % 50 == 0)
                    Log.d(TAG, "Chunks done: " + chunks_done + "/" + chunks_total);
                // Broadcasts only when the integer percentage changes. With 4 chunks, each chunk
                // moves it by 25, so progress goes out at 25, 50, 75 and 100.
                if(((chunks_done - 1) * 100) / chunks_total != (chunks_done * 100) / chunks_total){
                    Intent pi = new Intent();
                    pi.setAction("com.jalbebex.loop.bluetoothservice.action.TASK_PROGRESS");
                    pi.putExtra("com.jalbebex.device.delegate.extra.DEVICE", mDevice);
                    pi.putExtra("object",mObjectType);
                    pi.putExtra("progress",(chunks_done * 100) / chunks_total);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(pi);
                    Log.d(TAG, "Notify % change: " + ((chunks_done * 100) / chunks_total) + "%");
                }
            }
            mDfuStream.close();
            mDfuStream = null;
        } catch (IOException e) {
            Log.d(TAG, "Stream failure...");
            mResult.set(false);
        }
    }

    /**
     * Only state 0 reports success and only state 1 leaves the outcome open. Every other value
     * reports false through mResult.set, which has no effect if the future is already done.
     */
    private void setStreamState(int state){
        Log.d(TAG,"Stream state " + state);

        switch(state) {
            case 0: 
                // Transfer success!
                Log.d(TAG,"Transfer success, we should attempt to reconnect now...");
                mResult.set(true);
                break;
            case 1:
                // verification started
                Log.d(TAG, "Transfer verifying");
                break;
            case 2:
                Log.d(TAG,"Transfer failed, error " + state);
                mResult.set(false);
                break;
            case 3:
                Log.d(TAG,"Transfer failed, error " + state);
                mResult.set(false);
                break;
            case 4:
                Log.d(TAG,"Transfer failed, error " + state);
                mResult.set(false);
                break;
            case 5:
                Log.d(TAG,"Transfer failed, error " + state);
                mResult.set(false);
                break;
            case 6:
                // verify failed
                Log.d(TAG, "Transfer verify failed");
                mResult.set(false);
                break;
            default:
                // Unknown
                Log.d(TAG,"Unknown state: " + state);
                mResult.set(false);
                return;
        }
    }

    private void abortStreamMode() {
        mResult.set(false);
    }

    private String uaName(int ua) {
        // Device codes are offset by 0x6000, so 0x6005 looks up UserAction.valueOf(5).
        return "" + UserAction.valueOf(ua - 0x6000);
    }

    /**
     * With no output stream (before connect or after cleanup) the bytes are silently dropped. Each
     * write is flushed so that commands leave at once.
     */
    private void sendRaw(byte[] buf, int len) throws IOException {
        if(mOutputStream != null) {
            mOutputStream.write(buf, 0, len);
            mOutputStream.flush();
        }
    }

    private void sendCommand(KnownCommand vc, byte[] data, int length) throws IOException {
        Log.v(TAG, "Sending " + vc + " + " + length + " bytes");

        // Gaia.frame builds the full frame from the vendor id, the command id and the first length
        // bytes of data.
        byte[] gaia = Gaia.frame(vc.vendor.id, vc.id, data, length);
        sendRaw(gaia, gaia.length);
    }

    /**
     * A null or empty payload is sent as a command with no data.
     */
    public void sendCommand(KnownCommand vc, byte ... data) throws IOException {
        //null data - no list needed
        if(data == null || data.length == 0) {
            sendCommand(vc,null,0);
        } else {
            sendCommand(vc,data,data.length);
        }
    }

    /**
     * Payload is the status ordinal followed by each data value cut to one byte. Example: SUCCESS
     * with event ordinal 5 gives two bytes, SUCCESS.ordinal() then 5; null data gives the status
     * byte alone.
     */
    private void sendAcknowledgement(KnownCommand ack, Status status, int ... data) throws IOException {
        byte[] ackdata;

        if (null == data) {
            ackdata = new byte[1];
        }
        else {
            ackdata = new byte[data.length+1];

            for(int i = 0; i < data.length; i++) {
                ackdata[i+1] = (byte)data[i];
            }
        }

        ackdata[0] = (byte)status.ordinal();

        Log.v(TAG, "Ack send " + ack + " " + status + " + " + (ackdata.length-1) + " bytes");

        // acknowledgement bit set on the command id
        byte[] gaia = Gaia.frame(ack.vendor.id, ack.id | 0x8000, ackdata, ackdata.length);
        sendRaw(gaia, gaia.length);
    }

    /**
     * Answers a received frame with the same vendor and command.
     */
    private void sendAcknowledgement(GaiaCommand ack, Status status, int ... data) throws IOException {
        sendAcknowledgement(ack.getCommand(), status, data);
    }

    /**
     * The listed events are registered with a single payload byte, their ordinal. Any other event
     * throws IllegalArgumentException before anything is sent.
     */
    public void registerNotification(EventId event) throws IOException, IllegalArgumentException {
        switch(event) {
        case CHARGER_CONNECTION:
            //fall through
        case USER_ACTION:
            //fall through
        case AV_COMMAND:
            //fall through
        case DEVICE_STATE_CHANGED:
            //fall through
        case DEBUG_MESSAGE:
            //fall through
        case BATTERY_CHARGED:
            //fall through
        case START:
            //fall through
        case CAPSENSE_UPDATE:
            //fall through
        case SPEECH_RECOGNITION:
            //fall through
        case REMOTE_BATTERY_LEVEL:
            sendCommand(KnownCommand.RegisterNotification, (byte)event.ordinal());
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Level values are big-endian and cut to the width chosen for the event. Example: level 300
     * for ordinal 3 sends 3, 0x01, 0x2C; for ordinal 1 it sends 1, 0x2C, since only the low byte
     * 44 fits.
     */
    public void registerNotification(EventId event, int minutes) throws IOException, IllegalArgumentException {
        byte[] payload;
        // payload size depends on the event's ordinal
        switch(event.ordinal()) {
        case 3:
        case 4:
            payload = new byte[3];
            payload[0] = (byte)event.ordinal();
            payload[1] = (byte)(minutes>>>8);
            payload[2] = (byte)(minutes>>>0);
            sendCommand(KnownCommand.RegisterNotification, payload);
            break;
        case 1:
        case 2:
            payload = new byte[2];
            payload[0] = (byte)event.ordinal();
            payload[1] = (byte)(minutes>>>0);
            sendCommand(KnownCommand.RegisterNotification, payload);
            break;
        case 6:
            payload = new byte[5];
            payload[0] = (byte)event.ordinal();
            payload[1] = (byte)(minutes>>>24);
            payload[2] = (byte)(minutes>>>16);
            payload[3] = (byte)(minutes>>>8);
            payload[4] = (byte)(minutes>>>0);
            sendCommand(KnownCommand.RegisterNotification, payload);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * The acknowledgement for this command matches no case in handleUnhandled, so it is only
     * logged.
     */
    public void getNotification(EventId event) throws IOException {
        byte[] payload = new byte[1];
        payload[0] = (byte)event.ordinal();
        sendCommand(KnownCommand.GetNotification, payload);
    }

    /**
     * A successful acknowledgement releases any waiting registerNewNotification through
     * mNotificationLock.
     */
    public void cancelNotification(EventId event) throws IOException {
        byte[] payload = new byte[1];
        payload[0] = (byte)event.ordinal();
        sendCommand(KnownCommand.CancelNotification, payload);
    }
}
