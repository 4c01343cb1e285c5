/*
 * Runs the firmware-update screens for a device pair. A CursorLoader watches the rows of the
 * pair's devices. Each result is rebuilt into a DrakePair, the product turns it into an
 * OtaEnabled.OtaState, and getCurrentFragment picks one of the preconfigured StateFragment
 * instances to show. Each fragment renders a title, a description and up to two buttons. A
 * button's Transition either runs an ActionItem, which mostly updates and saves device bundle
 * states and queues OtaService or BluetoothService intents, or returns the next fragment. The
 * fragments, the phone battery state and the product sit in static fields shared by every
 * instance, while the current pair lives on the activity.
 */
package com.jalbebex.loop.plugin.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.jalbebex.loop.BluetoothServiceActions;
import com.jalbebex.loop.BluetoothServiceHelper;
import com.jalbebex.loop.ILoopAppHack;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.MiscPluginApplication;
import com.jalbebex.loop.plugin.OtaBundle;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.enablers.GattEnabled;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopPreference;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements the loader callbacks itself, so the cursor over the pair's device rows goes straight
 * to onLoadFinished. That is where the shown fragment is chosen from stored state. Button
 * transitions can also swap fragments directly, without going through the loader.
 */
public class OtaActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "LoopUI." + OtaActivity.class.getSimpleName();
    /**
     * Pair that the button actions work on. It is set from the launch intent in onCreate and
     * replaced by the freshly built pair on each loader result, so ActionItems see the most
     * recently loaded bundle states.
     */
    private DrakeProduct.DrakePair mDrakePair;
    /**
     * Static so that the static nested fragments and the static transition callbacks can read it
     * without an activity reference. It is set in onCreate from the "product" extra. An instanceof
     * DrakeProduct check on it decides which product type computes states and which image is
     * drawn.
     */
    private static Product mProduct;
    private AlertDialog alertDialog;
    private Context mActivityContext = this;
    /**
     * Phone battery percentage from the last battery broadcast, or -1 before any has arrived. A
     * value of -1 counts as below the 5 percent threshold used both in the receiver and in
     * mPhoneBatteryCheckFailed.
     */
    private static int mCurrentBatteryLevel = -1;
    /**
     * Whether the phone is on power. It is updated both by the power connect and disconnect
     * broadcasts and by the status extra of battery broadcasts.
     */
    private static boolean isCharging = false;
    /**
     * Application context taken when the class is initialized. Every title and button label of the
     * static fragments below is read from it once, at that moment. Some service intents also use
     * it, so they do not need a live activity.
     */
    private static Context mContext = MiscPluginApplication.getInstance().getApplicationContext();

    /**
     * Screen for the update check. The check itself is queued by UpdateCheckFragment.onAttach, so
     * each time this shared instance is attached another CHECK_FOR_UPDATE is enqueued. Only a
     * Cancel button is shown, and it finishes the activity because its Transition carries neither
     * an action nor a target.
     */
    private static UpdateCheckFragment mUpdateCheck = UpdateCheckFragment.newInstance(
            mContext.getString(R.string.checking_for_updates),
            mContext.getString(R.string.please_wait_while_update),
            null,
            new StateFragment.Transition(mContext.getString(R.string.cancel)));

    /**
     * Low phone battery screen. Its Try again button re-reads the static battery fields each time
     * it is pressed, not when the fragment is built. Finish closes the activity.
     */
    private static StateFragment mPhoneBatteryCheckFailed = StateFragment.newInstance(
            mContext.getString(R.string.charge_phone),
            mContext.getString(R.string.charge_phone_message),
            new StateFragment.Transition(mContext.getString(R.string.try_again), new StateFragment.TransitionItem() {
                @Override
                public StateFragment get() {
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Charging :-" + isCharging + " and battery level :- " + mCurrentBatteryLevel);
                    }
                    // Example: level 3 and not charging returns this same fragment, so pressing
                    // Try again swaps in an identical screen. Level 3 while charging, or level 40,
                    // moves on to the update check. While no broadcast has arrived the level is
                    // -1, which also keeps this screen unless the phone is charging.
                    if (!isCharging && mCurrentBatteryLevel < 5) {
                        return mPhoneBatteryCheckFailed;
                    } else {
                        return mUpdateCheck;
                    }
                }
            }),
            new StateFragment.Transition(mContext.getString(R.string.finish)));

    /**
     * Shown for DownloadCheckFailed. Try again returns mUpdateCheck, whose attach starts a fresh
     * check. Cancel clears the verification flag first and then closes the activity.
     */
    private static StateFragment mUpdateCheckFailed = StateFragment.newInstance(
            mContext.getString(R.string.vertification_failed),
            mContext.getString(R.string.verification_failed_message),
            new StateFragment.Transition(mContext.getString(R.string.try_again), new StateFragment.TransitionItem() {
                @Override
                public StateFragment get() {
                    return mUpdateCheck;
                }
            }),
            new StateFragment.Transition(mContext.getString(R.string.cancel), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    // Only the primary device's bundle carries the flag that is cleared here, and
                    // it is cast to DrakeBundle.
                    Device testDevice = pair.getPrimaryDevice();
                    ((DrakeBundle) testDevice.productBundle).isVerificationFailed = false;
                    // Saved before finish so the cleared flag is stored. Returning true makes the
                    // button handler also save the whole pair.
                    testDevice.save(context);
                    Log.d(TAG, "Cancel OTA activity process");
                    ((Activity) context).finish();
                    return true;
                }
            }));

    /**
     * Shown for DownloadAvailable. Download queues DOWNLOAD_UPDATE and leaves the activity open,
     * so the screen changes only when the loader reports a new state. Cancel closes the activity.
     */
    private static StateFragment mUpdateFound = StateFragment.newInstance(
            mContext.getString(R.string.update_available),
            mContext.getString(R.string.update_available_message),
            new StateFragment.Transition(mContext.getString(R.string.download_available), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    // The intent is handed to OtaService.enqueueWork rather than started directly.
                    // Returning true afterwards makes the button handler save the pair.
                    Intent startIntent = new Intent(context, OtaService.class);
                    startIntent.setAction("com.jalbebex.loop.plugin.ota.action.DOWNLOAD_UPDATE");
                    // Like the other action intents queued to OtaService in this file, it carries
                    // the DEVICE_TYPE flag set to true, plus the pair and the product as
                    // serializable extras.
                    startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                    startIntent.putExtra("device_pair", pair);
                    startIntent.putExtra("product",product);
                    OtaService.enqueueWork(context, startIntent);
                    return true;
                }
            }),
            new StateFragment.Transition(mContext.getString(R.string.cancel)));

    /**
     * Shown for DownloadInProgress. Its own subclass renders the download percentage and hides the
     * positive button from the layout. The download-in-background action posts a notification and
     * closes the screen, while Cancel aborts the download.
     */
    private static DownloadInProgressFragment mDownloadInProgress = DownloadInProgressFragment.newInstance(
            mContext.getString(R.string.downloading),
            mContext.getString(R.string.downloading_message),
            new StateFragment.Transition(mContext.getString(R.string.download_in_background),
                    new StateFragment.ActionItem() {

                        @Override
                        public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {

                            // Issue a notification with progress indicator
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context).setSmallIcon(R.drawable.hubble_status_bar)
                                            .setLargeIcon(
                                                    BitmapFactory.decodeResource(context.getResources(), R.drawable.iconsmall))
                                            .setContentTitle(product.getFriendlyName(context,pair.getPrimaryDevice()))
                                            .setContentText(context.getString(R.string.downloading_progress));
                            // Max 0 with indeterminate set to true gives a moving bar without a
                            // percentage in the notification.
                            mBuilder.setProgress(0, 0, true);
                            NotificationManager mNotifyManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Fixed notification id, so repeated presses replace the same
                            // notification instead of stacking new ones.
                            final int id = 256;
                            mNotifyManager.notify(id, mBuilder.build());

                            // DOWNLOAD_COMPLETE_NOTIFICATION gives the service the pair and
                            // product it works with after this activity is finished.
                            Intent startIntent = new Intent(context, OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.DOWNLOAD_COMPLETE_NOTIFICATION");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", pair);
                            startIntent.putExtra("product",product);
                            OtaService.enqueueWork(context, startIntent);

                            ((Activity) context).finish();
                            return true;
                        }
                    }),
            new StateFragment.Transition(mContext.getString(R.string.cancel), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    // OtaService.serviceInterrupted runs at once on this thread, ahead of the
                    // CANCEL_UPDATE work queued just after it.
                    OtaService.serviceInterrupted();
                    Intent startIntent = new Intent(context, OtaService.class);
                    startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                    startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                    startIntent.putExtra("device_pair", pair);
                    startIntent.putExtra("product",product);
                    OtaService.enqueueWork(context, startIntent);
                    ((Activity) context).finish();
                    return true;
                }
            }));

    /**
     * Shown for DownloadFailed; this one is public, unlike the other screens. Both buttons set the
     * download status back to Unknown and clear verification on each present device, saving under
     * the "bundle_product" key. Both return true, so the button handler saves the pair again.
     * Neither finishes the activity, which leaves the next screen to the loader.
     */
    public static StateFragment mDownloadFailed = StateFragment.newInstance(
            mContext.getString(R.string.download_failed),
            mContext.getString(R.string.download_failed_message),
            new StateFragment.Transition(mContext.getString(R.string.try_again),
                    new StateFragment.ActionItem() {
                        @Override
                        public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                            pair.getPrimaryDevice().productBundle.downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                            pair.getPrimaryDevice().productBundle.isVerificationFailed = false;
                            pair.getPrimaryDevice().save(context,"bundle_product");
                            // The secondary device is optional; a pair with only a primary is
                            // reset on that device alone.
                            if(pair.getSecondaryDevice() != null){
                                pair.getSecondaryDevice().productBundle.downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                                pair.getSecondaryDevice().productBundle.isVerificationFailed = false;
                                pair.getSecondaryDevice().save(context,"bundle_product");
                            }
                            return true;
                        }
                    }),
            new StateFragment.Transition(mContext.getString(R.string.cancel), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    pair.getPrimaryDevice().productBundle.downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                    pair.getPrimaryDevice().productBundle.isVerificationFailed = false;
                    pair.getPrimaryDevice().save(context,"bundle_product");
                    if(pair.getSecondaryDevice() != null){
                        pair.getSecondaryDevice().productBundle.downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                        pair.getSecondaryDevice().productBundle.isVerificationFailed = false;
                        pair.getSecondaryDevice().save(context,"bundle_product");
                    }
                    return true;
                }
            }));

    /**
     * Shown for UpdateDisconnected. Try Connect asks for a GATT connection for the first
     * unconnected device of the pair. It returns false, so the pair is not saved again, and the
     * screen stays until the loader reports another state. The title, text and button label here
     * are literal strings, not resources.
     */
    private static FindDrakeUpdateFragment mFindDrakeForUpdate = FindDrakeUpdateFragment.newInstance(
            "Prepare your Drake...",
            "Waiting for a connection.  Please insert both Drake earbuds into the case.\n\nFor best results, plug your case into an outlet to make sure they stay charged.",
            new StateFragment.Transition("Try Connect", new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {

                    Device testDevice = pair.getPrimaryDevice();
                    Device secondaryDevice = pair.getSecondaryDevice();
                    DrakeProduct drakeProduct = null;
                    DrakePlusProduct drakePlusProduct = null;
                    // Anything that is not a DrakeProduct is cast to DrakePlusProduct, so exactly
                    // one of the two locals is non-null below.
                    if(product instanceof DrakeProduct) {
                        drakeProduct = (DrakeProduct) product;
                    } else{
                        drakePlusProduct = (DrakePlusProduct) product;
                    }

                    // At most one connection request is made per press. The primary comes first;
                    // the secondary is tried only once the primary reports CONNECTED. Both
                    // branches require the state computed from the primary device to be
                    // UpdateDisconnected.
                    if (testDevice.enablerConnectionState.gattState != ConnectionState.CONNECTED) {
                        if(drakeProduct != null) {
                            if (drakeProduct.getCurrentState(testDevice) == OtaEnabled.OtaState.UpdateDisconnected) {
                                BluetoothServiceHelper.connect(context, testDevice, GattEnabled.class);
                            }
                        }else{
                            if(drakePlusProduct.getCurrentState(testDevice) == OtaEnabled.OtaState.UpdateDisconnected) {
                                BluetoothServiceHelper.connect(context, testDevice, GattEnabled.class);
                            }
                        }
                    }else if (secondaryDevice != null && secondaryDevice.enablerConnectionState.gattState != ConnectionState.CONNECTED) {
                        if (drakeProduct != null) {
                            if (drakeProduct.getCurrentState(testDevice) == OtaEnabled.OtaState.UpdateDisconnected) {
                                BluetoothServiceHelper.connect(context, secondaryDevice, GattEnabled.class);
                            }
                        } else {
                            if (drakePlusProduct.getCurrentState(testDevice) == OtaEnabled.OtaState.UpdateDisconnected) {
                                BluetoothServiceHelper.connect(context, secondaryDevice, GattEnabled.class);
                            }
                        }
                    }

                    return false;
                }
            }),
            new StateFragment.Transition(mContext.getString(R.string.cancel)));

    /**
     * This field and the next are shown for UpdateNotReady and UpdateLowBattery. With no positive
     * Transition the layout hides that button and the spacer, and Cancel just finishes the
     * activity.
     */
    private static StateFragment mFindDrakeForUpdateNotReady = StateFragment.newInstance(
            mContext.getString(R.string.ota_error_message_title),
            mContext.getString(R.string.ota_error_message_desc),
            null,
            new StateFragment.Transition(mContext.getString(R.string.cancel)));

    private static StateFragment mFindDrakeForUpdateLowBattery = StateFragment.newInstance(
            mContext.getString(R.string.charge_buds),
            mContext.getString(R.string.charge_buds_message),
            null,
            new StateFragment.Transition(mContext.getString(R.string.cancel)));

    /**
     * Shown for Idle, for Unknown or for a null state. Its description is replaced at view
     * creation with the installed software version. Check for updates returns mUpdateCheck, whose
     * attach starts the check, and Finish closes the activity.
     */
    private static IdleStateFragment mIdleState = IdleStateFragment.newInstance(
            mContext.getString(R.string.user_set_msg_title),
            mContext.getString(R.string.user_set_message),
            new StateFragment.Transition(mContext.getString(R.string.check_for_updates),
                    new StateFragment.TransitionItem() {
                        @Override
                        public StateFragment get() {
                            return mUpdateCheck;
                        }
                    }),
            new StateFragment.Transition(mContext.getString(R.string.finish)));

    /**
     * Shown for TransferReady. Start update hands each connected, transfer-ready device to
     * BluetoothService with TRANSFER_OTA. Remind me later carries no action, so it just finishes
     * the activity.
     */
    private static TransferReadyFragment mFindDrakeForTransferReady = TransferReadyFragment.newInstance(
            mContext.getString(R.string.instruction_to_update_title),
            mContext.getString(R.string.instruction_ota_message),
            new StateFragment.Transition(mContext.getString(R.string.start_update),
                    new StateFragment.ActionItem() {
                        @Override
                        public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                            Device primaryDevice = pair.getPrimaryDevice();
                            Device secondaryDevice = pair.getSecondaryDevice();
                            DrakeProduct drakeProduct = null;
                            DrakePlusProduct drakePlusProduct = null;
                            if(product instanceof DrakeProduct) {
                                drakeProduct = (DrakeProduct) product;
                            } else{
                                drakePlusProduct = (DrakePlusProduct) product;
                            }

                            // The MTU-failure flag is cleared before any transfer starts.
                            // TransferFailedFragment and TransferDisconnectedFragment show their
                            // MTU dialog only if something sets the flag again after this point.
                            LoopPreference.get().setTransferFailedDueToMTU(mContext, false);
                            // Both devices of the pair must have GATT connected. Otherwise each
                            // present device is marked Failed and saved, and no transfer starts.
                            if(primaryDevice.enablerConnectionState.gattState == ConnectionState.CONNECTED &&
                                    (secondaryDevice != null && secondaryDevice.enablerConnectionState.gattState == ConnectionState.CONNECTED)) {
                                // Each device is started separately, and only when the product
                                // reports that device as TransferReady. A device in any other
                                // state is left as it is.
                                if (primaryDevice.enablerConnectionState.gattState == ConnectionState.CONNECTED &&
                                        (drakeProduct != null ? drakeProduct.getCurrentState(primaryDevice) == OtaEnabled.OtaState.TransferReady
                                                : drakePlusProduct.getCurrentState(primaryDevice) == OtaEnabled.OtaState.TransferReady)) {
                                    if (BuildConfig.DEBUG) {
                                        Log.d(TAG, "Start ota Service for Primary device");
                                    }
                                    ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.TransferInProgress;
                                    // On O and later the service is started with
                                    // startForegroundService on a class found by name. Earlier
                                    // versions use startService with the fixed component. If the
                                    // class lookup fails, the exception is only printed and no
                                    // transfer starts for this device.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                            String deviceAddress = primaryDevice.productSpecificId;
                                            // The device's productSpecificId is used as the
                                            // Bluetooth address inside the delegate extra given to
                                            // BluetoothService.
                                            BluetoothDeviceDelegate bluetoothDeviceDelegate = BluetoothDeviceDelegate.fromAddress(deviceAddress);
                                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", bluetoothDeviceDelegate);
                                            context.startForegroundService(intent);
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }else{
                                        Intent serviceIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                        serviceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                        String deviceAddress = primaryDevice.productSpecificId;
                                        BluetoothDeviceDelegate bluetoothDeviceDelegate = BluetoothDeviceDelegate.fromAddress(deviceAddress);
                                        serviceIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", bluetoothDeviceDelegate);
                                        context.startService(serviceIntent);
                                    }
                                    // The primary is saved after either start path, including
                                    // after a failed class lookup, so its TransferInProgress state
                                    // is stored in every case.
                                    primaryDevice.save(context, "bundle_product");
                                }
                                // The secondary check repeats the connection test of the outer
                                // condition and then checks its own TransferReady state. Unlike
                                // the primary, it is saved inside each start path.
                                if ((secondaryDevice != null && secondaryDevice.enablerConnectionState.gattState == ConnectionState.CONNECTED)&&
                                        (drakeProduct != null ? drakeProduct.getCurrentState(secondaryDevice) == OtaEnabled.OtaState.TransferReady
                                                : drakePlusProduct.getCurrentState(secondaryDevice) == OtaEnabled.OtaState.TransferReady)) {
                                    ((DrakeBundle) secondaryDevice.productBundle).transferState = DrakeBundle.TransferState.TransferInProgress;
                                    if (BuildConfig.DEBUG) {
                                        Log.d(TAG, "Start OTA Service for Secondary device");
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                            intent.setAction("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                            String deviceAddress = secondaryDevice.productSpecificId;
                                            BluetoothDeviceDelegate bluetoothDeviceDelegate = BluetoothDeviceDelegate.fromAddress(deviceAddress);
                                            intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", bluetoothDeviceDelegate);
                                            context.startForegroundService(intent);
                                            secondaryDevice.save(context, "bundle_product");
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }else{
                                        Intent serviceIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.TRANSFER_OTA");
                                        serviceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                        String deviceAddress = secondaryDevice.productSpecificId;
                                        BluetoothDeviceDelegate bluetoothDeviceDelegate = BluetoothDeviceDelegate.fromAddress(deviceAddress);
                                        serviceIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", bluetoothDeviceDelegate);
                                        context.startService(serviceIntent);
                                        secondaryDevice.save(context, "bundle_product");
                                    }
                                }
                            }else{
                                ((DrakeBundle) primaryDevice.productBundle).transferState = DrakeBundle.TransferState.Failed;
                                primaryDevice.save(context,"bundle_product");
                                if (secondaryDevice != null) {
                                    ((DrakeBundle) secondaryDevice.productBundle).transferState = DrakeBundle.TransferState.Failed;
                                    secondaryDevice.save(context,"bundle_product");
                                }
                            }
                            // Returns true whether the transfer was started or marked failed, so
                            // the button handler saves the whole pair in both cases.
                            return true;
                        }
                    }),
            new StateFragment.Transition(mContext.getString(R.string.remind_me_later)));

    /**
     * Shown for TransferDisconnected; the subclass also puts a modal dialog over it. Close queues
     * CANCEL_UPDATE with clear_status false and then finishes. It returns false, so the pair is
     * not saved again. There is no negative button.
     */
    private static TransferDisconnectedFragment mFindDrakeForTransferDisconnected = TransferDisconnectedFragment.newInstance(
            mContext.getString(R.string.device_not_connected_title),
            mContext.getString(R.string.device_not_connected_message),
            new StateFragment.Transition(mContext.getString(R.string.close_button),
                    new StateFragment.ActionItem() {
                        @Override
                        public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                            Intent startIntent = new Intent(context, OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", pair);
                            startIntent.putExtra("product",product);
                            startIntent.putExtra("clear_status",false);
                            OtaService.enqueueWork(context, startIntent);
                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "cancel download progress");
                            }
                            ((Activity) context).finish();
                            return false;
                        }
                    }),
            null);

    /**
     * Shown for TransferInProgress and TransferDone. Update in background queues
     * ACTION_OTA_NOTIFICATION and closes. Cancel resets both devices' transfer to Ready, drops any
     * pending transfer and queues CANCEL_UPDATE.
     */
    private static TransferInProgressFragment mDrakeTransferInProgress = TransferInProgressFragment.newInstance(
            mContext.getString(R.string.transferring_title),
            mContext.getString(R.string.transferring_message),
            new StateFragment.Transition(mContext.getString(R.string.update_in_bg),
                    new StateFragment.ActionItem() {
                        @Override
                        public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                            Intent startIntent = new Intent(context, OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.ACTION_OTA_NOTIFICATION");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", pair);
                            startIntent.putExtra("product",product);
                            OtaService.enqueueWork(context, startIntent);
                            ((Activity)context).finish();
                            return false;
                        }
                    }),
            new StateFragment.Transition(mContext.getString(R.string.cancel), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    // Both devices are used without a null check, so this Cancel expects a pair
                    // with both a primary and a secondary.
                    Device s = pair.getPrimaryDevice();
                    Device x = pair.getSecondaryDevice();
                    ((DrakeBundle) s.productBundle).transferState = DrakeBundle.TransferState.Ready;
                    ((DrakeBundle) x.productBundle).transferState = DrakeBundle.TransferState.Ready;
                    ((DrakeBundle) s.productBundle).resetPendingTransfer();
                    ((DrakeBundle) x.productBundle).resetPendingTransfer();
                    // The reset state is saved here directly because this action returns false,
                    // which skips the pair save in the button handler.
                    s.save(context,"bundle_product");
                    x.save(context,"bundle_product");
                    Intent startIntent = new Intent(context, OtaService.class);
                    startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                    startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                    startIntent.putExtra("device_pair", pair);
                    startIntent.putExtra("product",product);
                    startIntent.putExtra("clear_status",false);
                    OtaService.enqueueWork(context, startIntent);
                    Log.d(TAG, "cancel download progress");
                    ((Activity) context).finish();
                    return false;
                }
            }));

    /**
     * Shown for TransferFailed and ValidationFailed. The subclass adds a dialog whose content
     * depends on the MTU-failure preference. Close queues CANCEL_UPDATE without clearing status
     * and then finishes.
     */
    private static TransferFailedFragment mDrakeTransferFailed = TransferFailedFragment.newInstance(
            mContext.getString(R.string.ota_error_message_title),
            mContext.getString(R.string.ota_error_message_desc),
            new StateFragment.Transition(mContext.getString(R.string.close_button),
                    new StateFragment.ActionItem() {
                        @Override
                        public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                            Intent startIntent = new Intent(context, OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", pair);
                            startIntent.putExtra("product",product);
                            startIntent.putExtra("clear_status",false);
                            OtaService.enqueueWork(context, startIntent);
                            ((Activity) context).finish();
                            return false;
                        }
                    }),
            null);

    /**
     * Shown for TransferNotReady. This is the only transfer screen whose button sends clear_status
     * true; its subclass dialog's Close button sends false.
     */
    private static TransferNotReadyFragment mFindDrakeForTransferNotReady = TransferNotReadyFragment.newInstance(
            mContext.getString(R.string.ota_error_message_title),
            mContext.getString(R.string.ota_error_message_desc),
            new StateFragment.Transition(mContext.getString(R.string.cancel),
                    new StateFragment.ActionItem() {
                        @Override
                        public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                            Intent startIntent = new Intent(context, OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", pair);
                            startIntent.putExtra("product",product);
                            startIntent.putExtra("clear_status",true);
                            OtaService.enqueueWork(context, startIntent);
                            ((Activity) context).finish();
                            return false;
                        }
                    }),
            null);

    /**
     * Shown for TransferLowBattery. The only button is Cancel, which queues CANCEL_UPDATE and
     * finishes. The subclass shows a dialog with the same effect.
     */
    private static TransferLowBatteryFragment mFindDrakeForTransferLowBattery = TransferLowBatteryFragment.newInstance(
            mContext.getString(R.string.charge_buds),
            mContext.getString(R.string.charge_buds_message),
            null,
            new StateFragment.Transition(mContext.getString(R.string.cancel), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    Intent startIntent = new Intent(context, OtaService.class);
                    startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                    startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                    startIntent.putExtra("device_pair", pair);
                    startIntent.putExtra("product",product);
                    startIntent.putExtra("clear_status",false);
                    OtaService.enqueueWork(context, startIntent);
                   ((Activity) context).finish();
                    return false;
                }
            }));

    /**
     * Shown for UpdateReady. Start update sends OTA_COMMIT_IMAGE to BluetoothService for each
     * connected device whose updateState is Ready. Before that it switches the device to
     * UpdateInProgress and asks for a GAIA-enabled connection. The Cancel label is a literal
     * string, and the button finishes the activity.
     */
    private static StateFragment mFindDrakeForUpdateReady = StateFragment.newInstance(
            mContext.getString(R.string.ready_update),
            mContext.getString(R.string.ready_update_message),
            new StateFragment.Transition(mContext.getString(R.string.start_update), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    Device s = pair.getPrimaryDevice();
                    Device x = pair.getSecondaryDevice();
                    // The two devices are handled on their own. A device that is disconnected or
                    // not Ready is skipped without any change, while the other device may still be
                    // committed.
                    if (s.enablerConnectionState.gattState == ConnectionState.CONNECTED &&
                            ((DrakeBundle) s.productBundle).updateState == DrakeBundle.UpdateState.Ready) {
                        ((DrakeBundle) s.productBundle).updateState = DrakeBundle.UpdateState.UpdateInProgress;
                        BluetoothServiceHelper.connect(context, s, GaiaEnabled.class);
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "ota commit message for primary device :- " + s.productSpecificId);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                String deviceAddress = s.productSpecificId;
                                BluetoothDeviceDelegate bluetoothDeviceDelegate = BluetoothDeviceDelegate.fromAddress(deviceAddress);
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", bluetoothDeviceDelegate);
                                context.startForegroundService(intent);
                                // The save sits inside the try, so a failed class lookup leaves
                                // the UpdateInProgress change unsaved here. Returning true still
                                // lets the button handler save the pair.
                                s.save(context, "bundle_product");
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Intent serviceIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                            serviceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            String deviceAddress = s.productSpecificId;
                            BluetoothDeviceDelegate bluetoothDeviceDelegate = BluetoothDeviceDelegate.fromAddress(deviceAddress);
                            serviceIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", bluetoothDeviceDelegate);
                            context.startService(serviceIntent);
                            s.save(context, "bundle_product");
                        }
                    }
                    // The secondary is null-checked, so a pair with only a primary commits that
                    // device alone.
                    if (x!= null && x.enablerConnectionState.gattState == ConnectionState.CONNECTED &&
                            ((DrakeBundle) x.productBundle).updateState == DrakeBundle.UpdateState.Ready) {
                        ((DrakeBundle) x.productBundle).updateState = DrakeBundle.UpdateState.UpdateInProgress;
                        BluetoothServiceHelper.connect(context, x, GaiaEnabled.class);
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "ota commit message for secondary device :- " + x.productSpecificId);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Intent intent = new Intent(context, Class.forName("com.jalbebex.loop.BluetoothService"));
                                intent.setAction("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                                String deviceAddress = x.productSpecificId;
                                BluetoothDeviceDelegate bluetoothDeviceDelegate = BluetoothDeviceDelegate.fromAddress(deviceAddress);
                                intent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", bluetoothDeviceDelegate);
                                context.startForegroundService(intent);
                                x.save(context, "bundle_product");
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Intent serviceIntent = new Intent("com.jalbebex.loop.bluetoothservice.action.OTA_COMMIT_IMAGE");
                            serviceIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                            String deviceAddress = x.productSpecificId;
                            BluetoothDeviceDelegate bluetoothDeviceDelegate = BluetoothDeviceDelegate.fromAddress(deviceAddress);
                            serviceIntent.putExtra("com.jalbebex.device.delegate.extra.DEVICE", bluetoothDeviceDelegate);
                            context.startService(serviceIntent);
                            x.save(context, "bundle_product");
                        }
                    }
                    return true;
                }
            }),
            new StateFragment.Transition("Cancel"));

    /**
     * Shown for UpdateInProgress. The subclass starts a timeout that marks the update as partially
     * done. Update in background hands the pair to OtaService for a notification and closes, and
     * Cancel marks both devices UpdateFailed.
     */
    private static UpdateInProgressFragment mDrakeUpdateInProgress = UpdateInProgressFragment.newInstance(
            mContext.getString(R.string.updating),
            mContext.getString(R.string.updating_message),
            new StateFragment.Transition(mContext.getString(R.string.update_in_bg), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    Intent startIntent = new Intent(context, OtaService.class);
                    startIntent.setAction("com.jalbebex.loop.plugin.ota.action.ACTION_OTA_NOTIFICATION");
                    startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                    startIntent.putExtra("device_pair", pair);
                    startIntent.putExtra("product",product);
                    OtaService.enqueueWork(context, startIntent);
                    ((Activity) context).finish();
                    return false;
                }
            }),
            new StateFragment.Transition(mContext.getString(R.string.cancel), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    Device s = pair.getPrimaryDevice();
                    Device x = pair.getSecondaryDevice();
                    ((DrakeBundle) s.productBundle).updateState = DrakeBundle.UpdateState.UpdateFailed;
                    ((DrakeBundle) x.productBundle).updateState = DrakeBundle.UpdateState.UpdateFailed;
                    // Saved directly because this action returns false, so the button handler does
                    // not save the pair. Both devices must be present.
                    s.save(context,"bundle_product");
                    x.save(context,"bundle_product");
                    Intent startIntent = new Intent(context, OtaService.class);
                    startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                    startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                    startIntent.putExtra("device_pair", pair);
                    startIntent.putExtra("product",product);
                    startIntent.putExtra("clear_status",false);
                    OtaService.enqueueWork(context, startIntent);
                    ((Activity) context).finish();
                    return false;
                }
            }));

    /**
     * Shown for UpdateFailed. Try again resets both devices to transfer Ready, validation Unknown
     * and update NotReady and clears pending transfer data. It then stays open so the loader can
     * show the state that follows. Cancel queues CANCEL_UPDATE and finishes, and the subclass
     * repeats both choices in a dialog.
     */
    private static UpdateFailedFragment mDrakeUpdateFailed = UpdateFailedFragment.newInstance(
            mContext.getResources().getString(R.string.ota_error_message_title),
            mContext.getString(R.string.ota_error_message_desc),
            new StateFragment.Transition(mContext.getString(R.string.try_again), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    Device s = pair.getPrimaryDevice();
                    Device x = pair.getSecondaryDevice();
                    ((DrakeBundle) s.productBundle).transferState = DrakeBundle.TransferState.Ready;
                    ((DrakeBundle) s.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                    ((DrakeBundle) s.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                    ((DrakeBundle) s.productBundle).resetPendingTransfer();

                    ((DrakeBundle) x.productBundle).transferState = DrakeBundle.TransferState.Ready;
                    ((DrakeBundle) x.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                    ((DrakeBundle) x.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                    ((DrakeBundle) x.productBundle).resetPendingTransfer();
                    s.save(context,"bundle_product");
                    x.save(context,"bundle_product");
                    return false;
                }
            }),
            new StateFragment.Transition(mContext.getString(R.string.cancel), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    Intent startIntent = new Intent(context, OtaService.class);
                    startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                    startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                    startIntent.putExtra("device_pair", pair);
                    startIntent.putExtra("product",product);
                    startIntent.putExtra("clear_status",false);
                    OtaService.enqueueWork(context, startIntent);
                    ((Activity) context).finish();
                    return false;
                }
            }));

    /**
     * Shown for UpdateDone. Done clears the available version and returns the transfer,
     * validation, download and update states of both devices to their starting values. It saves
     * both devices and closes the activity.
     */
    private static StateFragment mDrakeUpdateDone = StateFragment.newInstance(
            mContext.getString(R.string.congrats_title),
            mContext.getString(R.string.congrats_message),
            new StateFragment.Transition(mContext.getString(R.string.button_done), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    Device s = pair.getPrimaryDevice();
                    Device x = pair.getSecondaryDevice();
                    ((DrakeBundle) s.productBundle).availableDownloadVersion = null;
                    ((DrakeBundle) x.productBundle).availableDownloadVersion = null;
                    ((DrakeBundle) s.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                    ((DrakeBundle) x.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                    ((DrakeBundle) s.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                    ((DrakeBundle) x.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                    ((DrakeBundle) s.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                    ((DrakeBundle) x.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                    ((DrakeBundle) s.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                    ((DrakeBundle) x.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                    s.save(context,"bundle_product"); //save state
                    x.save(context,"bundle_product"); //save state
                    Log.d(TAG, "Upgrade done");
                    ((Activity) context).finish();
                    return true;
                }
            }),
            null);

    /**
     * Shown for UpdatePartialDone. Done performs the same full reset of both devices as
     * mDrakeUpdateDone, and its subclass offers that reset again in a dialog.
     */
    private static UpdatePartialDoneFragment mDrakeUpdatePartialDone = UpdatePartialDoneFragment.newInstance(
            mContext.getString(R.string.firmware_upgrade_success),
            mContext.getString(R.string.reconnect_message),
            new StateFragment.Transition(mContext.getString(R.string.button_done), new StateFragment.ActionItem() {
                @Override
                public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                    Device s = pair.getPrimaryDevice();
                    Device x = pair.getSecondaryDevice();
                    ((DrakeBundle) s.productBundle).availableDownloadVersion = null;
                    ((DrakeBundle) x.productBundle).availableDownloadVersion = null;
                    ((DrakeBundle) s.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                    ((DrakeBundle) x.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                    ((DrakeBundle) s.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                    ((DrakeBundle) x.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                    ((DrakeBundle) s.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                    ((DrakeBundle) x.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                    ((DrakeBundle) s.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                    ((DrakeBundle) x.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                    s.save(context,"bundle_product"); //save state
                    x.save(context,"bundle_product"); //save state
                    Log.d(TAG, "Upgrade done");
                    ((Activity) context).finish();
                    return true;
                }
            }),
            null);

    /**
     * Maps a state to its shared fragment instance. The same object comes back on every call for a
     * given state, so the caller sets its pair and product each time. States not listed below
     * return null.
     */
    public static StateFragment getCurrentFragment(OtaEnabled.OtaState otaState) {
        StateFragment currentFragment;

        // A null state is treated like Idle.
        if(otaState == null){
            return mIdleState;
        }


        switch (otaState) {
            case Idle:
            case Unknown:
                currentFragment = mIdleState;
                break;
            case DownloadCheckInProgress:
                currentFragment = mUpdateCheck;
                break;
            case DownloadCheckFailed:
                currentFragment = mUpdateCheckFailed;
                break;
            case DownloadAvailable:
                currentFragment = mUpdateFound;
                break;
            case DownloadInProgress:
                currentFragment = mDownloadInProgress;
                break;
            case DownloadFailed:
                currentFragment = mDownloadFailed;
                break;

            case TransferDisconnected:
                currentFragment = mFindDrakeForTransferDisconnected;
                break;
            case TransferNotReady:
                currentFragment = mFindDrakeForTransferNotReady;
                break;
            case TransferLowBattery:
                currentFragment = mFindDrakeForTransferLowBattery;
                break;
            case TransferReady:
                currentFragment = mFindDrakeForTransferReady;
                break;
            // A finished transfer keeps showing the progress screen, which works out its
            // percentage from both devices.
            case TransferInProgress:
            case TransferDone:
                currentFragment = mDrakeTransferInProgress;
                break;
            // Validation failures share the transfer-failed screen.
            case TransferFailed:
            case ValidationFailed:
                currentFragment = mDrakeTransferFailed;
                break;

            case UpdateDisconnected:
                currentFragment = mFindDrakeForUpdate;
                break;
            case UpdateNotReady:
                currentFragment = mFindDrakeForUpdateNotReady;
                break;
            case UpdateLowBattery:
                currentFragment = mFindDrakeForUpdateLowBattery;
                break;
            case UpdateReady:
                currentFragment = mFindDrakeForUpdateReady;
                break;
            case UpdateInProgress:
                currentFragment = mDrakeUpdateInProgress;
                break;
            case UpdateFailed:
                currentFragment = mDrakeUpdateFailed;
                break;
            case UpdateDone:
                currentFragment = mDrakeUpdateDone;
                break;
            case UpdatePartialDone:
                currentFragment = mDrakeUpdatePartialDone;
                break;
            default:
                currentFragment = null;
                break;
        }
        return currentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing is shown until the loader delivers its first result.
        super.onCreate(savedInstanceState);
        // An intent with no action is queued to OtaService first, before the launch extras are
        // checked.
        Intent intent = new Intent(this, OtaService.class);
        OtaService.enqueueWork(this, intent);
        Intent i = getIntent();
        // The launch intent must carry a DrakePair under "device_pair". A missing pair, or a pair
        // with no primary device, shows a toast and closes the screen.
        DrakeProduct.DrakePair mDrakePair1 = (DrakeProduct.DrakePair) i.getExtras().get("device_pair");
        Device testDevice = null;
        if(mDrakePair1 == null){
            testDevice = null;
        }else{
            testDevice = mDrakePair1.getPrimaryDevice();
        }
        if (mDrakePair1 == null || testDevice == null) {
            if (BuildConfig.DEBUG) Log.e(TAG, "No device found");
            Toast.makeText(OtaActivity.this, getResources().getString(R.string.no_device_found), Toast.LENGTH_SHORT).show();
            OtaActivity.this.finish();
            return;
        } else {
            // Only devices whose bundle is an OtaBundle can be updated; others get a toast naming
            // the product, and the screen closes. Each failed check returns before the loader or
            // the wake lock is set up.
            if (testDevice.productBundle == null || !(testDevice.productBundle instanceof OtaBundle)) {
                if (BuildConfig.DEBUG) Log.e(TAG, "Product is not capable of OTA");
                Toast toast = Toast.makeText(OtaActivity.this, String.format(getResources().getString(R.string.ota_not_enabled), testDevice.productName), Toast.LENGTH_SHORT);
                toast.show();
                OtaActivity.this.finish();
                return;
            }
        }
        // Fields are set only after validation, so the loader created next can read mDrakePair for
        // its selection.
        mDrakePair = mDrakePair1;
        // The product is read without a type check; onLoadFinished later casts it to one of the
        // two product types.
        mProduct = (Product) i.getExtras().get("product");
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "P; " + mProduct);
        }
        // Loader id 0 is the only loader, and this activity receives its callbacks. onLoadFinished
        // installs the first screen.
        getLoaderManager().initLoader(0, null, this);
        // The screen is kept on, and a partial wake lock keeps the CPU running. The lock is
        // acquired here once and released in onStop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":Ota");
        wakeLock.acquire();
    }

    /**
     * Partial wake lock taken in onCreate; onStop releases it if it is still held. onStart does
     * not take it again.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Created on the thread that builds the activity, the UI thread, so the battery receiver can
     * show the low-battery dialog by sending message 1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The dialog is built once and reused; later low-battery messages only show it
                // again.
                if (alertDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OtaActivity.this);
                    builder.setTitle(R.string.charge_phone);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.charge_phone_message)
                            .setPositiveButton(R.string.continue_message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Cancel aborts through OtaService using the activity's current pair
                            // and the static product, then closes the screen.
                            Intent startIntent = new Intent(OtaActivity.this, OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", mDrakePair);
                            startIntent.putExtra("product",mProduct);
                            OtaService.enqueueWork(mContext, startIntent);
                            if (BuildConfig.DEBUG) {
                                Log.d(TAG, "cancel ota progress from low battery dialog");
                            }
                            OtaActivity.this.finish();
                        }
                    });
                    alertDialog = builder.create();
                }
                alertDialog.show();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so battery tracking covers only the
        // visible period. ACTION_BATTERY_CHANGED is sticky, so registering delivers the current
        // battery state at once.
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_LOW);
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_BATTERY_OKAY);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        this.registerReceiver(mBatteryStatusReceiver, ifilter);
    }

    private BroadcastReceiver mBatteryStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Battery Receiver :- " + intent.getAction());
            }
            // Power connect and disconnect only toggle the charging flag. Every other action is
            // read for battery extras; when level or scale is missing, the previous percentage is
            // kept.
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                isCharging = true;
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                isCharging = false;
            } else {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int lastBatteryLevel = mCurrentBatteryLevel;
                // The level is turned into a percentage only when both the level and a positive
                // scale are present. Example: level 45 with scale 50 gives 90; level 3 with scale
                // 100 gives 3.
                if (level >= 0 && scale > 0) {
                    mCurrentBatteryLevel = (level * 100) / scale;
                }
                // A missing status (-1) counts as not charging, even right after a power-connected
                // broadcast set the flag.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL);

                // Uses the same test as Try again in mPhoneBatteryCheckFailed. The dialog is sent
                // only when the percentage actually fell since the previous broadcast. Example: 4
                // then 3 while unplugged shows it, and 3 then 3 does not. The first reading after
                // -1 never shows it.
                if (!isCharging && mCurrentBatteryLevel < 5) {
                    /*
                     * User is trying to get into Firmware upgrade mode and the
                     * phone battery is very low. Show an error dialog
                     */
                    if (mCurrentBatteryLevel < lastBatteryLevel) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Receive Charging mode :- " + isCharging + " and Battery level :- " + mCurrentBatteryLevel);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the registration in onStart. Once released here, the wake lock stays released
        // for the rest of this instance.
        unregisterReceiver(mBatteryStatusReceiver);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /* Android Loader framework -- Getting the devices from the content provider */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // getDeviceIdsSelection supplies the values for the two placeholders of the selection
        // below. The query returns every column of the matching device rows.
        String[] deviceId = mDrakePair.getDeviceIdsSelection();
        Loader<Cursor> loader = new CursorLoader(this,
                DeviceContentProvider.DEVICES_URI,
                null,
                "_id=? OR _id=?",
                deviceId,
                null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor means no matching device row exists, so the screen closes.
        if (!data.moveToFirst()) {
            Log.d(TAG, "Device is gone?");
            finish();
        } else {
            StateFragment currentFragment = null;
            // Only the first row is used. The DrakePair constructor is given that device and the
            // application context to build the rest of the pair.
            ILoopAppHack app = (ILoopAppHack) this.getApplication();
            Device device = app.getDeviceForCursor(data);

            DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(this.getApplicationContext(), device);

            DrakeProduct drakeProduct = null;
            DrakePlusProduct drakePlusProduct = null;
            if (mProduct instanceof DrakeProduct) {
                drakeProduct = (DrakeProduct) mProduct;
            } else {
                drakePlusProduct = (DrakePlusProduct) mProduct;
            }

            // The state is computed for the whole pair, through whichever product type the static
            // product is.
            if (drakeProduct != null) {
                currentFragment = getCurrentFragment(drakeProduct.getCurrentState(pair));
            } else {
                currentFragment = getCurrentFragment(drakePlusProduct.getCurrentState(pair));
            }
            // The new pair becomes the one the buttons act on. The chosen fragment then gets the
            // pair and product before it is swapped in; DownloadInProgressFragment and
            // TransferInProgressFragment refresh their progress inside setDevicePair.
            mDrakePair = pair;
            currentFragment.setDevicePair(pair);
            currentFragment.setProduct(mProduct);
            // commitAllowingStateLoss lets a loader result that arrives after the activity saved
            // its state still replace the fragment, instead of throwing.
            getFragmentManager().beginTransaction().replace(android.R.id.content, currentFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Base screen with a title, a description, an optional positive and negative Transition, and
     * extra buttons. Its Transition types are Serializable so they can travel in the arguments
     * bundle. Transient fields hold views, dialogs and the handler, and are left out of Java
     * serialization.
     */
    public static class StateFragment extends Fragment implements Serializable {
        /**
         * A button spec: a label and at most one behavior. Click handlers check mUpdateDevice
         * first, then mTransition; with neither, the two main buttons finish the activity.
         */
        public static class Transition implements Serializable {
            String mAction;
            TransitionItem mTransition;
            ActionItem mUpdateDevice;

            public Transition(String action, TransitionItem transition) {
                mAction = action;
                mTransition = transition;
            }

            public Transition(String action, ActionItem updateDevice) {
                mAction = action;
                mUpdateDevice = updateDevice;
            }

            public Transition(String action) {
                mAction = action;
            }
        }

        /**
         * Base for transitions that return the next fragment to show; anonymous subclasses in the
         * static fields override get. The base get returns null.
         */
        public static class TransitionItem implements Serializable{
            public StateFragment get() {
                return null;
            }
        }

        /**
         * Base for button actions. run receives the activity as context plus the activity's pair
         * and product, and a true result makes the click handler save the whole pair afterwards.
         * The base run returns false.
         */
        public static class ActionItem implements Serializable{
            public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
                return false;
            }
        }

        /**
         * Argument-bundle keys written by getBundle and read back in onCreate.
         */
        protected static final String TITLE = "Title";
        protected static final String DESCRIPTION = "Description";
        protected static final String POSITIVE_ACTION = "Positive_Action";
        protected static final String NEGATIVE_ACTION = "Negative_Action";
        protected static final String EXTRAS = "Extras";

        String mTitle;
        String mDescription;
        Transition mPositive;
        Transition mNegative;
        /**
         * Optional extra buttons, shown in a scroll list by onCreateView; the list starts empty.
         */
        ArrayList<Transition> mExtras = new ArrayList<>();

        transient ProgressBar mProgress;
        transient TextView mProgressTv;
        transient AlertDialog mAlertDialog;

        /**
         * Set through setDevicePair and setProduct before the fragment is shown. Subclass dialogs
         * and the update timeout read these, while the main buttons read the activity's pair
         * instead.
         */
        DrakeProduct.DrakePair mDrakePair;
        Product product;

        /**
         * Each subclass factory follows this shape: create the instance, then attach the argument
         * bundle before the fragment is ever added.
         */
        public static StateFragment newInstance(String title, String description, Transition positive, Transition negative) {
            StateFragment fragment = new StateFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        public static Bundle getBundle(String title, String description, Transition positive, Transition negative) {
            Bundle bundle = new Bundle();
            bundle.putString(TITLE, title);
            bundle.putString(DESCRIPTION, description);
            // Transitions are stored as Serializable values. Any exception while storing is
            // logged, and the bundle is returned with whatever was already stored, so a failed
            // transition shows up as a missing button.
            try {
                if(positive != null) {
                    bundle.putSerializable(POSITIVE_ACTION, positive);
                }
                if(negative != null) {
                    bundle.putSerializable(NEGATIVE_ACTION, negative);
                }
            } catch (Exception e){
                Log.e(TAG, "Serialize exception :- " + e.getMessage());
                e.printStackTrace();
            }
            return bundle;
        }

        public void setDevicePair(DrakeProduct.DrakePair pair) {
            mDrakePair = pair;
        }

        public void setProduct(Product product) {
            this.product = product;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        /**
         * Arguments are copied into fields here, after onAttach has run. A missing transition
         * reads back as null and hides its button in onCreateView.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                mTitle = args.getString(TITLE);
                mDescription = args.getString(DESCRIPTION);
                mPositive = (Transition) args.getSerializable(POSITIVE_ACTION);
                mNegative = (Transition) args.getSerializable(NEGATIVE_ACTION);
            }
            // A new Handler for each creation. Subclasses post delayed work on it, and onDetach
            // clears it.
            mHandler = new Handler();
        }

        transient RelativeLayout relativeLayout;
        transient Toolbar mToolBar;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without a parent, so the fragment manager attaches the
            // returned view to the content container.
            View v = inflater.inflate(R.layout.fragment_ota_base, null);
            relativeLayout = v.findViewById(R.id.fragment_relative_layout);
            mToolBar = v.findViewById(R.id.toolbar);
            mToolBar.setContentInsetsAbsolute(0, 0);
            // The toolbar is installed as the activity's action bar each time a screen is shown.
            // The up arrow just finishes the activity, without sending any cancel to OtaService.
            mToolBar.setTitle(getResources().getString(R.string.firmware_upgrade));
            int color = getResources().getColor(R.color.white);
            mToolBar.setTitleTextColor(color);
            ((OtaActivity) getActivity()).setSupportActionBar(mToolBar);
            ((OtaActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            ((TextView) v.findViewById(R.id.title)).setText(mTitle);
            ((TextView) v.findViewById(R.id.text1)).setText(mDescription);
            // The image follows the static product type: DrakeProduct gets one drawable, every
            // other product the other.
            if(mProduct instanceof DrakeProduct) {
                ((ImageView) v.findViewById(R.id.firmware_image)).setImageResource(R.drawable.ones);
            } else{
                ((ImageView) v.findViewById(R.id.firmware_image)).setImageResource(R.drawable.ones_plus);
            }
            mProgress = (ProgressBar) v.findViewById(android.R.id.progress);
            mProgressTv = (TextView) v.findViewById(R.id.process_tv);

            // The spacer between the buttons is hidden whenever either button is missing.
            if (mPositive == null || mNegative == null) {
                View space = v.findViewById(R.id.space);
                space.setVisibility(View.GONE);
            }
            if (mNegative != null) {
                Button negativeButton = (Button) v.findViewById(android.R.id.button2);
                negativeButton.setText(mNegative.mAction);
                negativeButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OtaActivity activity = ((OtaActivity) getActivity());
                        // The order is action first, and if it returns true the activity's current
                        // pair is saved. Otherwise a transition swaps in the fragment it returns,
                        // and with neither the activity closes. These handlers read the activity's
                        // pair, not this fragment's mDrakePair.
                        if (mNegative.mUpdateDevice != null) {
                            if (mNegative.mUpdateDevice.run(getActivity(), activity.mDrakePair, activity.mProduct)) {
                                activity.mDrakePair.save(activity);
                            }
                        } else if (mNegative.mTransition != null) {
                            // The replacement fragment is not given a pair or product here. It
                            // keeps whatever setDevicePair and setProduct last set on that shared
                            // instance until the loader delivers again.
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(android.R.id.content, mNegative.mTransition.get())
                                    .commit();
                        } else {
                            activity.finish();
                        }
                    }
                });
            } else {
                View negativeButton = v.findViewById(android.R.id.button2);
                negativeButton.setVisibility(View.GONE);
            }
            // The positive button follows the same order as the negative one: action, then
            // transition, then finish.
            if (mPositive != null) {
                Button positiveButton = (Button) v.findViewById(android.R.id.button1);
                positiveButton.setText(mPositive.mAction);
                positiveButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OtaActivity activity = ((OtaActivity) getActivity());
                        if (mPositive.mUpdateDevice != null) {
                            if (mPositive.mUpdateDevice.run(getActivity(), activity.mDrakePair, activity.mProduct)) {
                                activity.mDrakePair.save(activity);
                            }
                        } else if (mPositive.mTransition != null) {
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(android.R.id.content, mPositive.mTransition.get())
                                    .commit();
                        }else {
                            activity.finish();
                        }
                    }
                });
            } else {
                View positiveButton = v.findViewById(android.R.id.button1);
                positiveButton.setVisibility(View.GONE);
            }
            // Extra buttons use the same action-then-transition order, but an extra with neither
            // does nothing instead of finishing. Labels are wrapped in brackets; for example, an
            // action "log" shows as [log].
            if (mExtras != null && mExtras.size() > 0) {
                Log.d(TAG, "\n mExtras :- " + mExtras.size() + "\n ");
                View scrollView = v.findViewById(R.id.scroll_view);
                scrollView.setVisibility(View.VISIBLE);
                LinearLayout extrasList = (LinearLayout) v.findViewById(R.id.cya);
                for (Transition extra : mExtras) {
                    Log.d(TAG, "\n Showing File :- " + extra.mAction + " \n");
                    Button button = new Button(getActivity());
                    button.setText("[" + extra.mAction + "]");
                    button.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OtaActivity activity = ((OtaActivity) getActivity());
                            if (extra.mUpdateDevice != null) {
                                if (extra.mUpdateDevice.run(getActivity(), activity.mDrakePair, activity.mProduct)) {
                                    activity.mDrakePair.save(activity);
                                }
                            } else if (extra.mTransition != null) {
                                getFragmentManager().beginTransaction().replace(android.R.id.content, extra.mTransition.get()).commit();
                            }
                        }
                    });
                    extrasList.addView(button);
                }
            }

            return v;
        }

        /**
         * Created in onCreate. onDetach removes every pending callback, so delayed work such as
         * the update timeout does not run after the screen is gone.
         */
        transient Handler mHandler;

        @Override
        public void onDetach() {
            super.onDetach();
            // Dialogs shown by subclasses are dismissed when the fragment leaves the activity, so
            // a replaced screen does not leave its dialog behind.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            Log.d(TAG, "Detached: " + mTitle);
        }

        public StateFragment() {
        }
    }


    /**
     * Transfer-ready screen. It hides the progress area, sets the title to 20sp and renders the
     * instructions from an HTML string resource, replacing the plain description set by the base
     * view.
     */
    public static class TransferReadyFragment extends StateFragment {

        public static TransferReadyFragment newInstance(String title,
                                                        String description,
                                                        Transition positive,
                                                        Transition negative) {
            TransferReadyFragment fragment = new TransferReadyFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            FrameLayout frameLayout = v.findViewById(R.id.progress_frame_layout);
            frameLayout.setVisibility(View.GONE);

            ((TextView) v.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            CharSequence html = Html.fromHtml(getResources().getString(R.string.instruction_ota_message));
            ((TextView) v.findViewById(R.id.text1)).setText(html);

            return v;
        }
    }

    /**
     * Idle screen whose description includes the installed software version. The version is taken
     * from the primary device, else the secondary, else "N/A".
     */
    public static class IdleStateFragment extends StateFragment {

        public static IdleStateFragment newInstance(String title,
                                                    String description,
                                                    Transition positive,
                                                    Transition negative) {
            IdleStateFragment fragment = new IdleStateFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            String version;
            if (mDrakePair != null) {
                if (mDrakePair.getPrimaryDevice() != null) {
                    version = mDrakePair.getPrimaryDevice().slowBundle.softwareVersion;
                } else if (mDrakePair.getSecondaryDevice() != null) {
                    version = mDrakePair.getSecondaryDevice().slowBundle.softwareVersion;
                } else {
                    version = "N/A";
                }
            } else {
                version = "N/A";
            }

            // mDescription must be set before calling super, because the base onCreateView copies
            // it into the description view. Example: version "1.2" is put into the
            // idle_state_message format.
            mDescription = String.format(getResources().getString(R.string.idle_state_message), version);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }


    /**
     * Update-check screen: it shows the progress bar and text and queues the check each time it is
     * attached.
     */
    public static class UpdateCheckFragment extends StateFragment {
        public static UpdateCheckFragment newInstance(String title,
                                                      String description,
                                                      Transition positive,
                                                      Transition negative) {
            UpdateCheckFragment fragment = new UpdateCheckFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        /**
         * Queues CHECK_FOR_UPDATE for the pair and product. The outcome is not read here; the
         * screen changes only when the loader reports a different state.
         */
        private void checkForFilesCloud(DrakeProduct.DrakePair pair,Product product) {
            Log.d(TAG, "sending request to cloud server to check for update...");
            Intent startIntent = new Intent(getActivity(), OtaService.class);
            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE");
            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
            startIntent.putExtra("device_pair", pair);
            startIntent.putExtra("product",product);
            OtaService.enqueueWork(getActivity(), startIntent);
            Log.d(TAG, "Started service");
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The finally block runs after the base view is built, so the progress widgets are
            // already bound when they are made visible; no progress value is set.
            try {
                return super.onCreateView(inflater, container, savedInstanceState);
            } finally {
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }
                if (mProgressTv != null) {
                    mProgressTv.setVisibility(View.VISIBLE);
                }

            }

        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if(BuildConfig.DEBUG) {
                Log.d(TAG, "OnAttach method for update check");
            }
            mDescription = getResources().getString(R.string.please_wait_while_update);
            // getActivity is valid in onAttach, so the activity's pair and product are used. Each
            // attach, including a Try again that returns to this screen, enqueues a new check.
            checkForFilesCloud(((OtaActivity) getActivity()).mDrakePair, ((OtaActivity) getActivity()).mProduct);
        }
    }

    /**
     * Update-failed screen. Over the base view it shows a modal dialog offering retry and cancel,
     * like the screen's own buttons.
     */
    public static class UpdateFailedFragment extends StateFragment {
        public static UpdateFailedFragment newInstance(String title,
                                                       String description,
                                                       Transition positive,
                                                       Transition negative) {
            UpdateFailedFragment fragment = new UpdateFailedFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            try {
                return super.onCreateView(inflater, container, savedInstanceState);
            } finally {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.update_failed);
                builder.setCancelable(false);
                builder.setMessage(R.string.update_failed_message)
                        .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry resets both devices through this fragment's pair and saves
                                // them, then only closes the dialog, leaving the screen open for
                                // the next state. Both devices must be present.
                                Device s = mDrakePair.getPrimaryDevice();
                                Device x = mDrakePair.getSecondaryDevice();
                                ((DrakeBundle) s.productBundle).transferState = DrakeBundle.TransferState.Ready;
                                ((DrakeBundle) s.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                                ((DrakeBundle) s.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                                ((DrakeBundle) s.productBundle).resetPendingTransfer();

                                ((DrakeBundle) x.productBundle).transferState = DrakeBundle.TransferState.Ready;
                                ((DrakeBundle) x.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                                ((DrakeBundle) x.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                                ((DrakeBundle) x.productBundle).resetPendingTransfer();
                                s.save(getActivity(),"bundle_product");
                                x.save(getActivity(),"bundle_product");
                                dialog.cancel();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Unlike the screen's own Cancel, which sends clear_status false, this
                        // dialog's Cancel sends true. It uses the fragment's pair and the static
                        // product.
                        Intent startIntent = new Intent(mContext, OtaService.class);
                        startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                        startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                        startIntent.putExtra("device_pair", mDrakePair);
                        startIntent.putExtra("product",mProduct);
                        startIntent.putExtra("clear_status",true);
                        OtaService.enqueueWork(mContext, startIntent);
                        getActivity().finish();
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }
    }

    /**
     * Update-in-progress screen. It hides the positive button, shows an indeterminate bar and
     * starts a timeout each time its view is built.
     */
    public static class UpdateInProgressFragment extends StateFragment {
        public static UpdateInProgressFragment newInstance(String title,
                                                           String description,
                                                           Transition positive,
                                                           Transition negative) {
            UpdateInProgressFragment fragment = new UpdateInProgressFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = null;
            try {
                v = super.onCreateView(inflater, container, savedInstanceState);
                v.findViewById(android.R.id.button1).setVisibility(View.GONE);
            } finally {
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setIndeterminate(true);
                }

                // Pending callbacks are removed first, so rebuilding the view restarts the timeout
                // instead of queuing a second one.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(runnable, 150000); // 2 minutes 30 seconds

                if (mProgressTv != null) {
                    mProgressTv.setVisibility(View.GONE);
                }
            }
            return v;
        }

        /**
         * Timeout action: after the delay both devices are marked UpdateParticalDone and saved,
         * and OtaService is asked for an OTA notification. Both devices must be present. onDetach
         * cancels it if the screen is left first.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Device s = mDrakePair.getPrimaryDevice();
                Device x = mDrakePair.getSecondaryDevice();
                Log.d(TAG, "p update status :- " + ((DrakeBundle) s.productBundle).updateState);
                Log.d(TAG, "s update status :- " + ((DrakeBundle) x.productBundle).updateState);
                ((DrakeBundle) s.productBundle).updateState = DrakeBundle.UpdateState.UpdateParticalDone;

                ((DrakeBundle) x.productBundle).updateState = DrakeBundle.UpdateState.UpdateParticalDone;
                s.save(getActivity(),"bundle_product");
                x.save(getActivity(),"bundle_product");

                Intent startIntent = new Intent(mContext, OtaService.class);
                startIntent.setAction("com.jalbebex.loop.plugin.ota.action.ACTION_OTA_NOTIFICATION");
                startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                startIntent.putExtra("device_pair", mDrakePair);
                startIntent.putExtra("product",mProduct);
                OtaService.enqueueWork(mContext, startIntent);
            }
        };
    }

    /**
     * Partial-done screen. A modal dialog over the base view offers only Done, which resets both
     * devices like the screen's own button and then finishes.
     */
    public static class UpdatePartialDoneFragment extends StateFragment {
        public static UpdatePartialDoneFragment newInstance(String title,
                                                            String description,
                                                            Transition positive,
                                                            Transition negative) {
            UpdatePartialDoneFragment fragment = new UpdatePartialDoneFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            try {
                return super.onCreateView(inflater, container, savedInstanceState);
            } finally {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.firmware_upgrade_successful);
                builder.setCancelable(false);
                builder.setMessage(R.string.reconnect_device_after_fw_done)
                        .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Device s = mDrakePair.getPrimaryDevice();
                                Device x = mDrakePair.getSecondaryDevice();
                                ((DrakeBundle) s.productBundle).availableDownloadVersion = null;
                                ((DrakeBundle) x.productBundle).availableDownloadVersion = null;
                                ((DrakeBundle) s.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                                ((DrakeBundle) x.productBundle).transferState = DrakeBundle.TransferState.NotReady;
                                ((DrakeBundle) s.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                                ((DrakeBundle) x.productBundle).validationState = DrakeBundle.ValidationState.Unknown;
                                ((DrakeBundle) s.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                                ((DrakeBundle) x.productBundle).downloadInProgress = DrakeBundle.DownloadStatus.Unknown;
                                ((DrakeBundle) s.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                                ((DrakeBundle) x.productBundle).updateState = DrakeBundle.UpdateState.NotReady;
                                s.save(getActivity(),"bundle_product"); //save state
                                x.save(getActivity(),"bundle_product"); //save state
                                dialog.cancel();
                                Log.d(TAG, "Upgrade done");
                                getActivity().finish();
                            }
                        });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }
    }
    /**
     * Download screen. It hides the positive button and shows a determinate bar with the primary
     * device's download percentage.
     */
    public static class DownloadInProgressFragment extends StateFragment {
        public static DownloadInProgressFragment newInstance(String title,
                                                             String description,
                                                             Transition positive,
                                                             Transition negative) {
            DownloadInProgressFragment fragment = new DownloadInProgressFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        /**
         * Refreshes the bar each time the loader hands over a new pair. Before the view exists
         * mProgress is null, and setProgress does nothing.
         */
        @Override
        public void setDevicePair(DrakeProduct.DrakePair pair) {
            super.setDevicePair(pair);
            setProgress(pair.getPrimaryDevice().productBundle.downloadProgress);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = null;
            try {
                v = super.onCreateView(inflater, container, savedInstanceState);
                v.findViewById(android.R.id.button1).setVisibility(View.GONE);
            } finally {
                // Fills the bar from the stored pair right after the base view binds mProgress.
                // setDevicePair must have been called before this.
                setProgress(mDrakePair.getPrimaryDevice().productBundle.downloadProgress);
            }
            return v;
        }

        /**
         * Only the primary device's progress is shown. A value of 37 shows "37 %". A negative
         * value still goes to the bar but leaves the old percentage text in place.
         */
        void setProgress(int progress) {
            if (mProgress != null) {
                mProgress.setIndeterminate(false);
                mProgress.setVisibility(View.VISIBLE);
                mProgress.setProgress(progress);
                if (mProgressTv != null) {
                    mProgressTv.setVisibility(View.VISIBLE);
                    if(progress >= 0){
                        mProgressTv.setText(progress + " %");
                    }
                }
            }
        }
    }

    /**
     * Update-disconnected screen: the base view with the progress bar and text made visible while
     * a connection is awaited.
     */
    public static class FindDrakeUpdateFragment extends StateFragment {

        public static FindDrakeUpdateFragment newInstance(String title,
                                                          String description,
                                                          Transition positive,
                                                          Transition negative) {
            FindDrakeUpdateFragment fragment = new FindDrakeUpdateFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                return super.onCreateView(inflater, container, savedInstanceState);
            } finally {
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }
                if (mProgressTv != null) {
                    mProgressTv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Low-battery transfer screen with a modal dialog whose single button cancels through
     * OtaService and closes.
     */
    public static class TransferLowBatteryFragment extends StateFragment {

        public static TransferLowBatteryFragment newInstance(String title,
                                                             String description,
                                                             Transition positive,
                                                             Transition negative) {
            TransferLowBatteryFragment fragment = new TransferLowBatteryFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                return super.onCreateView(inflater, container, savedInstanceState);

            } finally {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.charge_buds);
                builder.setCancelable(false);
                builder.setMessage(R.string.charge_buds_message)
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent startIntent = new Intent(getActivity(), OtaService.class);
                                startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                                startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                                startIntent.putExtra("device_pair", mDrakePair);
                                // The product comes from the activity and the pair from this
                                // fragment, and clear_status is false.
                                startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                                startIntent.putExtra("clear_status",false);
                                OtaService.enqueueWork(getActivity(), startIntent);
                                getActivity().finish();
                            }
                        });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }
    }

    /**
     * Transfer-not-ready screen. Its dialog's only button cancels through OtaService with
     * clear_status false and closes.
     */
    public static class TransferNotReadyFragment extends StateFragment {

        public static TransferNotReadyFragment newInstance(String title,
                                                           String description,
                                                           Transition positive,
                                                           Transition negative) {
            TransferNotReadyFragment fragment = new TransferNotReadyFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                return super.onCreateView(inflater, container, savedInstanceState);

            } finally {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.updating_title);
                builder.setCancelable(false);
                builder.setMessage(R.string.updating_message)
                        .setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent startIntent = new Intent(getActivity(), OtaService.class);
                                startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                                startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                                startIntent.putExtra("device_pair", mDrakePair);
                                startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                                startIntent.putExtra("clear_status",false);
                                OtaService.enqueueWork(getActivity(), startIntent);
                                getActivity().finish();
                            }
                        });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }
    }

    /**
     * Transfer-failed screen. The dialog depends on a stored flag. If the transfer failed because
     * of MTU, it offers OK, which resets and reconnects, or Cancel. Otherwise it shows a plain
     * error dialog with Close.
     */
    public static class TransferFailedFragment extends StateFragment {

        public static TransferFailedFragment newInstance(String title,
                                                         String description,
                                                         Transition positive,
                                                         Transition negative) {
            TransferFailedFragment fragment = new TransferFailedFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                return super.onCreateView(inflater, container, savedInstanceState);

            } finally {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (LoopPreference.get().isTransferFailedDueToMTU(getActivity())) {
                    builder.setTitle(R.string.mtu_error_message_title);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.device_not_supported_large_mtu)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // OK resets each present device to transfer Ready,
                                            // cancels the current service work, asks for GATT
                                            // reconnects and clears the MTU flag. It leaves the
                                            // screen open.
                                            if(mDrakePair.getPrimaryDevice() != null) {
                                                mDrakePair.getPrimaryDevice().productBundle
                                                        .transferState = DrakeBundle.TransferState.Ready;
                                                mDrakePair.getPrimaryDevice().save(mContext);
                                            }
                                            if(mDrakePair.getSecondaryDevice() != null) {
                                                mDrakePair.getSecondaryDevice().productBundle
                                                        .transferState = DrakeBundle.TransferState.Ready;
                                                mDrakePair.getSecondaryDevice().save(mContext);
                                            }

                                            Intent startIntent = new Intent(getActivity(), OtaService.class);
                                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE", true);
                                            startIntent.putExtra("device_pair", mDrakePair);
                                            startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                                            startIntent.putExtra("clear_status", false);
                                            OtaService.enqueueWork(getActivity(), startIntent);
                                            // Reconnection is requested for both devices after the
                                            // cancel has been queued.
                                            BluetoothServiceHelper.connect(getActivity(),
                                                    mDrakePair.getPrimaryDevice(), GattEnabled.class, 100);
                                            BluetoothServiceHelper.connect(getActivity(),
                                                    mDrakePair.getSecondaryDevice(), GattEnabled.class, 100);
                                            // Cleared last, so a later failed-transfer screen
                                            // shows the MTU dialog only if the flag is set again.
                                            LoopPreference.get().setTransferFailedDueToMTU(mContext, false);
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel does the same reset and cancel but finishes instead of
                            // reconnecting, and it leaves the MTU flag set.
                            dialog.cancel();
                            if(mDrakePair.getPrimaryDevice() != null) {
                                mDrakePair.getPrimaryDevice().productBundle
                                        .transferState = DrakeBundle.TransferState.Ready;
                                mDrakePair.getPrimaryDevice().save(mContext);
                            }
                            if(mDrakePair.getSecondaryDevice() != null) {
                                mDrakePair.getSecondaryDevice().productBundle
                                        .transferState = DrakeBundle.TransferState.Ready;
                                mDrakePair.getSecondaryDevice().save(mContext);
                            }

                            Intent startIntent = new Intent(getActivity(), OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", mDrakePair);
                            startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                            startIntent.putExtra("clear_status",false);
                            OtaService.enqueueWork(getActivity(), startIntent);
                            getActivity().finish();
                        }
                    });
                } else {
                    builder.setTitle(R.string.ota_error_message_title);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.ota_error_message_desc)
                            .setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent startIntent = new Intent(getActivity(), OtaService.class);
                                    startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                                    startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                                    startIntent.putExtra("device_pair", mDrakePair);
                                    startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                                    startIntent.putExtra("clear_status",false);
                                    OtaService.enqueueWork(getActivity(), startIntent);
                                    getActivity().finish();
                                }
                            });
                }
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }
    }

    /**
     * Transfer progress screen. The bar shows the pair's average transfer progress. At near-zero
     * progress a one-time dialog may warn about a slower transfer when large MTU support is
     * flagged.
     */
    public static class TransferInProgressFragment extends StateFragment {

        public static TransferInProgressFragment newInstance(String title,
                                                             String description,
                                                             Transition positive,
                                                             Transition negative) {
            TransferInProgressFragment fragment = new TransferInProgressFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        void setProgress(int progress) {
            if (mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
                mProgressTv.setVisibility(View.VISIBLE);
                // Zero is shown as an indeterminate bar, and the percentage text is not updated.
                if (progress == 0) {
                    mProgress.setIndeterminate(true);
                } else {
                    mProgress.setIndeterminate(false);
                    mProgress.setProgress(progress);
                    mProgressTv.setText(progress + " %");
                }
            }
            // Checked on every progress update. Example: progress 0 or 1 is below CHECK_PROGRESS
            // (2) and may show the dialog, while 2 or more never does. isDialogShowed is set only
            // when the dialog is actually shown, so while the preference is not 1 the check
            // repeats.
            if (progress < CHECK_PROGRESS && !isDialogShowed && getActivity() != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The dialog appears only when the stored large-MTU value equals 1.
                if (LoopPreference.get().getLargeMTUSupported(getActivity()) == 1) {
                    isDialogShowed = true;
                    builder.setTitle(R.string.upgrade_more_time_message);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.device_not_supported_large_mtu)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // OK only dismisses the dialog.
                                            dialog.cancel();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel marks each present device Ready again, saves it, cancels
                            // through OtaService and closes the screen.
                            dialog.cancel();
                            if(mDrakePair.getPrimaryDevice() != null) {
                                mDrakePair.getPrimaryDevice().productBundle.
                                        transferState = DrakeBundle.TransferState.Ready;
                                mDrakePair.getPrimaryDevice().save(mContext);
                            }
                            if(mDrakePair.getSecondaryDevice() != null) {
                                mDrakePair.getSecondaryDevice().productBundle
                                        .transferState = DrakeBundle.TransferState.Ready;
                                mDrakePair.getSecondaryDevice().save(mContext);
                            }
                            Intent startIntent = new Intent(getActivity(), OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", mDrakePair);
                            startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                            startIntent.putExtra("clear_status",false);
                            OtaService.enqueueWork(getActivity(), startIntent);
                            getActivity().finish();
                        }
                    });
                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = null;
            try {
                v = super.onCreateView(inflater, container, savedInstanceState);
                v.findViewById(android.R.id.button1).setVisibility(View.GONE);
            } finally {
                // Averages both devices' overall transfer progress with integer division, so 61
                // and 40 give 50. A pair without a secondary shows the primary's progress alone.
                if(mDrakePair != null) {
                    if (mDrakePair.getSecondaryDevice() != null) {
                        setProgress((mDrakePair.getPrimaryDevice().productBundle.getOverallTransferProgress()
                                + mDrakePair.getSecondaryDevice().productBundle.getOverallTransferProgress()) / 2);
                    } else {
                        setProgress(mDrakePair.getPrimaryDevice().productBundle.getOverallTransferProgress());
                    }
                }
            }
            return v;
        }

        /**
         * Same averaging as onCreateView, run on every loader update. Before the view exists, only
         * the dialog check in setProgress can act, and it needs an attached activity.
         */
        @Override
        public void setDevicePair(DrakeProduct.DrakePair pair) {
            super.setDevicePair(pair);
            if(mDrakePair.getSecondaryDevice() != null) {
                setProgress((mDrakePair.getPrimaryDevice().productBundle.getOverallTransferProgress()
                        + mDrakePair.getSecondaryDevice().productBundle.getOverallTransferProgress()) / 2);
            } else {
                setProgress(mDrakePair.getPrimaryDevice().productBundle.getOverallTransferProgress());
            }
        }

        /**
         * Progress below this value counts as not yet started for the MTU warning.
         */
        private final int CHECK_PROGRESS = 2;
        /**
         * Set once the warning has been shown. It lives on the shared static fragment instance, so
         * it stays set for later visits within the same process.
         */
        private boolean isDialogShowed = false;
    }

    /**
     * Transfer-disconnected screen. Its dialog uses the same MTU-flag split as
     * TransferFailedFragment, but here the MTU Cancel does not reset transfer states before
     * cancelling.
     */
    public static class TransferDisconnectedFragment extends StateFragment {

        public static TransferDisconnectedFragment newInstance(String title,
                                                               String description,
                                                               Transition positive,
                                                               Transition negative) {
            TransferDisconnectedFragment fragment = new TransferDisconnectedFragment();
            fragment.setArguments(getBundle(title, description, positive, negative));
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                return super.onCreateView(inflater, container, savedInstanceState);
            } finally {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (LoopPreference.get().isTransferFailedDueToMTU(getActivity())) {
                    builder.setTitle(R.string.mtu_error_message_title);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.device_not_supported_large_mtu)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            if(mDrakePair.getPrimaryDevice() != null) {
                                                mDrakePair.getPrimaryDevice().productBundle
                                                        .transferState = DrakeBundle.TransferState.Ready;
                                                mDrakePair.getPrimaryDevice().save(mContext);
                                            }
                                            if(mDrakePair.getSecondaryDevice() != null) {
                                                mDrakePair.getSecondaryDevice().productBundle
                                                        .transferState = DrakeBundle.TransferState.Ready;
                                                mDrakePair.getSecondaryDevice().save(mContext);
                                            }
                                            Intent startIntent = new Intent(getActivity(), OtaService.class);
                                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                                            startIntent.putExtra("device_pair", mDrakePair);
                                            startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                                            startIntent.putExtra("clear_status",false);
                                            OtaService.enqueueWork(getActivity(), startIntent);

                                            BluetoothServiceHelper.connect(getActivity(),
                                                    mDrakePair.getPrimaryDevice(), GattEnabled.class, 100);
                                            BluetoothServiceHelper.connect(getActivity(),
                                                    mDrakePair.getSecondaryDevice(), GattEnabled.class, 100);
                                            LoopPreference.get().setTransferFailedDueToMTU(mContext, false);
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Intent startIntent = new Intent(getActivity(), OtaService.class);
                            startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                            startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                            startIntent.putExtra("device_pair", mDrakePair);
                            startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                            startIntent.putExtra("clear_status",false);
                            OtaService.enqueueWork(getActivity(), startIntent);
                            getActivity().finish();
                        }
                    });
                } else {
                    builder.setTitle(R.string.device_not_connected_title);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.device_not_connected_message)
                            .setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Close checks for an attached activity before building the
                                    // intent; without one it only logs.
                                    if(getActivity() != null) {
                                        Intent startIntent = new Intent(getActivity(), OtaService.class);
                                        startIntent.setAction("com.jalbebex.loop.plugin.ota.action.CANCEL_UPDATE");
                                        startIntent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE",true);
                                        startIntent.putExtra("device_pair", mDrakePair);
                                        startIntent.putExtra("product",((OtaActivity)getActivity()).mProduct);
                                        startIntent.putExtra("clear_status",false);
                                        OtaService.enqueueWork(getActivity(), startIntent);
                                        getActivity().finish();
                                    } else{
                                        Log.e(TAG, "getActivity is null");
                                    }
                                }
                            });
                }
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        }


    }
}
