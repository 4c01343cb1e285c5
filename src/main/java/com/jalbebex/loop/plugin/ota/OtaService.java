/*
 * Runs over-the-air firmware work for a pair of devices (primary and secondary) on a
 * JobIntentService background queue, and picks its behaviour from the intent action. The check
 * action fetches a JSON manifest over HTTP and copies firmware and language-pack URLs and
 * checksums into both devices' bundles. The download action later reads those bundle fields,
 * fetches the firmware into app external storage, verifies its MD5 and records it as a pending
 * transfer on both devices. Other actions post or cancel progress notifications built from the
 * bundles' transfer, validation and update states, register a local file as a sideload, or reset
 * state on cancel. Static status and interrupt flags are shared with outside callers:
 * serviceInterrupted stops a running download between chunks, and isOTARunning reports the status
 * that the notification path sets.
 */
package com.jalbebex.loop.plugin.ota;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.MiscPluginApplication;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.util.VersionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Work arrives through enqueueWork and is handled in onHandleWork. The two static flags below
 * outlive any single instance, so callers can query or interrupt work without holding the service.
 */
public class OtaService extends JobIntentService {

    /**
     * Log tag with a common prefix plus the simple class name, so this service's lines can be
     * filtered together with the rest of the UI.
     */
    private static final String TAG = "LoopUI." + OtaService.class.getSimpleName();
    /**
     * Notification builder for the progress notification (id 258). ACTION_OTA_NOTIFICATION reuses
     * it across calls so that only text and progress change, and CANCEL_UPDATE drops it so the
     * next notification is built fresh.
     */
    NotificationCompat.Builder mOtaBuilder;
    /**
     * Shared OTA status: 0 idle, 1 while the notification path is tracking a transfer, 2 once
     * either device reports an update in progress. It returns to 0 when both devices finish or the
     * update is cancelled.
     */
    private static int mOTAStatus =0;

    /**
     * Set from another thread by serviceInterrupted and read on each chunk of the download loop.
     * It is volatile so the loop sees the change without extra locking.
     */
    private static volatile boolean isServiceInterrupted = false;

    /**
     * Each new instance resets the shared static status and interrupt flag, so a freshly created
     * service starts idle and uninterrupted.
     */
    public OtaService() {
        mOtaBuilder = null;
        mOTAStatus = 0;
        isServiceInterrupted = false;
    }

    /**
     * True only for status 1. While status is 2 (device updating) this returns false, as it does
     * when idle.
     */
    public static boolean isOTARunning() {
        return mOTAStatus == 1 ?  true : false;
    }

    /**
     * Lets outside code overwrite the shared status, for example to clear it after an update
     * finishes elsewhere.
     */
    public static void setOTAStatus(int status) {
        mOTAStatus =status;
    }

    /**
     * The job id is always 1001, so all work goes into one JobIntentService queue and onHandleWork
     * calls run one after another.
     */
    @SuppressWarnings("SameParameterValue")
    public static void enqueueWork(Context context, Intent intent){
        enqueueWork(context, OtaService.class, 1001, intent);
    }

