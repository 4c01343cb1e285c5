/*
 * Rebuilds every placed battery widget from stored state and pushes the result to the launcher.
 * Work arrives through enqueueWork, and JobIntentService then runs onHandleWork off the main
 * thread. For each widget id, onHandleWork reads a Gson-serialized device list from the
 * "product_pref" preferences and a registration flag from "sharedPreference_verve", and uses an
 * optional MAC address from the intent to pick one device. It fills a fresh RemoteViews with one
 * of three states: the app-device battery panel, a second panel for a Bluetooth audio device
 * tracked by the DeviceList singleton, or a no-device / sign-in message. The fields macAddress and
 * batteryLevel keep their values between jobs handled by the same service instance, so an intent
 * missing those extras reuses earlier values.
 */
package com.jalbebex.loop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.manager.HubbleAlexaManager;
import com.jalbebex.loop.plugininterface.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Its one job type renders the widget layout; every branch below only toggles visibility, text and
 * images on views in that layout, then hands the result to AppWidgetManager.
 */
public class UpdateWidgetService extends JobIntentService {

    /**
     * Replaced with a new RemoteViews at the start of each widget id's pass, so nothing set for
     * one id carries over to the next.
     */
    private RemoteViews remoteViews;
    /**
     * Assigned at the start of every onHandleWork call and read again later in the same call, as
     * the saved battery level fallback for the audio-device panel.
     */
    private SharedPreferences settings;
    /**
     * The one device whose state is drawn in the app panel, chosen anew for each widget id from
     * the parsed list.
     */
    private VerveDevice updateProduct;
    /**
     * Overwritten only when an intent carries "MAC_ADDRESS"; otherwise the value from an earlier
     * job on this instance is used, and null or empty means no device is preferred.
     */
    private String macAddress = null;
    /**
     * Starts at 0 and changes only when the intent has "battery_level" or a non-zero
     * "battery_value" is saved; otherwise the previous job's level is shown again.
     */
    private int batteryLevel = 0;

    private static final String TAG = "LoopUI." + UpdateWidgetService.class.getSimpleName();

