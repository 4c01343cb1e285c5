package com.jalbebex.loop.plugin.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.jalbebex.loop.ProductsTestSupport;
import com.jalbebex.loop.R;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.bluetooth.BTClassHelper;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.enablers.OtaEnabled.OtaState;
import com.jalbebex.loop.plugin.manager.PluginManager;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // let the start-up clean-up of the application's own product list run before ours is built
        shadowOf(Looper.getMainLooper()).idle();
        ProductsTestSupport.resetSingletons();
        // the phone has Bluetooth LE, so the BLE products load
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mProduct = (DrakeProduct) PluginManager.get().getProductForProductId("Drake");
        shadowOf(Looper.getMainLooper()).idle();
        File root = folder.newFolder("ota");
        File model = new File(root, "manifest/VerveOnes/VerveOnes_A");
        model.mkdirs();
        byte[] image = new byte[20000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        Files.write(new File(model, "00.50.img").toPath(), image);
        mServer = new OtaServer(root, 0);
        System.setProperty("loop.ota_server_url", mServer.getUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("loop.ota_server_url");
        mServer.stop();
    }

    /** Two earbuds under one logical parent, as DrakeProduct merges them after bonding. */
    private DrakeProduct.DrakePair storePair(String version, String model) {
        Device<DrakeBundle> parent = mProduct.getOrCreateDeviceForProductSpecificId(mApp.getContentResolver(), "");
        parent.save(mApp);
        parent.productSpecificId = BTClassHelper.longToMacAddress(parent._id);
        parent.save(mApp);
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
        OtaService service = Robolectric.buildService(OtaService.class).create().get();
        service.onHandleWork(intent);
    }

    private Device<DrakeBundle> reload(Device<DrakeBundle> d) {
        return mProduct.getDeviceForId(mApp.getContentResolver(), d._id);
    }

    @Test
    public void drakeFirmwareUpdateFromCheckToCommit() throws Exception {
        DrakeProduct.DrakePair pair = storePair("00.39", "VerveOnes_A");

        run("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE", pair);
        Device<DrakeBundle> primary = reload(pair.getPrimaryDevice());
        assertEquals("00.50", primary.productBundle.availableDownloadVersion);
        assertTrue(primary.productBundle.dfuFileURL.startsWith(mServer.getUrl() + "/files/"));
        pair = new DrakeProduct.DrakePair(mApp, primary);
        assertEquals(OtaState.DownloadAvailable, mProduct.getCurrentState(pair));

        run("com.jalbebex.loop.plugin.ota.action.DOWNLOAD_UPDATE", pair);
        primary = reload(primary);
        assertEquals(DrakeBundle.DownloadStatus.Completed, primary.productBundle.downloadInProgress);
        assertEquals(DrakeBundle.TransferState.Ready, primary.productBundle.transferState);
        File image = new File(primary.productBundle.getPendingTransfers().get(1).objectPath);
        assertEquals(20000, image.length());
        assertEquals("00.50", primary.productBundle.getOverallTransferVersion());

        // the earbuds are connected and charged: the update screen offers the transfer
        for (Device<DrakeBundle> bud : new DrakeProduct.DrakePair(mApp, primary).getDevices()) {
            bud.enablerConnectionState.gattState = ConnectionState.CONNECTED;
            bud.fastBundle.batteryCheck = true;
            bud.save(mApp);
        }
        pair = new DrakeProduct.DrakePair(mApp, primary);
        Intent open = new Intent(mApp, OtaActivity.class).putExtra("device_pair", pair).putExtra("product", mProduct);
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        drainServices();
        ota.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("TRANSFER_OTA", "TRANSFER_OTA"), drainServices());

        // the headset reports the image transferred and validated, ready to commit
        for (Device<DrakeBundle> bud : new DrakeProduct.DrakePair(mApp, primary).getDevices()) {
            bud.productBundle.getPendingTransfers().get(1).currentProgress = 100;
            bud.productBundle.transferState = DrakeBundle.TransferState.TransferDone;
            bud.productBundle.validationState = DrakeBundle.ValidationState.Completed;
            bud.productBundle.updateState = DrakeBundle.UpdateState.Ready;
            bud.save(mApp);
        }
        assertEquals(OtaState.UpdateReady, mProduct.getCurrentState(new DrakeProduct.DrakePair(mApp, primary)));
        String ready = ota.getString(R.string.ready_update);
        for (int n = 0; n < 100 && !ready.equals(((TextView) ota.findViewById(R.id.title)).getText().toString()); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(ready, ((TextView) ota.findViewById(R.id.title)).getText().toString());
        ota.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drainServices().contains("OTA_COMMIT_IMAGE"));
        assertEquals(DrakeBundle.UpdateState.UpdateInProgress, reload(primary).productBundle.updateState);
    }

    private List<String> drainServices() {
        List<String> actions = new ArrayList<>();
        Intent i;
        while ((i = shadowOf((android.app.Application) mApp).getNextStartedService()) != null) {
            if (i.getAction() != null && i.getAction().startsWith("com.jalbebex.loop.bluetoothservice.action.")) {
                actions.add(i.getAction().replace("com.jalbebex.loop.bluetoothservice.action.", ""));
            }
        }
        return actions;
    }

    @Test
    public void manifestIsReadForTheDeviceModelOnly() {
        // a model the manifest does not list gets no version; an unreachable server marks the check failed
        DrakeProduct.DrakePair other = storePair("00.39", "VerveOnes_B");
        run("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE", other);
        Device<DrakeBundle> p = reload(other.getPrimaryDevice());
        assertTrue(p.productBundle.availableDownloadVersion == null || p.productBundle.availableDownloadVersion.isEmpty());
        assertFalse(p.productBundle.isVerificationFailed);

        mServer.stop();
        run("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE", other);
        p = reload(p);
        assertTrue(p.productBundle.isVerificationFailed);
        assertEquals(OtaState.DownloadCheckFailed, mProduct.getCurrentState(p));
    }

    @Test
    public void versionsCompareByNumberNotText() {
        assertTrue(VersionUtil.versionIsNewer("00.39", "00.50"));
        assertTrue(VersionUtil.versionIsNewer("00.9", "00.10"));
        assertFalse(VersionUtil.versionIsNewer("00.50", "00.50"));
        assertFalse(VersionUtil.versionIsNewer("00.50", "00.39"));
    }

    @Test
    public void otaStateStepsFollowTheBundle() {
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
        assertEquals(OtaState.TransferDisconnected, mProduct.getCurrentState(d));
        d.enablerConnectionState.gattState = ConnectionState.CONNECTED;
        d.fastBundle.batteryCheck = true;
        b.transferState = DrakeBundle.TransferState.Ready;
        assertEquals(OtaState.TransferReady, mProduct.getCurrentState(d));
        b.transferState = DrakeBundle.TransferState.TransferInProgress;
        assertEquals(OtaState.TransferInProgress, mProduct.getCurrentState(d));
        t.get(1).currentProgress = 100;
        b.transferState = DrakeBundle.TransferState.TransferDone;
        b.validationState = DrakeBundle.ValidationState.Unknown;
        assertEquals(OtaState.TransferDone, mProduct.getCurrentState(d));
        b.validationState = DrakeBundle.ValidationState.Completed;
        b.updateState = DrakeBundle.UpdateState.Ready;
        assertEquals(OtaState.UpdateReady, mProduct.getCurrentState(d));
        b.updateState = DrakeBundle.UpdateState.UpdateInProgress;
        assertEquals(OtaState.UpdateInProgress, mProduct.getCurrentState(d));
        b.updateState = DrakeBundle.UpdateState.UpdateDone;
        assertEquals(OtaState.UpdateDone, mProduct.getCurrentState(d));
    }
}