    /**
     * Dispatches on the action string. Every acting branch dereferences the pair from the
     * "device_pair" extra, and most also need the "product" extra, so callers must supply both.
     * The pair's primary and secondary devices are checked for null before their bundles are
     * touched.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent or a null action does nothing beyond logging.
        if (intent == null) {
            Log.i(TAG, "intent action is null so return");
            return;
        }
        final String action = intent.getAction();
        if (null == action) {
            Log.i(TAG, "intent action is null so return");
            return;
        }
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "action received :-" + intent.getAction().toString());
        }
        intent.getBooleanExtra("com.jalbebex.loop.extra.DEVICE_TYPE", false);
        // Path of a local firmware file, used only by the sideload action.
        String otaFileLocation = intent.getStringExtra("com.jalbebex.loop.plugin.ota.extra.OTA_FILE_ZIP_LOCATION");

        DrakeProduct.DrakePair drakePair = (DrakeProduct.DrakePair) intent.getExtras().get("device_pair");
        Product product = (Product) intent.getExtras().get("product");
        // Defaults to true, so CANCEL_UPDATE wipes all OTA state unless the caller explicitly
        // passes false.
        boolean clearOtaStatus = intent.getExtras().getBoolean("clear_status" , true);
        if (BuildConfig.DEBUG) {
            if (drakePair == null) {
                Log.d(TAG, "drake pair is null");
            }
            if (product == null) {
                Log.d(TAG, "product is null");
            }
        }

        // Check for update: fetch the manifest, store what it offers in both device bundles, and
        // record whether the check succeeded.
        if ("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE".equals(action)) {
            // A fresh check means no transfer is being tracked, so the shared status goes back to
            // idle.
            mOTAStatus = 0;
            if (BuildConfig.DEBUG) Log.d(TAG, "Action :- check for server update");
            Device primaryDevice = drakePair.getPrimaryDevice();
            Device sDevice = drakePair.getSecondaryDevice();

            //sanity test
            if (primaryDevice == null || sDevice == null) {
                // While the pair is still connecting, one side may be missing, so the check is
                // skipped entirely and nothing is saved.
                Log.d(TAG, "looks like product in connection state, avoiding check update");
                return;
            }
            // A parent id of -1 means no parent device. Otherwise the parent is loaded through the
            // content resolver so that its verification flag can be kept in step with the pair.
            long parentId = drakePair.getParentId();
            Device parentDevice = null;
            if (parentId != -1) {
                ContentResolver resolver = getBaseContext().getContentResolver();
                parentDevice = ((BaseProduct) product).getDeviceForId(resolver, parentId);
            }
            DrakeProduct currentProduct = null;
            DrakePlusProduct drakePlusProduct = null;
            // Only the two product types are handled: anything that is not a DrakeProduct is cast
            // to DrakePlusProduct. The same split recurs in the manifest and download helpers.
            if (product instanceof DrakeProduct)
                currentProduct = (DrakeProduct) product;
            else
                drakePlusProduct = (DrakePlusProduct) product;

            OtaEnabled.OtaManifest otaManifest = null;
            if (currentProduct != null) {
                // Blocking network call. It returns null on any I/O or JSON failure and on any
                // non-200 response, which drives the failure branch below.
                otaManifest = getFwManifestResponse(currentProduct.getManifestURL(getBaseContext(), primaryDevice), product);
            } else {
                otaManifest = getFwManifestResponse(drakePlusProduct.getManifestURL(getBaseContext(), primaryDevice), product);
            }
            ((DrakeBundle) primaryDevice.productBundle).setLastUpdateCheckTime(System.currentTimeMillis());
            // The check time is saved on both devices whatever the result, so it records attempts
            // rather than successes.
            primaryDevice.save(getBaseContext());

            ((DrakeBundle) sDevice.productBundle).setLastUpdateCheckTime(System.currentTimeMillis());
            sDevice.save(getBaseContext());

            if (otaManifest != null) {
                com.jalbebex.loop.plugin.enablers.OtaEnabled.OtaProduct otaProduct = otaManifest.getOtaProduct();
                List<com.jalbebex.loop.plugin.enablers.OtaEnabled.OtaObject> otaObjectList = null;
                if (currentProduct != null) {
                    // The product picks which manifest entries apply to this primary device. Only
                    // the returned list is scanned below.
                    otaObjectList = currentProduct.getOtaObjects(primaryDevice, otaManifest);
                } else {
                    otaObjectList = drakePlusProduct.getOtaObjects(primaryDevice, otaManifest);
                }
                if (otaProduct != null) {
                    if (otaObjectList != null) {
                        // Entries are applied in list order, so if two entries share a file type
                        // the later one's values overwrite the earlier's.
                        for (com.jalbebex.loop.plugin.enablers.OtaEnabled.OtaObject otaObject : otaObjectList) {
                            // A firmware entry sets the offered version, download URL and MD5
                            // identically on both devices. DOWNLOAD_UPDATE later reads these back
                            // from the primary bundle.
                            if (otaObject.getFileType() == 1) { //1 for firmware , 2 for language pack
                                //set to bundle for display purpose to user
                                if (BuildConfig.DEBUG) Log.d(TAG, "Available Firmware version:- " + otaObject.getVersion());
                                ((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion = otaObject.getVersion();
                                ((DrakeBundle) sDevice.productBundle).availableDownloadVersion = otaObject.getVersion();

                                ((DrakeBundle) primaryDevice.productBundle).dfuFileURL = otaObject.getFileURL();
                                ((DrakeBundle) primaryDevice.productBundle).dfuMD5 = otaObject.getCheckSum();

                                ((DrakeBundle) sDevice.productBundle).dfuFileURL = otaObject.getFileURL();
                                ((DrakeBundle) sDevice.productBundle).dfuMD5 = otaObject.getCheckSum();
                            }
                            // A language-pack entry stores only a URL and checksum. No version is
                            // recorded for it.
                            if (otaObject.getFileType() == 2) {
                                ((DrakeBundle) primaryDevice.productBundle).languagePackFileURL = otaObject.getFileURL();
                                ((DrakeBundle) primaryDevice.productBundle).languageMd5 = otaObject.getCheckSum();

                                ((DrakeBundle) sDevice.productBundle).languagePackFileURL = otaObject.getFileURL();
                                ((DrakeBundle) sDevice.productBundle).languageMd5 = otaObject.getCheckSum();
                            }
                        }
                    }
                    ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                    ((DrakeBundle) primaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                    ((DrakeBundle) primaryDevice.productBundle).downloadProgress = 0;
                    ((DrakeBundle) primaryDevice.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                    ((DrakeBundle) primaryDevice.productBundle).lastUpdateCheckTime = System.currentTimeMillis();
                    ((DrakeBundle) primaryDevice.productBundle).isVerificationFailed = false;

                    ((DrakeBundle) sDevice.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                    ((DrakeBundle) sDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                    ((DrakeBundle) sDevice.productBundle).downloadProgress = 0;
                    ((DrakeBundle) sDevice.productBundle).lastUpdateCheckTime = System.currentTimeMillis();
                    ((DrakeBundle) sDevice.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                    ((DrakeBundle) sDevice.productBundle).isVerificationFailed = false;

                    // The parent's verification flag mirrors the pair's, so that whatever reads
                    // the parent sees the same check outcome.
                    if (parentDevice != null) {
                        ((DrakeBundle) parentDevice.productBundle).isVerificationFailed = false;
                        parentDevice.save(getBaseContext());
                    }
                    // Both devices are saved again here because the fields above changed after the
                    // earlier save of the check time.
                    sDevice.save(getBaseContext());
                    primaryDevice.save(getBaseContext());

                    if (BuildConfig.DEBUG) Log.d(TAG, "Software version:- " + primaryDevice.slowBundle.softwareVersion);
                    // The comparison only feeds a debug log. Whether an update is offered is
                    // decided later by whoever reads availableDownloadVersion.
                    if (VersionUtil.versionIsNewer(primaryDevice.slowBundle.softwareVersion, ((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion)) {
                        if (BuildConfig.DEBUG) Log.d(TAG, "new version is available :- " + ((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion);
                    }
                } else {
                    ((DrakeBundle) primaryDevice.productBundle).lastUpdateCheckTime = System.currentTimeMillis();
                    ((DrakeBundle) primaryDevice.productBundle).isVerificationFailed = false;

                    ((DrakeBundle) sDevice.productBundle).lastUpdateCheckTime = System.currentTimeMillis();
                    ((DrakeBundle) sDevice.productBundle).isVerificationFailed = false;
                    // A manifest without a product section still counts as a successful check:
                    // only the time and the verification flag are reset, and any earlier URLs and
                    // versions stay as they were.
                    if (parentDevice != null) {
                        ((DrakeBundle) parentDevice.productBundle).isVerificationFailed = false;
                        parentDevice.save(getBaseContext());
                    }
                    sDevice.save(getBaseContext());
                    primaryDevice.save(getBaseContext());
                }
            } else {
                //set update check failed
                ((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion = "";
                ((DrakeBundle) sDevice.productBundle).availableDownloadVersion = "";
                ((DrakeBundle) primaryDevice.productBundle).isVerificationFailed = true;
                ((DrakeBundle) sDevice.productBundle).isVerificationFailed = true;
                // A failed fetch clears the offered version and marks all three devices as failed
                // verification, then persists them.
                if (parentDevice != null) {
                    ((DrakeBundle) parentDevice.productBundle).isVerificationFailed = true;
                    parentDevice.save(getBaseContext());
                }
                sDevice.save(getBaseContext());
                primaryDevice.save(getBaseContext());

            }
        } else if ("com.jalbebex.loop.plugin.ota.action.DOWNLOAD_UPDATE".equals(action)) {
            // Download update: the interrupt flag is cleared first, so a serviceInterrupted call
            // from an earlier run cannot abort this one.
            isServiceInterrupted = false;
            Device primaryDevice = drakePair.getPrimaryDevice();
            Device sDevice = drakePair.getSecondaryDevice();

            //sanity test
            if (primaryDevice == null || sDevice == null) {
                Log.d(TAG, "Looks like product in connection state, avoiding download update");
                return;
            }
            long parentId = drakePair.getParentId();
            Device parentDevice = null;
            if (parentId != -1) {
                ContentResolver resolver = getBaseContext().getContentResolver();
                parentDevice = ((BaseProduct) product).getDeviceForId(resolver, parentId);
            }
            HashMap<Integer, com.jalbebex.loop.plugin.enablers.OtaEnabled.TransferInfo> targetFileUrlMap = new HashMap<>();

            // The URL and MD5 come from the primary bundle as stored by the last successful
            // CHECK_FOR_UPDATE. The language-pack values are read here but are not downloaded in
            // this branch.
            String dfuFilePath = ((DrakeBundle) primaryDevice.productBundle).dfuFileURL;
            String dfuMD5 = ((DrakeBundle) primaryDevice.productBundle).dfuMD5;
            String languageFilePath = ((DrakeBundle) primaryDevice.productBundle).languagePackFileURL;
            String languageMD5 = ((DrakeBundle) primaryDevice.productBundle).languageMd5;


            com.jalbebex.loop.plugin.enablers.OtaEnabled.TransferInfo firmwareFileTransferInfo;

            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Firmware URL :- " + dfuFilePath);
                Log.d(TAG, "Environment.getExternalStorageDirectory().getPath():-" +
                        Environment.getExternalStorageDirectory().getPath());
            }
            boolean isDelta  = BuildConfig.DEBUG ?true : false;
            // Blocking download with progress written into the primary and parent bundles as it
            // goes. It returns null on failure, interruption or checksum mismatch.
            URI fileUrl = downloadFirmwareFile(dfuFilePath, primaryDevice, product, parentDevice);

            if (fileUrl != null) {
                // The transfer entry pairs the offered version with the local file URI. Key 1 is
                // the same firmware file type used when the manifest was read.
                firmwareFileTransferInfo = new com.jalbebex.loop.plugin.enablers.OtaEnabled.TransferInfo(((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion, fileUrl);
                targetFileUrlMap.put(1, firmwareFileTransferInfo);

                ((DrakeBundle) primaryDevice.productBundle).setPendingTransfers(targetFileUrlMap);
                // The primary is saved once with only the pending map and again below after the
                // status fields are set, so each save reflects the bundle at that moment.
                primaryDevice.save(getApplicationContext());
                ((DrakeBundle) primaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Completed;
                ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.Ready;

                ((DrakeBundle) sDevice.productBundle).setPendingTransfers(targetFileUrlMap);
                ((DrakeBundle) sDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Completed;
                ((DrakeBundle) sDevice.productBundle).transferState = DrakeBundle.TransferState.Ready;

                primaryDevice.save(getApplicationContext());
                sDevice.save(getApplicationContext());

                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Primary device pending transfer size :-" + ((DrakeBundle) primaryDevice.productBundle).pendingTransfers.size());
                    Log.d(TAG, "Secondary device  pending transfer size :-" + ((DrakeBundle) sDevice.productBundle).pendingTransfers.size());
                }

            } else {
                ((DrakeBundle) primaryDevice.productBundle).downloadProgress = -2;
                ((DrakeBundle) primaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.failed;
                ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.NotReady;

                ((DrakeBundle) sDevice.productBundle).downloadProgress = -2;
                ((DrakeBundle) sDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.failed;
                ((DrakeBundle) sDevice.productBundle).transferState = DrakeBundle.TransferState.NotReady;

                // On failure both devices get downloadProgress -2 with a failed status, the same
                // marker that CANCEL_UPDATE uses for a reset device.
                primaryDevice.save(getApplicationContext());
                sDevice.save(getApplicationContext());
            }
        }

        else if ("com.jalbebex.loop.plugin.ota.action.DOWNLOAD_COMPLETE_NOTIFICATION".equals(action)) {
            // Posts a one-off "download completed" notification titled with the product's name for
            // the primary device. It needs both the product and pair extras.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.hubble_status_bar)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.iconsmall))
                    .setContentTitle(product.getFriendlyName(getBaseContext(), drakePair.getPrimaryDevice()))
                    .setContentText(getBaseContext().getString(R.string.download_completed));

            NotificationManager manager = (NotificationManager) getBaseContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification 256 is cancelled and replaced by 257, so the completion message takes
            // the place of whatever was posted under 256.
            manager.cancel(256);
            manager.notify(257, builder.build());
        }

        else if ("com.jalbebex.loop.plugin.ota.action.ACTION_OTA_NOTIFICATION".equals(action)) {
            // Progress notification: its text and progress bar are derived from both devices'
            // bundle states each time this action arrives.
            Device primaryDevice = drakePair.getPrimaryDevice();
            Device secondaryDevice = drakePair.getSecondaryDevice();
            // Status is set to running before the device check, so it stays at 1 even when the
            // branch returns early.
            mOTAStatus = 1;
            //sanity test
            if (primaryDevice == null || secondaryDevice == null) {
                Log.e(TAG, "Looks like product in connection state, avoiding OTA notification");
                return;
            }

            long parentId = drakePair.getParentId();
            Device parentDevice = null;
            if (parentId != -1) {
                ContentResolver resolver = getBaseContext().getContentResolver();
                parentDevice = ((BaseProduct) product).getDeviceForId(resolver, parentId);
            }

            // Integer mean of the two devices' overall transfer progress. For example, 80 and 61
            // give 141/2 = 70.
            int otaProgress = (((DrakeBundle) primaryDevice.productBundle).getOverallTransferProgress() + ((DrakeBundle) secondaryDevice.productBundle).getOverallTransferProgress())/2;
            // Reaching this branch marks the parent's download as completed and persists it.
            if (parentDevice != null) {
                Log.d(TAG, "Save download status");
                ((DrakeBundle) parentDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Completed;
                parentDevice.save(getBaseContext());
            }
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "p transfer status :- " + ((DrakeBundle) primaryDevice.productBundle).transferState);
                Log.d(TAG, "s transfer status :- " + ((DrakeBundle) secondaryDevice.productBundle).transferState);

                Log.d(TAG, "p validation status :- " + ((DrakeBundle) primaryDevice.productBundle).validationState);
                Log.d(TAG, "s validation status :- " + ((DrakeBundle) secondaryDevice.productBundle).validationState);

                Log.d(TAG, "p update status :- " + ((DrakeBundle) primaryDevice.productBundle).updateState);
                Log.d(TAG, "s update status :- " + ((DrakeBundle) secondaryDevice.productBundle).updateState);

                Log.d(TAG, " otaProgress :- " + otaProgress);
            }

            // Tapping the notification opens the application's launcher intent when one is set.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
            // intent's.
            Intent intentAction = MiscPluginApplication.getInstance().getLauncherIntent();
            PendingIntent pendingIntent = null;
            if (intentAction != null) {
                Log.d(TAG, "Launcher Assigned :- " + intentAction.toString());
                pendingIntent = PendingIntent.getActivity(this, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // The builder is created only once per instance. Later calls change its text and
            // progress, so any field not reset below keeps its last value.
            if (mOtaBuilder == null) {
                mOtaBuilder = new NotificationCompat.Builder(getBaseContext())
                        .setSmallIcon(R.drawable.hubble_status_bar)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.iconsmall))
                        .setContentTitle(product.getFriendlyName(getBaseContext(), drakePair.getPrimaryDevice()))
                        .setContentText(getBaseContext().getString(R.string.tranfering))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setColor(ContextCompat.getColor(getBaseContext(), R.color.red_actionbar))
                        .setTicker(product.getFriendlyName(getBaseContext(), drakePair.getPrimaryDevice()))
                        .setOngoing(false);
                if (pendingIntent != null)
                    mOtaBuilder.setContentIntent(pendingIntent);
            }
            // A failed transfer on either device takes precedence over an in-progress one. The
            // percentage text is shown only when neither has failed.
            if (((DrakeBundle) primaryDevice.productBundle).transferState.getValue() ==
                    DrakeBundle.TransferState.Failed.getValue() || ((DrakeBundle) secondaryDevice.productBundle).transferState.getValue() == DrakeBundle.TransferState.Failed.getValue()) {
                mOtaBuilder.setContentText(getBaseContext().getString(R.string.transfer_failed));
                mOtaBuilder.setProgress(0, 0, false);

            } else if (((DrakeBundle) primaryDevice.productBundle).transferState.getValue() ==
                    DrakeBundle.TransferState.TransferInProgress.getValue() || ((DrakeBundle) secondaryDevice.productBundle).transferState.getValue() == DrakeBundle.TransferState.TransferInProgress.getValue()) {
                // The string resource takes the averaged percentage as its format argument. For
                // example, 70 fills the bar to 70 of 100.
                mOtaBuilder.setContentText(String.format(getBaseContext().getString(R.string.tranfering_percentage), otaProgress));
                mOtaBuilder.setProgress(100, otaProgress, false);
                mOtaBuilder.setOngoing(true);
            }

            // Only when both devices have finished the transfer are validation and update states
            // considered. This block can overwrite the text chosen above.
            if (((DrakeBundle) primaryDevice.productBundle).transferState.getValue() ==
                    DrakeBundle.TransferState.TransferDone.getValue() && ((DrakeBundle) secondaryDevice.productBundle).transferState.getValue() ==
                    DrakeBundle.TransferState.TransferDone.getValue()) {
                // A failed validation on either device is reported with the same text as a failed
                // transfer, and the progress bar is removed.
                if (((DrakeBundle) primaryDevice.productBundle).validationState.getValue() == DrakeBundle.ValidationState.failed.getValue()
                        || ((DrakeBundle) secondaryDevice.productBundle).validationState.getValue() ==
                        DrakeBundle.ValidationState.failed.getValue()) {
                    mOtaBuilder.setContentText(getBaseContext().getString(R.string.transfer_failed));
                    mOtaBuilder.setProgress(0, 0, false);
                } else {
                    // Either device updating switches to an indeterminate bar and moves the shared
                    // status to 2, so isOTARunning then returns false.
                    if (((DrakeBundle) primaryDevice.productBundle).updateState.
                            getValue() == DrakeBundle.UpdateState.UpdateInProgress.getValue() || ((DrakeBundle) secondaryDevice.productBundle).updateState.getValue() ==
                            DrakeBundle.UpdateState.UpdateInProgress.getValue()) {
                        mOtaBuilder.setContentText(getBaseContext().getString(R.string.updating));
                        mOtaBuilder.setProgress(100, 0, true);
                        mOTAStatus = 2;
                    } else if (((DrakeBundle) primaryDevice.productBundle).updateState.
                            getValue() == DrakeBundle.UpdateState.UpdateDone.getValue() &&
                            ((DrakeBundle) secondaryDevice.productBundle).updateState.
                                    getValue() == DrakeBundle.UpdateState.UpdateDone.getValue()) {
                        mOtaBuilder.setContentText(getBaseContext().getString(R.string.button_done));
                        mOtaBuilder.setProgress(0, 0, false);
                        mOTAStatus = 0;
                    } else if (((DrakeBundle) primaryDevice.productBundle).updateState.
                            getValue() == DrakeBundle.UpdateState.UpdateParticalDone.getValue() &&
                            ((DrakeBundle) secondaryDevice.productBundle).updateState.
                                    getValue() == DrakeBundle.UpdateState.UpdateParticalDone.getValue()) {
                        mOtaBuilder.setContentText(getBaseContext().getString(R.string.button_done));
                        mOtaBuilder.setProgress(0, 0, false);
                        mOTAStatus = 0;
                    }
                }
            }
            // Posted under id 258 every time, so each call replaces the previous progress
            // notification rather than adding a new one.
            NotificationManager mNotificationManager =
                    (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(258, mOtaBuilder.build());

        } else if ("com.jalbebex.loop.plugin.ota.action.DO_SIDELOAD".equals(action)) {
            //sideload image handling
            Device primaryDevice = drakePair.getPrimaryDevice();
            // Sideload: registers a local file as the pending firmware transfer for both devices,
            // with no download and no checksum check.
            Device secondaryDevice = drakePair.getSecondaryDevice();

            //sanity test
            if (primaryDevice == null || secondaryDevice == null) {
                Log.e(TAG, "Looks like product in connection state, avoiding sideload");
                return;
            }

            HashMap<Integer, com.jalbebex.loop.plugin.enablers.OtaEnabled.TransferInfo> targetFileUrlMap = new HashMap<>();

            URI fileURI = null;
            // Without a file location there is no URI, and both devices get the same failure
            // marking as a failed download.
            if (otaFileLocation != null) {
                fileURI = new File(otaFileLocation).toURI();
            }
            com.jalbebex.loop.plugin.enablers.OtaEnabled.TransferInfo firmwareFileTransferInfo;
            if (fileURI != null) {
                if (BuildConfig.DEBUG) Log.d(TAG, " Local File URI :- " + fileURI);
                ((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion = "00.50";
                // A fixed version string is recorded as the offered version on both bundles and
                // used as the transfer entry's version.
                firmwareFileTransferInfo = new com.jalbebex.loop.plugin.enablers.OtaEnabled.TransferInfo(((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion, fileURI);
                targetFileUrlMap.put(1, firmwareFileTransferInfo);

                ((DrakeBundle) primaryDevice.productBundle).setPendingTransfers(targetFileUrlMap);
                ((DrakeBundle) primaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Completed;
                ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.Ready;

                ((DrakeBundle) secondaryDevice.productBundle).setPendingTransfers(targetFileUrlMap);
                ((DrakeBundle) secondaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Completed;
                ((DrakeBundle) secondaryDevice.productBundle).transferState = DrakeBundle.TransferState.Ready;
                ((DrakeBundle) secondaryDevice.productBundle).availableDownloadVersion = "00.50";

                // Both devices are persisted in the Ready state so the transfer can start from the
                // stored pending map.
                primaryDevice.save(getApplicationContext());
                secondaryDevice.save(getApplicationContext());
            } else {
                ((DrakeBundle) primaryDevice.productBundle).downloadProgress = -2;
                ((DrakeBundle) primaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.failed;
                ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.NotReady;

                ((DrakeBundle) secondaryDevice.productBundle).downloadProgress = -2;
                ((DrakeBundle) secondaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.failed;
                ((DrakeBundle) secondaryDevice.productBundle).transferState = DrakeBundle.TransferState.NotReady;

                primaryDevice.save(getApplicationContext());
                secondaryDevice.save(getApplicationContext());
            }
        } else if ("com.jalbebex.loop.plugin.ota.action.INSTALL".equals(action)) {


        } else if ("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE".equals(action)) {
            // Cancel update: clears the shared status and the progress notification, then either
            // keeps the downloaded file ready or wipes all OTA state.
            Device primaryDevice = drakePair.getPrimaryDevice();
            Device secondaryDevice = drakePair.getSecondaryDevice();
            // The status is cleared before the device check, so even an early return leaves the
            // service idle.
            mOTAStatus = 0;

            if (primaryDevice == null || secondaryDevice == null) {
                Log.e(TAG, "Looks like product in connection state, cancel update");
                return;
            }
            NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(258);
            // Dropping the builder means the next progress notification starts from a clean
            // builder with none of the old text or ongoing flag.
            mOtaBuilder = null;

            if (BuildConfig.DEBUG) {
                Log.d(TAG, "clearOTAStatus :- " + clearOtaStatus);
                Log.d(TAG, "is new :- " + VersionUtil.versionIsNewer(primaryDevice.slowBundle.softwareVersion, ((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion));
                Log.d(TAG, "download progress :- " + ((DrakeBundle) primaryDevice.productBundle).downloadInProgress);
            }

            //reset transfer progress and pending transfer status
            if (clearOtaStatus == false && VersionUtil.versionIsNewer(primaryDevice.slowBundle.softwareVersion, ((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion) &&
                    ((DrakeBundle) primaryDevice.productBundle).downloadInProgress == DrakeBundle.DownloadStatus.Completed
                    ) {
                ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.Ready;
                ((DrakeBundle) primaryDevice.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                ((DrakeBundle) primaryDevice.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                ((DrakeBundle) primaryDevice.productBundle).resetPendingTransfer();

                ((DrakeBundle) secondaryDevice.productBundle).transferState = DrakeBundle.TransferState.Ready;
                ((DrakeBundle) secondaryDevice.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                ((DrakeBundle) secondaryDevice.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                ((DrakeBundle) secondaryDevice.productBundle).resetPendingTransfer();

                primaryDevice.save(getApplicationContext());
                secondaryDevice.save(getApplicationContext());

            } else {
                ((DrakeBundle) primaryDevice.productBundle).availableDownloadVersion = null;
                ((DrakeBundle) secondaryDevice.productBundle).availableDownloadVersion = null;

                ((DrakeBundle) primaryDevice.productBundle).downloadProgress = -2;
                ((DrakeBundle) primaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                ((DrakeBundle) primaryDevice.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                ((DrakeBundle) primaryDevice.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                ((DrakeBundle) primaryDevice.productBundle).pendingTransfers = null;

                ((DrakeBundle) secondaryDevice.productBundle).downloadProgress = -2;
                ((DrakeBundle) secondaryDevice.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                ((DrakeBundle) secondaryDevice.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                ((DrakeBundle) secondaryDevice.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                ((DrakeBundle) secondaryDevice.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                ((DrakeBundle) secondaryDevice.productBundle).pendingTransfers = null;

                primaryDevice.save(getApplicationContext());
                secondaryDevice.save(getApplicationContext());
            }
            // Requests that the service stop after cancelling. JobIntentService would otherwise
            // keep running while work remains in its queue.
            stopSelf();

        } else if ("com.jalbebex.loop.plugin.ota.action.SEND_UPDATE_STATUS".equals(action)) {

        } else if ("device_version_updated".equals(action)) {

        }
    }

    /**
     * Called from outside the job. The download loop sees the flag on its next chunk, deletes the
     * partial file and returns null.
     */
    public static void serviceInterrupted() {
        isServiceInterrupted = true;
    }

