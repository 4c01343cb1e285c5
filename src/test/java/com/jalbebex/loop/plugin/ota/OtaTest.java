/*
 * Drives a firmware update for a DrakeProduct pair end to end against an OtaServer serving a
 * temporary folder: setUp writes one 00.50 image under a model folder and points the app at the
 * server through the loop.ota_server_url system property. The check and download steps run
 * OtaService synchronously on the test thread; BluetoothService then connects both earbuds over
 * GATT to Headset callbacks that answer as the earbud, while pumpUntil advances the main looper
 * and hands every service start the app makes to BluetoothService. Each forwarded action is
 * recorded in mSent as the action name and device address, which is how the test checks which
 * steps reached each earbud. Smaller tests cover the manifest lookup, version comparison and how
 * getCurrentState follows the bundle.
 */
package com.jalbebex.loop.plugin.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalbebex.loop.BleCharacteristicUuids;
import com.jalbebex.loop.BleServiceUuids;
import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.ProductsTestSupport;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.bluetooth.BTClassHelper;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.enablers.OtaEnabled.OtaState;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.util.LoopPreference;
import com.jalbebex.loop.util.PriorityIntentServiceWithInterruption;
import com.jalbebex.loop.util.VersionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import otaserver.OtaServer;

/**
 * Job: a firmware update on a Drake pair, from the manifest check on the OTA server stand-in to the
 * committed image, and the rules it rests on (manifest reading, version order, OTA state steps).
 */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private OtaServer mServer;
    private Context mApp;
    private DrakeProduct mProduct;
    private byte[] mImage;
    /**
     * Created only by the end-to-end test; tearDown uses a non-null value to know a service worker
     * thread has to be stopped and joined.
     */
    private ServiceController<BluetoothService> mBt;
    /**
     * Every action forwarded to BluetoothService, as the action without its package prefix, a
     * space and the device address (empty when the intent carries no device).
     */
    private final Set<String> mSent = new HashSet<>();
    /**
     * Incremented on every forward so each onStartCommand call gets its own start id.
     */
    private int mStartId = 1;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // let the start-up clean-up of the application's own product list run before ours is built
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting after that idle builds this test's product list fresh; the second idle runs
        // whatever that build posted to the main looper.
        ProductsTestSupport.resetSingletons();
        mProduct = (DrakeProduct) PluginManager.get().getProductForProductId("Drake");
        shadowOf(Looper.getMainLooper()).idle();
        File root = folder.newFolder("ota");
        // The check looks for the device's model under manifest/<family>/<model>; the file name
        // 00.50 is the version the check is expected to offer.
        File model = new File(root, "manifest/VerveOnes/VerveOnes_A");
        model.mkdirs();
        // an image as the earbuds take it: 18-byte header (0xAD, type 1, payload size, CRC32,
        // revision, language, 0xDA) and the payload
        byte[] payload = new byte[2000];
        // Multiplying by 31 and truncating to a byte gives varying bytes, so a dropped or
        // reordered chunk changes the CRC the earbud computes.
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 31);
        CRC32 crc = new CRC32();
        crc.update(payload);
        // Header sizes: 1 (0xAD) + 1 (type) + 4 (size 2000) + 4 (CRC) + 6 ("50enUS") + 1 + 1
        // (0xDA) = 18, 2018 bytes in all; ByteBuffer writes the size and CRC big-endian, while
        // Headset expects the CRC written to it little-endian.
        mImage = ByteBuffer.allocate(18 + payload.length).put((byte) 0xAD).put((byte) 1).putInt(payload.length)
                .putInt((int) crc.getValue()).put("50enUS".getBytes()).put((byte) 0).put((byte) 0xDA).put(payload).array();
        Files.write(new File(model, "00.50.img").toPath(), mImage);
        mServer = new OtaServer(root, 0);
        // Cleared again in tearDown so the address of this test's server does not carry over to
        // the next test.
        System.setProperty("loop.ota_server_url", mServer.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        if (mBt != null) {
            // the service's last task may still be saving the earbuds: it ends before the next test's database is made
            Field looper = PriorityIntentServiceWithInterruption.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            Thread worker = ((Looper) looper.get(mBt.get())).getThread();
            mBt.destroy();
            // Waits at most 30 seconds; if the worker is still running then, tearDown carries on
            // without failing.
            worker.join(30000);
        }
        System.clearProperty("loop.ota_server_url");
        mServer.stop();
    }

    /** Two earbuds under one logical parent, as DrakeProduct merges them after bonding. */
    private DrakeProduct.DrakePair storePair(String version, String model) {
        // The parent starts with an empty id, is saved once to get its row _id, then takes a MAC
        // address built from that _id and is saved again; the second save depends on the first
        // having set _id.
        Device<DrakeBundle> parent = mProduct.getOrCreateDeviceForProductSpecificId(mApp.getContentResolver(), "");
        parent.save(mApp);
        parent.productSpecificId = BTClassHelper.longToMacAddress(parent._id);
        parent.save(mApp);
        // Both earbuds get the same version and model and point at the parent through parent_id;
        // the pair is built from the primary.
        Device<DrakeBundle> primary = earbud("00:11:22:33:44:01", DrakeBundle.Role.Primary, version, model, parent._id);
        earbud("00:11:22:33:44:02", DrakeBundle.Role.Secondary, version, model, parent._id);
        return new DrakeProduct.DrakePair(mApp, primary);
    }

    private Device<DrakeBundle> earbud(String address, DrakeBundle.Role role, String version, String model, long parentId) {
        Device<DrakeBundle> d = mProduct.getOrCreateDeviceForProductSpecificId(mApp.getContentResolver(), address);
        d.productBundle.role = role;
        d.productBundle.model = model;
        d.productBundle.currentObjectVersions = new String[]{version};
        d.slowBundle.softwareVersion = version;
        d.parent_id = parentId;
        d.save(mApp);
        return d;
    }

    private void run(String action, DrakeProduct.DrakePair pair) {
        Intent intent = new Intent(action);
        intent.putExtra("device_pair", pair);
        intent.putExtra("product", mProduct);
        // A fresh OtaService runs onHandleWork on the test thread, so the work, including what it
        // saves, has finished when run returns.
        OtaService service = Robolectric.buildService(OtaService.class).create().get();
        service.onHandleWork(intent);
    }

    private Device<DrakeBundle> reload(Device<DrakeBundle> d) {
        // Reads the row again by _id so assertions see what the services saved rather than the
        // test's earlier in-memory object.
        return mProduct.getDeviceForId(mApp.getContentResolver(), d._id);
    }

    @Test
    public void drakeFirmwareUpdateFromCheckToCommit() throws Exception {
        DrakeProduct.DrakePair pair = storePair("00.39", "VerveOnes_A");

        // The pair starts on 00.39, so the 00.50 image on the server counts as newer and is
        // offered.
        run("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE", pair);
        Device<DrakeBundle> primary = reload(pair.getPrimaryDevice());
        assertEquals("00.50", primary.productBundle.availableDownloadVersion);
        assertTrue(primary.productBundle.dfuFileURL.startsWith(mServer.getUrl() + "/files/"));
        // The pair is rebuilt from the reloaded primary so the download intent carries the version
        // and URL the check saved.
        pair = new DrakeProduct.DrakePair(mApp, primary);
        assertEquals(OtaState.DownloadAvailable, mProduct.getCurrentState(pair));

        run("com.jalbebex.loop.plugin.ota.action.DOWNLOAD_UPDATE", pair);
        primary = reload(primary);
        assertEquals(DrakeBundle.DownloadStatus.Completed, primary.productBundle.downloadInProgress);
        assertEquals(DrakeBundle.TransferState.Ready, primary.productBundle.transferState);
        // Key 1 of the pending transfers holds the downloaded file; its length of 2018 shows the
        // whole image, header included, is stored, while only the 2000-byte payload later reaches
        // the earbuds.
        File image = new File(primary.productBundle.getPendingTransfers().get(1).objectPath);
        assertEquals(mImage.length, image.length());
        assertEquals("00.50", primary.productBundle.getOverallTransferVersion());

        // the phone is signed in with Bluetooth on; the app's service connects both earbuds over GATT
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:00:00:00:00:0A");
        shadowOf((Application) mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        LoopPreference.get().setupCfg(mApp, "SignInCfg", true);
        mBt = Robolectric.buildService(BluetoothService.class).create();
        List<Headset> buds = new ArrayList<>();
        for (Device<DrakeBundle> bud : new DrakeProduct.DrakePair(mApp, primary).getDevices()) {
            BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bud.productSpecificId);
            // Each earbud is connected by forwarding CONNECT_DEVICE with GattEnabled as the
            // enabler, then pumping until the shadow device has opened a BluetoothGatt.
            forward(new Intent("com.jalbebex.loop.bluetoothservice.action.CONNECT_DEVICE")
                    .putExtra("com.jalbebex.device.delegate.extra.DEVICE", new BluetoothDeviceDelegate(d))
                    .putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GattEnabled.class));
            pumpUntil(() -> !shadowOf(d).getBluetoothGatts().isEmpty());
            // Headset takes over the callback right after the GATT object appears and before the
            // connection change is simulated, so it sees every callback from the connection
            // onward.
            buds.add(new Headset(shadowOf(d).getBluetoothGatts().get(0)));
            shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            // Waits for both a CONNECTED GATT state and batteryCheck, which the Headset's
            // Battery_Check characteristic reports as 1; otaStateStepsFollowTheBundle shows
            // TransferReady with both set.
            pumpUntil(() -> reload(bud).enablerConnectionState.gattState == ConnectionState.CONNECTED
                    && reload(bud).fastBundle.batteryCheck);
        }

        // the user starts the update: size, erase, CRC, the image in chunks and validation run over
        // GATT on each earbud, and once both have validated the app commits the image on both
        pair = new DrakeProduct.DrakePair(mApp, primary);
        // The activity gets the pair rebuilt after both earbuds connected; clicking
        // android.R.id.button1 starts the update.
        Intent open = new Intent(mApp, OtaActivity.class).putExtra("device_pair", pair).putExtra("product", mProduct);
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ota.findViewById(android.R.id.button1).performClick();
        // The update ends when ACTION_OTA_UPDATE_RESPONSE has been forwarded for both addresses.
        pumpUntil(() -> mSent.contains("ACTION_OTA_UPDATE_RESPONSE 00:11:22:33:44:01")
                && mSent.contains("ACTION_OTA_UPDATE_RESPONSE 00:11:22:33:44:02"));
        for (Headset bud : buds) {
            assertTrue(bud.committed);
            // Each earbud must have received exactly bytes 18 onward of the image, i.e. the
            // payload without its header.
            assertArrayEquals(Arrays.copyOfRange(mImage, 18, mImage.length), bud.image.toByteArray());
        }
        for (Device<DrakeBundle> bud : new DrakeProduct.DrakePair(mApp, primary).getDevices()) {
            // mSent is a set, so this checks that every step reached each address, not the order
            // in which the steps were sent.
            for (String step : new String[]{"TRANSFER_OTA", "TRANSFER_IMAGE_SIZE", "OTA_INITIATE_ERASE", "TRANSFER_IMAGE_CRC",
                    "TRANSFER_IMAGE", "OTA_VALIDATE_IMAGE", "ACTION_OTA_VALIDATE_RESPONSE", "OTA_COMMIT_IMAGE"}) {
                assertTrue(step, mSent.contains(step + " " + bud.productSpecificId));
            }
            // After commit each earbud's bundle shows transfer and validation done, with the
            // update itself still in progress.
            assertEquals(DrakeBundle.TransferState.TransferDone, bud.productBundle.transferState);
            assertEquals(DrakeBundle.ValidationState.Completed, bud.productBundle.validationState);
            assertEquals(DrakeBundle.UpdateState.UpdateInProgress, bud.productBundle.updateState);
        }
    }

    private void forward(Intent intent) {
        BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
        mSent.add(intent.getAction().replace("com.jalbebex.loop.bluetoothservice.action.", "") + " "
                + (device == null ? "" : device.getAddress()));
        // onStartCommand is called directly with a new start id, because a start recorded by the
        // shadow application does not run the service by itself.
        mBt.get().onStartCommand(intent, 0, mStartId++);
    }

    /** Runs the main looper in small time steps and hands the service starts the app makes to BluetoothService. */
    private void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // 1500 steps of 20 ms allow up to 30 seconds of looper time; the 5 ms sleep gives
        // BluetoothService's worker thread real time to run between steps.
        for (int n = 0; n < 1500 && !done.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent i;
            // Drains every service start recorded since the last step; starts aimed at other
            // services are taken off the queue and dropped.
            while ((i = shadowOf((Application) mApp).getNextStartedService()) != null) {
                if (i.getComponent() != null && BluetoothService.class.getName().equals(i.getComponent().getClassName())) {
                    forward(i);
                }
            }
            Thread.sleep(5);
        }
        // On timeout the assertion message lists every action forwarded so far.
        assertTrue(mSent.toString(), done.getAsBoolean());
    }

    /**
     * The earbud's side of the link: its GATT table, and the answers it gives to the app's writes
     * (the shadow acknowledges each write; the earbud then notifies erase done and the validation
     * result, which is 0 for a good image on firmware 00.39).
     */
    private static class Headset extends BluetoothGattCallback {
        /**
         * The app's callback, read from the shadow before this object replaces it; every event is
         * relayed to it.
         */
        final BluetoothGattCallback app;
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        /**
         * Last value written to the CRC characteristic; while it is null, validation reports
         * failure.
         */
        byte[] crc;
        boolean committed;

        Headset(BluetoothGatt gatt) {
            app = shadowOf(gatt).getGattCallback();
            // Holds a readable Battery_Check characteristic with value 1 and the seven update
            // characteristics, each writable and able to notify.
            BluetoothGattService hubble = new BluetoothGattService(BleServiceUuids.Hubble_Connect_Service,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic check = new BluetoothGattCharacteristic(BleCharacteristicUuids.Battery_Check,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            check.setValue(new byte[]{1});
            hubble.addCharacteristic(check);
            for (UUID u : new UUID[]{BleCharacteristicUuids.Software_Update_Image_Type_Characteristic,
                    BleCharacteristicUuids.Software_Update_Image_Size_Characteristic,
                    BleCharacteristicUuids.Software_Update_Erase_Characteristic,
                    BleCharacteristicUuids.Software_Update_Transfer_Image_CRC_Characteristic,
                    BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic,
                    BleCharacteristicUuids.Software_Update_Validate_Image_Characteristic,
                    BleCharacteristicUuids.Software_Update_Commit_Image_Characteristic}) {
                hubble.addCharacteristic(new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            shadowOf(gatt).addDiscoverableService(hubble);
            // From here on the shadow delivers its callbacks to this Headset, which relays them to
            // the app.
            shadowOf(gatt).setGattCallback(this);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            UUID u = c.getUuid();
            byte[] value = c.getValue();
            // Each write is recorded before the app hears its acknowledgement, so by the time the
            // app asks for validation the image and CRC are complete.
            if (BleCharacteristicUuids.Software_Update_Transfer_Image_Characteristic.equals(u)) {
                image.write(value, 0, value.length);
            } else if (BleCharacteristicUuids.Software_Update_Transfer_Image_CRC_Characteristic.equals(u)) {
                crc = value;
            } else if (BleCharacteristicUuids.Software_Update_Commit_Image_Characteristic.equals(u)) {
                committed = true;
            }
            app.onCharacteristicWrite(gatt, c, status);
            // Erase and validate answer with a notification after the acknowledgement: erase
            // reports 1, validate reports 0 for a good image and 2 otherwise.
            if (BleCharacteristicUuids.Software_Update_Erase_Characteristic.equals(u)) {
                notifyLater(gatt, c, new byte[]{1});
            } else if (BleCharacteristicUuids.Software_Update_Validate_Image_Characteristic.equals(u)) {
                CRC32 sum = new CRC32();
                sum.update(image.toByteArray());
                // The CRC bytes are read low byte first, so a CRC32 of 0x11223344 must arrive as
                // 44 33 22 11; casting both sides to int lets values above 0x7FFFFFFF compare
                // equal.
                boolean good = crc != null && (int) sum.getValue() == ByteBuffer.wrap(crc).order(ByteOrder.LITTLE_ENDIAN).getInt();
                notifyLater(gatt, c, new byte[]{(byte) (good ? 0 : 2)});
            }
        }

        private void notifyLater(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            // Posting to the main looper makes the notification arrive after the current write
            // callback has returned, when pumpUntil next idles the looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The value is set inside the task so it is in place at the moment the app reads
                // it in onCharacteristicChanged.
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            });
        }

        /**
         * These overrides only relay, so the app still sees connection changes, service discovery,
         * reads and MTU changes.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }

    @Test
    public void manifestIsReadForTheDeviceModelOnly() {
        // a model the manifest does not list gets no version; an unreachable server marks the check failed
        DrakeProduct.DrakePair other = storePair("00.39", "VerveOnes_B");
        // That model has no folder under manifest, so the check ends with no version and without
        // marking the check failed.
        run("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE", other);
        Device<DrakeBundle> p = reload(other.getPrimaryDevice());
        assertTrue(p.productBundle.availableDownloadVersion == null || p.productBundle.availableDownloadVersion.isEmpty());
        assertFalse(p.productBundle.isVerificationFailed);

        // With the server stopped the next check cannot reach it; the result is saved as
        // isVerificationFailed, which getCurrentState reports as DownloadCheckFailed.
        mServer.stop();
        run("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE", other);
        p = reload(p);
        assertTrue(p.productBundle.isVerificationFailed);
        assertEquals(OtaState.DownloadCheckFailed, mProduct.getCurrentState(p));
    }

    @Test
    public void versionsCompareByNumberNotText() {
        assertTrue(VersionUtil.versionIsNewer("00.39", "00.50"));
        // As text "00.9" would sort after "00.10"; comparing 9 with 10 makes 00.10 the newer one.
        assertTrue(VersionUtil.versionIsNewer("00.9", "00.10"));
        // An equal version is not newer, so a device already on the offered version gets no
        // update.
        assertFalse(VersionUtil.versionIsNewer("00.50", "00.50"));
        assertFalse(VersionUtil.versionIsNewer("00.50", "00.39"));
    }

    @Test
    public void otaStateStepsFollowTheBundle() {
        // Fields are changed in memory without saving, and getCurrentState is checked after each
        // change, stepping from Idle through download and transfer to UpdateDone.
        Device<DrakeBundle> d = storePair("00.39", "VerveOnes_A").getPrimaryDevice();
        DrakeBundle b = d.productBundle;
        assertEquals(OtaState.Idle, mProduct.getCurrentState(d));
        b.availableDownloadVersion = "00.50";
        b.downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
        assertEquals(OtaState.DownloadAvailable, mProduct.getCurrentState(d));
        b.downloadInProgress = DrakeBundle.DownloadStatus.InProgress;
        assertEquals(OtaState.DownloadInProgress, mProduct.getCurrentState(d));
        b.downloadInProgress = DrakeBundle.DownloadStatus.Completed;
        java.util.HashMap<Integer, com.jalbebex.loop.plugin.enablers.OtaEnabled.TransferInfo> t = new java.util.HashMap<>();
        t.put(1, new com.jalbebex.loop.plugin.enablers.OtaEnabled.TransferInfo("00.50", new File("x.img").toURI()));
        b.setPendingTransfers(t);
        // The download is complete and a transfer is pending, but GATT is not connected, so the
        // state is TransferDisconnected.
        assertEquals(OtaState.TransferDisconnected, mProduct.getCurrentState(d));
        d.enablerConnectionState.gattState = ConnectionState.CONNECTED;
        d.fastBundle.batteryCheck = true;
        b.transferState = DrakeBundle.TransferState.Ready;
        // With GATT connected, batteryCheck true and transferState Ready, the state becomes
        // TransferReady.
        assertEquals(OtaState.TransferReady, mProduct.getCurrentState(d));
        b.transferState = DrakeBundle.TransferState.TransferInProgress;
        assertEquals(OtaState.TransferInProgress, mProduct.getCurrentState(d));
        // Transfer progress is set to 100 before TransferDone is asserted.
        t.get(1).currentProgress = 100;
        b.transferState = DrakeBundle.TransferState.TransferDone;
        b.validationState = DrakeBundle.ValidationState.Unknown;
        assertEquals(OtaState.TransferDone, mProduct.getCurrentState(d));
        // Once validation is Completed, the state follows updateState: Ready, UpdateInProgress,
        // then UpdateDone.
        b.validationState = DrakeBundle.ValidationState.Completed;
        b.updateState = DrakeBundle.UpdateState.Ready;
        assertEquals(OtaState.UpdateReady, mProduct.getCurrentState(d));
        b.updateState = DrakeBundle.UpdateState.UpdateInProgress;
        assertEquals(OtaState.UpdateInProgress, mProduct.getCurrentState(d));
        b.updateState = DrakeBundle.UpdateState.UpdateDone;
        assertEquals(OtaState.UpdateDone, mProduct.getCurrentState(d));
    }
}