    /**
     * Only delegates to JobIntentService; no state is set up here, because onHandleWork reads
     * everything it needs on each call.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Only delegates; the fields are not cleared here, since the instance is discarded anyway.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Job id 1000 ties all work for this class to one job; JobIntentService expects the same id on
     * every enqueue for a given service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateWidgetService.class, 1000, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());

        // MODE_PRIVATE preferences file that holds both the serialized device list and the saved
        // battery value read later in this method.
        settings = getApplicationContext().getSharedPreferences("product_pref", Context.MODE_PRIVATE);
        // Null when no device list has ever been saved, which skips the whole app-panel section
        // below.
        String verve_prod = settings.getString("verve_data", null);
        Gson gson = new Gson();
        // Addresses the widget provider so that only instances of this widget are looked up.
        ComponentName widget = new ComponentName(getApplicationContext(), BatteryAppWidgetProvider.class);
        // If no instance is placed, the array is empty and the loop below does nothing, so no
        // widget is updated.
        int[] widgetIds = widgetManager.getAppWidgetIds(widget);

        //BLE_Implementation
        if (intent.hasExtra("MAC_ADDRESS")) {
            macAddress = intent.getStringExtra("MAC_ADDRESS");
        }

        // Each placed instance is rebuilt in full and updated on its own; all instances get the
        // same content because every input is shared.
        for (int widgetID : widgetIds) {
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_vervelife);

            // Re-read on every iteration, though the value is the same for all ids within one
            // call.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("sharedPreference_verve",
                    Context.MODE_PRIVATE);
            // A missing key yields "", which fails the equals("success") checks below and so leads
            // to the sign-in message.
            String verve_result = prefs.getString("register_success", "");

            // The app panel is drawn only when a list was saved and registration reads "success";
            // otherwise the views keep the layout's defaults until the later sections set them.
            if (verve_prod != null && verve_result != null) {
                if (verve_result.equals("success")) {

                    // Show the app section and status row and hide the audio-device panel and
                    // empty message; the branches below may still hide parts of these again.
                    remoteViews.setViewVisibility(R.id.appdata, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.motoDevices, View.GONE);
                    remoteViews.setViewVisibility(R.id.ll_btstatus, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.noDevicesAdded, View.GONE);

                    // Placeholder used when the parsed list is empty, because then the loop never
                    // assigns and the connection check below runs on this default instance.
                    updateProduct = new VerveDevice();
                    // The TypeToken subclass keeps the generic element type, so Gson builds
                    // VerveDevice objects instead of generic maps.
                    CopyOnWriteArrayList<VerveDevice> deviceList = gson.fromJson(verve_prod,
                            new TypeToken<CopyOnWriteArrayList<VerveDevice>>() {
                            }.getType());
                    Log.d(TAG, "deviceList size =" + deviceList.size());

                    // Picks the first device whose product or peer id equals the MAC; each
                    // non-matching step sets the last element, so no match yields the last device.
                    // Example: for list [A, B, C] with the MAC matching B, step 0 sets C and step
                    // 1 sets B and breaks, giving B; with no MAC the result is C.
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (!TextUtils.isEmpty(macAddress) && (macAddress.equals(deviceList.get(i).getProductSpecificId())
                                || macAddress.equals(deviceList.get(i).getPeerSpecificId()))) {
                            updateProduct = deviceList.get(i);
                            break;
                        } else {
                            updateProduct = deviceList.get(deviceList.size() - 1);
                        }
                    }

                    // A disconnected choice gives way to the connected device nearest the end of
                    // the list; if none is connected, the first choice is kept. Example: [A
                    // connected, B, C] with C chosen and disconnected gives A.
                    if (!updateProduct.isDeviceConnected()) {
                        for (int i = deviceList.size() - 1; i >= 0; i--) {
                            if (deviceList.get(i).isDeviceConnected()) {
                                updateProduct = deviceList.get(i);
                                break;
                            }
                        }
                    }

                    // Logged only for diagnosis; the render decision follows on the next
                    // condition.
                    if (updateProduct != null) {
                        Log.d(TAG, "UpdateProduct =" + updateProduct.getProductName());
                    }

                    // Renders when the device is connected, or when its name contains the
                    // dual-battery family string even if it is disconnected, which lets the
                    // section below show a connect prompt for that family.
                    if (updateProduct != null && updateProduct.getProductName() != null && (updateProduct.deviceConnectionStatus().equals(VerveDevice.CONNECTED) || updateProduct.getProductName().contains("AppVerveOnes"))) {
                        // These four exact names use the left/right dual-battery layout; any other
                        // name goes to the single-battery layout.
                        if (updateProduct.getProductName().equals("AppVerveOnes") || updateProduct.getProductName().equals("AppVerveOnes+") || updateProduct.getProductName().equals("VerveOnes ME") || updateProduct.getProductName().equals("VerveOnes+ ME")) {
                            remoteViews.setViewVisibility(R.id.ll_singleBattery, View.GONE);
                            remoteViews.setViewVisibility(R.id.ll_singleBattery_status, View.GONE);
                            remoteViews.setViewVisibility(R.id.ll_dualBattery, View.VISIBLE);

                            // -1 marks an unknown level; the numbers are written only when both
                            // sides are known, otherwise the old text stays.
                            if (updateProduct.getBatteryLevelLeft() != -1 && updateProduct.getBatteryLevelRight() != -1) {
                                remoteViews.setTextViewText(R.id.leftbattery, String.valueOf(updateProduct.getBatteryLevelLeft()));
                                remoteViews.setTextViewText(R.id.rightbattery, String.valueOf(updateProduct.getBatteryLevelRight()));
                            }

                            // The vertical icon follows the left side only, and only exact values
                            // match: 25 uses the 20 icon and 75 the 70 icon. Any other value, such
                            // as 45 or -1, only logs and keeps whatever icon the layout already
                            // has.
                            switch (updateProduct.getBatteryLevelLeft()) {
                                case 0:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_0_vert);
                                    break;
                                case 10:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_10_vert);
                                    break;
                                case 20:
                                case 25:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_20_vert);
                                    break;
                                case 30:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_30_vert);
                                    break;
                                case 40:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_40_vert);
                                    break;
                                case 50:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_50_vert);
                                    break;
                                case 60:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_60_vert);
                                    break;
                                case 70:
                                case 75:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_70_vert);
                                    break;
                                case 80:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_80_vert);
                                    break;
                                case 90:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_90_vert);
                                    break;
                                case 100:
                                    remoteViews.setImageViewResource(R.id.imgDualBattery, R.drawable.battery_100_vert);
                                    break;
                                default:
                                    Log.d(TAG, "BatteyLevel =" + updateProduct.getBatteryLevelLeft());
                                    break;
                            }
                        } else {
                            // Single-battery layout; the status row is hidden here, and only the
                            // dual-battery branch below makes it visible again.
                            remoteViews.setViewVisibility(R.id.ll_singleBattery, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.ll_singleBattery_status, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.ll_dualBattery, View.GONE);
                            remoteViews.setViewVisibility(R.id.ll_btstatus, View.GONE);

                            // -1 means unknown, so the number text is only set for a known level.
                            if (updateProduct.getBatteryLevel() != -1) {
                                remoteViews.setTextViewText(R.id.update, String.valueOf(updateProduct.getBatteryLevel()));
                            }
                            // The product name is shown as stored, with no mapping.
                            remoteViews.setTextViewText(R.id.singleBatteryDeviceName, updateProduct.getProductName());

                            // Same exact-tens mapping as above, with horizontal icons and no extra
                            // cases for 25 or 75; any other value leaves the icon unchanged.
                            switch (updateProduct.getBatteryLevel()) {
                                case 0:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_0_horiz);
                                    break;
                                case 10:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_10_horiz);
                                    break;
                                case 20:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_20_horiz);
                                    break;
                                case 30:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_30_horiz);
                                    break;
                                case 40:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_40_horiz);
                                    break;
                                case 50:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_50_horiz);
                                    break;
                                case 60:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_60_horiz);
                                    break;
                                case 70:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_70_horiz);
                                    break;
                                case 80:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_80_horiz);
                                    break;
                                case 90:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_90_horiz);
                                    break;
                                case 100:
                                    remoteViews.setImageViewResource(R.id.imgSingleBattery, R.drawable.battery_100_horiz);
                                    break;
                                default:
                                    Log.d(TAG, "BatteyLevel =" + updateProduct.getBatteryLevel());
                                    break;
                            }
                        }

                        // The image is picked by exact, case-sensitive name match; an unlisted
                        // name only logs and keeps the layout's default image.
                        if (updateProduct != null && updateProduct.getProductName() != null) {
                            switch (updateProduct.getProductName()) {
                                case "AppVerveOnes":
                                    remoteViews.setImageViewResource(R.id.prodImage, R.drawable.widget_verveones);
                                    break;
                                case "AppVerveOnes+":
                                    remoteViews.setImageViewResource(R.id.prodImage, R.drawable.widget_verveonesplus);
                                    break;
                                case "VerveLoop":
                                    remoteViews.setImageViewResource(R.id.prodImage, R.drawable.widget_loop);
                                    break;
                                case "VerveLoop+":
                                    remoteViews.setImageViewResource(R.id.prodImage, R.drawable.widget_loopplus);
                                    break;
                                case "VerveRider":
                                    remoteViews.setImageViewResource(R.id.prodImage, R.drawable.widget_rider);
                                    break;
                                case "VerveRider+":
                                    remoteViews.setImageViewResource(R.id.prodImage, R.drawable.widget_riderplus);
                                    break;
                                case "VerveOnes ME":
                                    remoteViews.setImageViewResource(R.id.prodImage, R.drawable.widget_me);
                                    break;
                                case "VerveOnes+ ME":
                                    remoteViews.setImageViewResource(R.id.prodImage, R.drawable.widget_flame);
                                    break;
                                default:
                                    Log.d(TAG, "product not match");
                                    break;
                            }
                        }

                        // Only the two dual-battery names get the connection status row; every
                        // other product takes the else branch, which hides both status texts.
                        if (updateProduct.getProductName() != null && (updateProduct.getProductName().equals("AppVerveOnes") || updateProduct.getProductName().equals("AppVerveOnes+"))) {
                            // A disconnected device replaces the battery view with a tappable
                            // prompt text inside the status row.
                            if (updateProduct.deviceConnectionStatus().equals(VerveDevice.DISCONNECTED)) {
                                remoteViews.setViewVisibility(R.id.ll_btstatus, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.btStatus, View.GONE);
                                remoteViews.setViewVisibility(R.id.ll_dualBattery, View.GONE);
                                remoteViews.setViewVisibility(R.id.bleStatus, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.btName, View.GONE);

                                remoteViews.setTextViewText(R.id.bleStatus, getResources().getString(R.string.connect_to_ble));

                                // NEW_TASK is needed because the start comes from outside an
                                // activity, and CLEAR_TASK replaces any task already open.
                                Intent bleAlert = new Intent(getApplicationContext(), BleAlertDialogActivity.class);
                                bleAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // With request code 0 and FLAG_UPDATE_CURRENT, every widget
                                // instance shares one PendingIntent, whose extras are refreshed
                                // each time.
                                PendingIntent bleAlertDialog = PendingIntent.getActivity(getApplicationContext(), 0, bleAlert, PendingIntent.FLAG_UPDATE_CURRENT);
                                remoteViews.setOnClickPendingIntent(R.id.bleStatus, bleAlertDialog);
                            } else {
                                // Reached for any status other than DISCONNECTED; only CONNECTED
                                // and CONNECTING set text, so any other status leaves the previous
                                // text in place.
                                remoteViews.setViewVisibility(R.id.ll_btstatus, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.btStatus, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.bleStatus, View.GONE);
                                remoteViews.setViewVisibility(R.id.btName, View.GONE);

                                //Get current Connection status of the device
                                if (updateProduct.deviceConnectionStatus().equals(VerveDevice.CONNECTED)) {
                                    remoteViews.setTextViewText(R.id.btStatus, getString(R.string.text_ble_connected));
                                } else if (updateProduct.deviceConnectionStatus().equals(VerveDevice.CONNECTING)) {
                                    remoteViews.setTextViewText(R.id.btStatus, getString(R.string.button_connecting));
                                }

                            }
                        } else {
                            // Non-dual products show no connection text; the two ME names instead
                            // show their product name in the status row.
                            remoteViews.setViewVisibility(R.id.btStatus, View.GONE);
                            remoteViews.setViewVisibility(R.id.bleStatus, View.GONE);

                            // The repeated null checks already hold at this point, because the
                            // condition at the start of this block required a non-null name.
                            if (updateProduct != null && updateProduct.getProductName() != null && (updateProduct.getProductName().equals("VerveOnes ME") || updateProduct.getProductName().equals("VerveOnes+ ME"))) {
                                remoteViews.setViewVisibility(R.id.btName, View.VISIBLE);
                                remoteViews.setTextViewText(R.id.btName, updateProduct.getProductName());
                            }
                        }
                    } else {
                        // Reached when the chosen device is not connected and its name is outside
                        // the dual-battery family; the app panel is hidden and the empty-state
                        // view is shown.
                        remoteViews.setViewVisibility(R.id.motoDevices, View.GONE);
                        remoteViews.setViewVisibility(R.id.appdata, View.GONE);
                        remoteViews.setViewVisibility(R.id.ll_btstatus, View.GONE);
                        // Registration already read "success" to get here, so the
                        // no-device-connected text and image are the ones set.
                        if (verve_result != null && verve_result.equals("success")) {
                            remoteViews.setTextViewText(R.id.noDevices, getResources().getString(R.string.no_device_connected));
                            remoteViews.setImageViewResource(R.id.noDeviceAdded, R.drawable.no_bt_device_added);
                        } else {
                            remoteViews.setTextViewText(R.id.noDevices, getResources().getString(R.string.sign_into_vervelife_app));
                            remoteViews.setImageViewResource(R.id.noDeviceAdded, R.drawable.singup_vervelife);
                        }
                        // Set last so the empty-state view is visible whichever message was
                        // chosen.
                        remoteViews.setViewVisibility(R.id.noDevicesAdded, View.VISIBLE);
                    }
                }
            }

            // Runs after the app panel and overrides it: with a tracked audio device, registration
            // "success" and A2DP audio routed to Bluetooth, the audio-device panel is shown and
            // the app section is hidden.
            if (DeviceList.getInstance().getMotoDeviceList().size() > 0 && verve_result != null && verve_result.equals("success") && HubbleAlexaManager.getInstance().getAudioManager().isBluetoothA2dpOn()) {

                // Only the last entry of the list is read, as the most recently added device.
                ArrayList<String> deviceList = DeviceList.getInstance().getMotoDeviceList();

                String deviceinfo_name = deviceList.get(deviceList.size() - 1);

                // Battery priority: the intent extra (with -1 if it is absent in typed form), else
                // a non-zero saved "battery_value", else the field's previous value. Example: no
                // extra and a saved value of 0 keep the earlier level, which is 0 on a fresh
                // instance.
                if (intent.hasExtra("battery_level")) {
                    batteryLevel = intent.getIntExtra("battery_level", -1);
                } else if (settings.getInt("battery_value", 0) != 0) {
                    batteryLevel = settings.getInt("battery_value", -1);
                }

                deviceinfo_name.split("@");

                // The name shown and used for the image comes from the voice manager's current
                // connection, not from the list entry read above.
                String productName = HubbleAlexaManager.getInstance().getCurrentBTConnectedDevice();

                remoteViews.setViewVisibility(R.id.motoDevices, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appdata, View.GONE);
                remoteViews.setViewVisibility(R.id.noDevicesAdded, View.GONE);

                // May be null, which leaves the text view empty and skips the image switch below.
                remoteViews.setTextViewText(R.id.btProductName, productName);
                // The raw level is written, so -1 appears as text while the visibility step below
                // swaps in the not-supported view.
                remoteViews.setTextViewText(R.id.motoBatteryValue, String.valueOf(batteryLevel));
                Log.d(TAG, " Bluetooth battery = " + batteryLevel);

                // A negative level shows the not-supported view instead of the battery row; 0 and
                // above show the row.
                if (batteryLevel < 0 && HubbleAlexaManager.getInstance().getAudioManager().isBluetoothA2dpOn()) {
                    remoteViews.setViewVisibility(R.id.noBatterySupported, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.ll_motobattery, View.GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.noBatterySupported, View.GONE);
                    remoteViews.setViewVisibility(R.id.ll_motobattery, View.VISIBLE);
                }


                // Exact multiples of ten only; any other value, including -1, only logs and keeps
                // the current icon.
                switch (batteryLevel) {
                    case 0:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_0_horiz);
                        break;
                    case 10:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_10_horiz);
                        break;
                    case 20:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_20_horiz);
                        break;
                    case 30:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_30_horiz);
                        break;
                    case 40:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_40_horiz);
                        break;
                    case 50:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_50_horiz);
                        break;
                    case 60:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_60_horiz);
                        break;
                    case 70:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_70_horiz);
                        break;
                    case 80:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_80_horiz);
                        break;
                    case 90:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_90_horiz);
                        break;
                    case 100:
                        remoteViews.setImageViewResource(R.id.motoBattery, R.drawable.battery_100_horiz);
                        break;
                    default:
                        Log.d(TAG, "BatteyLevel =");
                        break;
                }

                if (productName != null) {
                    // Exact string match; several groups list spelling, spacing and trailing-space
                    // variants of one name so that each variant maps to the same image, and
                    // unknown names keep the default image.
                    switch (productName) {
                        case "Stream":
                        case "Stream Mono":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_stream);
                            break;
                        case "Stream Sport":
                        case "Stream Sport Mono":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_streamsport);
                            break;
                        case "Boom2":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_boom2);
                            break;
                        case "Boom2+":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_boom2plus);
                            break;
                        case "VerveLoop2+":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_verveloop2plus);
                            break;
                        case "HK105":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_hk105);
                            break;
                        case "HK125":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_hk125);
                            break;
                        case "HK255":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_hk255);
                            break;
                        case "HK275":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_hk275);
                            break;
                        case "HK375":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_hk375);
                            break;
                        case "Pulse Escape":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_escape);
                            break;
                        case "Pulse Escape+":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_escapeplus);
                            break;
                        case "Sphere":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sphere);
                            break;
                        case "Sphere+":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_spherewhite);
                            break;
                        case "Sphere  Headphones":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_escape);
                            break;
                        case "Sphere+ Headphones":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_headphoneswhite);
                            break;
                        case "Escape 500 ANC":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_escape_500_anc);
                            break;
                        case "Escape 800 ANC":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_escape_800_anc);
                            break;
                        case "Verveloop 200":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_verveloop200);
                            break;
                        case "Verve Loop 105":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_verveloop_105);
                            break;
                        case "Boom3":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_boom3);
                            break;
                        case "Maskfone":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_maskfone);
                            break;
                        case "VerveRap 100":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_ververap100);
                            break;
                        case "VerveRap 105":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_ververap_105);
                            break;
                        case "VerveRap 200":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_ververap200);
                            break;
                        case "Verve Rap 250":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_ververap_250);
                            break;
                        case "VerveBuds 800":
                        case "Vervebuds 800":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds_800);
                            break;
                        case "VerveBuds 500":
                        case "Vervebuds 500":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds500);
                            break;
                        case "VerveBuds 400":
                        case "Vervebuds 400":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds400);
                            break;
                        case "VerveBuds 300":
                        case "Vervebuds 300":
                        case "VerveBuds  300":
                        case "Vervebuds  300":
                        case "VerveBuds  300 ":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds300);
                            break;
                        case "VerveBuds 200":
                        case "Vervebuds 200":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds200);
                            break;
                        case "Vervebuds 110":
                        case "VerveBuds 110":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds_110);
                            break;
                        case "Vervebuds 100":
                        case "VerveBuds 100":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds_100);
                            break;
                        case "Vervebuds 120":
                        case "VerveBuds 120":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds_120);
                            break;
                        case "Vervebuds 150":
                        case "VerveBuds 150":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds_150);
                            break;
                        case "Vervebuds 250":
                        case "VerveBuds 250":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_vervebuds_250);
                            break;
                        case "Motobuds Charge":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_motobuds_charge);
                            break;
                        case "Motobuds ANC":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_motobuds_anc);
                            break;
                        case "Sonic Boost 100":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonic_boost_100);
                            break;
                        case "SonicBoost 210":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonic_boost_210);
                            break;
                        case "Sonic Boost 220":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonic_boost_220);
                            break;
                        case "Sonic Boost 230":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonic_boost_230);
                            break;
                        case "Sonic Sub 240":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonic_sub_240);
                            break;
                        case "Sonic Sub 340":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonic_sub_340);
                            break;
                        case "Sonic Sub 530":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonic_sub_530);
                            break;
                        case "Sonic Sub 630":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonic_sub_630);
                            break;
                        case "Sonic Sub 500":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonicsub_500);
                            break;
                        case "Sonic Sub 520":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sonicsub_520);
                            break;
                        case "Tech3":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_tech3);
                            break;
                        case "Verveloop 500 ANC-EP":
                        case "Verveloop 500 ANC":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_verveloop500_anc);
                            break;
                        case "iBall Decibel":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_decibel);
                            break;
                        case "iB Decibel BE":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_iball_decibel_black);
                            break;
                        case "iBall Musi Boom":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_iball_musi_boom);
                            break;
                        case "Musi Sporty":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_iball_sporty);
                            break;
                        case "iBall EW Sporty":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_iball_earwear_sporty);
                            break;
                        case "iBall Breathe-M":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_iball_breathem);
                            break;
                        case "iB EW Base Pro  ":
                        case "iB EW Base Pro":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_iball_earwear_basepro);
                            break;
                        case "iB Earwear Base":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_iball_earwear_base);
                            break;
                        case "Motorola H725":
                        case "H725":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_h725);
                            break;
                        case "Motorola H730":
                        case "H730":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_h730);
                            break;
                        case "Squads 300":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_squads_300);
                            break;
                        case "Escape 200":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_escape_200);
                            break;
                        case "Escape 210":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_escape_210);
                            break;
                        case "Escape 220":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_escape220);
                            break;
                        case "OBTH3003":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sh731);
                            break;
                        case "OBTE2003":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sh823b);
                            break;
                        case "SP422B":
                            remoteViews.setImageViewResource(R.id.motoProdImage, R.drawable.widget_sp422b);
                            break;
                        default:
                            Log.d(TAG, "moto product not match");
                            break;

                    }
                }
            } else if (DeviceList.getInstance().getMotoDeviceList().size() == 0 && TextUtils.isEmpty(verve_prod) || verve_result != null && !verve_result.equals("success")) {
                remoteViews.setViewVisibility(R.id.motoDevices, View.GONE);
                remoteViews.setViewVisibility(R.id.appdata, View.GONE);
                // Both panels are hidden and the empty-state view is shown; the message then
                // depends only on the registration flag.
                remoteViews.setViewVisibility(R.id.noDevicesAdded, View.VISIBLE);

                // "success" here means no device is known at all, so the no-device text is shown;
                // any other flag asks the user to sign in.
                if (verve_result != null && verve_result.equals("success")) {
                    remoteViews.setTextViewText(R.id.noDevices, getResources().getString(R.string.no_device_connected));
                    remoteViews.setImageViewResource(R.id.noDeviceAdded, R.drawable.no_bt_device_added);
                } else {
                    remoteViews.setTextViewText(R.id.noDevices, getResources().getString(R.string.sign_into_vervelife_app));
                    remoteViews.setImageViewResource(R.id.noDeviceAdded, R.drawable.singup_vervelife);
                }
            }

            Intent batteryWidgetIntent = null;
            try {
                // The splash activity is looked up by name at run time; if the class is missing,
                // the exception is printed, no tap target is set, and the update below still runs.
                batteryWidgetIntent = new Intent(getApplicationContext(), Class.forName("com.jalbebex.loop.ui.signin.SplashActivity"));
                batteryWidgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 with flags 0 makes every widget instance share one PendingIntent
                // that opens the app's start screen.
                PendingIntent batteryWidgetPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, batteryWidgetIntent, 0);
                // The tap target covers the widget's root view, so a tap on an area without its
                // own handler opens the app.
                remoteViews.setOnClickPendingIntent(R.id.batteryWidget, batteryWidgetPendingIntent);
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
            // Each instance gets the views built in this iteration; this call replaces everything
            // previously shown for that id.
            widgetManager.updateAppWidget(widgetID, remoteViews);
        }
    }
}