    /**
     * GETs the manifest with Basic authentication from the product and parses the whole body as
     * JSON into an OtaManifest. It returns null on I/O or parse errors and on any non-200
     * response.
     */
    private OtaEnabled.OtaManifest getFwManifestResponse(String baseUrl, Product product) {
        DrakeProduct mDrakeProduct = null;
        DrakePlusProduct drakePlusProduct = null;
        if (product instanceof DrakeProduct)
            mDrakeProduct = (DrakeProduct) product;
        else
            drakePlusProduct = (DrakePlusProduct) product;
        StringBuilder clientData = new StringBuilder();
        OtaEnabled.OtaManifest otaManifest = null;
        Gson gson = new Gson();

        if (BuildConfig.DEBUG) Log.d(TAG, "fw manifest url:- " + baseUrl);

        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = null;
            url = new URL(baseUrl);
            // The "loop.ota_server_url" property sends the check to another server with the same
            // path (this machine's stand-in); the product's URL stays the default.
            String otaServer = System.getProperty("loop.ota_server_url");
            // Only the path of the product URL is kept when the override property is set. Its host
            // and query are not carried over.
            if (otaServer != null) {
                url = new URL(otaServer + url.getPath());
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            if (mDrakeProduct != null)
                connection.setRequestProperty("Authorization", "Basic " + mDrakeProduct.getBasicAuthentication());
            else
                connection.setRequestProperty("Authorization", "Basic " + drakePlusProduct.getBasicAuthentication());
            connection.setDoOutput(false);
            // Redirects are not followed, so a 3xx answer fails the 200 check below and the method
            // returns null.
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            int fileLength = connection.getContentLength();
            int state = connection.getResponseCode();
            Log.d(TAG, "status code :- " + state);
            Log.d(TAG, "-----------");
            // For error codes of 400 and above, getInputStream throws an IOException, which is
            // caught below and yields null.
            input = connection.getInputStream();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && input != null) {
                // readLine drops line endings, so the lines are joined without newlines. That is
                // harmless for JSON, because newlines between tokens are only whitespace.
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(input), 999999);
                String line = null;
                while ((line = bufReader.readLine()) != null) {
                    clientData.append(line);
                }
                if (BuildConfig.DEBUG) Log.d(TAG, "Response :- " + clientData.toString());
                if (clientData.toString() != null) {
                    // Gson maps the JSON onto OtaManifest's fields. A malformed body throws
                    // JsonParseException, which the catch turns into a null result.
                    otaManifest = gson.fromJson(clientData.toString(), OtaEnabled.OtaManifest.class);
                }
            }
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "failed to read firmware details from server ");
            e.printStackTrace();
        } finally {
            // Close errors are ignored so that cleanup cannot replace the method's result. The
            // connection is always disconnected.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return otaManifest;
    }

    /**
     * Downloads the firmware into the app's external files directory and returns the file's URI,
     * or returns null on failure, interruption or checksum mismatch. Progress is written to the
     * primary bundle and, if present, the parent bundle.
     */
    private URI downloadFirmwareFile(String firmwareAddress, Device<DrakeBundle> primary, Product product, Device<DrakeBundle> parent) {
        DrakeProduct mDrakeProduct = null;
        DrakePlusProduct drakePlusProduct = null;
        if (product instanceof DrakeProduct)
            mDrakeProduct = (DrakeProduct) product;
        else
            drakePlusProduct = (DrakePlusProduct) product;
        // A timestamped default name is used only when no address is given. Otherwise the name is
        // the text after the last '/'. For example, "a/b/fw.img" gives "fw.img".
        String firmwareFileName = "drake_headset_code_release_ota_obj_" + System.currentTimeMillis() + ".img";
        if (firmwareAddress != null)
            firmwareFileName = firmwareAddress.substring(firmwareAddress.lastIndexOf('/') + 1);
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "firmware file name :- " + firmwareFileName);
        }

        // Expected checksum as stored from the manifest. When it is null or blank, checksumMatches
        // accepts any file.
        String expectedMd5 = primary.productBundle.dfuMD5;
        File mfirmwareFile = new File(getApplicationContext().getExternalFilesDir(null), firmwareFileName);
        // An existing file is reused without a download when it is larger than 10000 bytes and its
        // MD5 matches. Progress is then reported as 100 on the primary and parent.
        if(mfirmwareFile.exists() && mfirmwareFile.length() >10000 && checksumMatches(fileToMD5(mfirmwareFile.getAbsolutePath()), expectedMd5)) {
            Log.d(TAG, "File is already existed so don't download it");
            URI uri  = mfirmwareFile.toURI();
            primary.productBundle.downloadProgress = 100;
            primary.save(getApplicationContext());
            if(parent != null) {
                parent.productBundle.downloadProgress = 100;
                parent.save(getApplicationContext());
            }
            return uri;
        }

        URI firmwareFileURI = null;
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection connection = null;
        try {
            // Marks the primary as downloading before connecting, so observers see the change even
            // if the connection fails.
            primary.productBundle.downloadInProgress = DrakeBundle.DownloadStatus.InProgress;
            primary.save(getApplicationContext());

            URL url = new URL(firmwareAddress);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            if (mDrakeProduct != null)
                connection.setRequestProperty("Authorization", "Basic " + mDrakeProduct.getBasicAuthentication());
            else
                connection.setRequestProperty("Authorization", "Basic " + drakePlusProduct.getBasicAuthentication());

            connection.setDoOutput(false);
            connection.connect();

            int fileLength = connection.getContentLength();
            if (BuildConfig.DEBUG) Log.d(TAG, "Length of file:- " + fileLength);

            is = connection.getInputStream();
            // The output file is created or truncated before the response code is known.
            os = new FileOutputStream(mfirmwareFile);

            // Only a 200 response is copied. Any other status skips the copy and returns the
            // still-null URI.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = is.read(data)) != -1) {
                    // total counts the bytes read so far. It is a long so that the product with
                    // 100 in the next step cannot overflow for large files.
                    total += count;
                    if (isServiceInterrupted == false) {
                        // Percentage of the advertised length. For example, 512000 bytes read of
                        // 1024000 gives 50. An unknown length (-1) reports 0 throughout.
                        int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                        primary.productBundle.downloadProgress = progress;
                        // The bundle is saved on every 1 KB chunk, so the stored progress follows
                        // the download closely.
                        primary.save(getApplicationContext());
                        if (parent != null) {
                            parent.productBundle.downloadProgress = progress;
                            parent.save(getApplicationContext());
                        }
                        os.write(data, 0, count);
                    } else {
                            Log.d(TAG, "download process is interrupted");
                            try {
                                mfirmwareFile.delete();
                            } catch (Exception e) {
                            }
                            primary.productBundle.downloadProgress = 0;
                            primary.productBundle.downloadInProgress = DrakeBundle.DownloadStatus.failed;
                            primary.save(getApplicationContext());
                        return null;
                    }
                }
                // The stream is closed before hashing so that every byte is on disk when fileToMD5
                // reopens the file. The finally block's second close is then harmless.
                os.flush();
                os.close();
                is.close();
                String md5CheckSum = fileToMD5(mfirmwareFile.getAbsolutePath());
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Download File Checksum:- " + md5CheckSum);
                    Log.d(TAG, "file.getAbsolutePath():- " + mfirmwareFile.getAbsolutePath());
                }
                // A mismatched checksum deletes the file and marks the primary failed, so a bad
                // image is never handed on as a pending transfer.
                if (!checksumMatches(md5CheckSum, expectedMd5)) {
                    Log.e(TAG, "downloaded firmware checksum does not match");
                    try {
                        mfirmwareFile.delete();
                    } catch (Exception e) {
                    }
                    primary.productBundle.downloadInProgress = DrakeBundle.DownloadStatus.failed;
                    primary.save(getApplicationContext());
                    return null;
                }
                firmwareFileURI = mfirmwareFile.toURI();
                if (BuildConfig.DEBUG) Log.d(TAG, "Firmware file url :- " + firmwareFileURI);
            }
        } catch (Exception e) {
            Log.e(TAG, "exception occurred :- " + e.getMessage());
            e.printStackTrace();
            try {
                mfirmwareFile.delete();
            } catch (Exception e1) {
            }
            primary.productBundle.downloadInProgress = DrakeBundle.DownloadStatus.failed;
            primary.save(getApplicationContext());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return firmwareFileURI;
    }

    /**
     * Streams the file through MessageDigest in 1 KB chunks and returns the digest as 32 uppercase
     * hex characters. It returns null on any exception, such as a missing file.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        String md5F = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 at end of file, which ends the loop. Zero-length reads are skipped
            // by the count check.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return md5F = convertHashToString(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Compares the computed hash with the expected one, ignoring case and surrounding whitespace
     * on the expected value. A null or blank expected value counts as a match, and a null computed
     * hash never matches a real expected value.
     */
    private static boolean checksumMatches(String actualMd5, String expectedMd5) {
        if (expectedMd5 == null || expectedMd5.trim().isEmpty()) {
            return true;
        }
        return actualMd5 != null && actualMd5.equalsIgnoreCase(expectedMd5.trim());
    }

    /**
     * Hex-encodes each byte as exactly two digits, then uppercases the result, so a 16-byte MD5
     * gives 32 characters.
     */
    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. For
            // example, 0x0a gives "10a" and then "0a", and 0xff gives "1ff" and then "ff".
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toUpperCase();
    }

}
