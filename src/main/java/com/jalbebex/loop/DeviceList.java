/*
 * Keeps two device lists in the "product_pref" SharedPreferences: "verve_data", a Gson JSON array
 * of VerveDevice, and "moto_data", a JSON array of address strings. Each operation reads the JSON
 * again, changes the parsed list, writes it back, and then queues UpdateWidgetService work if the
 * "is_widget_added" flag is set. The stored strings are the source of truth. The deviceList field
 * only holds whatever was parsed last and is replaced on each read. Two name-matching predicates
 * decide, by exact device name, which devices report battery levels.
 */
package com.jalbebex.loop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.loop.util.CommonContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceList {
    private static final String TAG = "LoopUI." + DeviceList.class.getSimpleName();
    /**
     * One Gson instance is reused for every parse and write. Parsing uses TypeToken types so that
     * the element classes survive type erasure.
     */
    private Gson mGson = new Gson();
    private static DeviceList mInstance = null;
    /**
     * Replaced by each method that parses "verve_data". It can become null, because Gson returns
     * null when it is given an empty string.
     */
    private CopyOnWriteArrayList<VerveDevice> deviceList = new CopyOnWriteArrayList<>();
    /**
     * Read when the single instance is created, so CommonContext must already hold a context
     * before the first getInstance call.
     */
    private SharedPreferences settings = CommonContext.getCommonContext()
            .getSharedPreferences("product_pref", Context.MODE_PRIVATE);
    /**
     * A single editor is shared by every write. Each method puts its key and then commits, or
     * applies, before returning.
     */
    private SharedPreferences.Editor editor = settings.edit();

    private DeviceList() {
    }

    /**
     * Created lazily on the first call; later calls return that same instance.
     */
    public static DeviceList getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceList();
        }
        return mInstance;
    }

    /**
     * Adds or updates an entry. A stored entry matches if its productSpecificId equals the
     * incoming device's productSpecificId or its peerSpecificId. Stored productSpecificIds must be
     * non-null, because they are the receivers of equals.
     */
    public void insertVerveDevice(VerveDevice verveDevice) {

        if (verveDevice == null)
            return;

        String verveData = settings.getString("verve_data", "");
        if (!verveData.isEmpty()) {
            Type type = new TypeToken<CopyOnWriteArrayList<VerveDevice>>() {
            }.getType();
            deviceList = mGson.fromJson(verveData, type);

            // check the peer id as well.
            boolean isAdded = false;
            for (int i = 0; i < deviceList.size(); i++) {
                if ((deviceList.get(i).getProductSpecificId().equals(verveDevice.getProductSpecificId()))
                        || ((verveDevice.getPeerSpecificId() != null) && deviceList.get(i).getProductSpecificId().equals(verveDevice.getPeerSpecificId()))) {

                    VerveDevice stored = deviceList.get(i);
                    // -1 means "no reading", so the stored value is kept in that case. Example:
                    // stored left 80 and right 70, incoming left -1 and right 65, gives left 80
                    // and right 65. The connection state is always overwritten.
                    if (verveDevice.getBatteryLevelLeft() != -1) {
                        stored.setBatteryLevelLeft(verveDevice.getBatteryLevelLeft());
                    }

                    if (verveDevice.getBatteryLevelRight() != -1) {
                        stored.setBatteryLevelRight(verveDevice.getBatteryLevelRight());
                    }
                    if (verveDevice.getBatteryLevel() != -1) {
                        stored.setBatteryLevel(verveDevice.getBatteryLevel());
                    }
                    stored.setConnectionState(verveDevice.deviceConnectionStatus());

                    deviceList.set( i, stored);
                    isAdded = true;
                    break;
                }
            }

            // With no match the incoming device is appended, and the whole list is saved with
            // commit, which writes synchronously.
            if (!isAdded) {
                deviceList.add(verveDevice);
            }

            String result = mGson.toJson(deviceList);
            editor.putString("verve_data", result);
            editor.commit();
        } else {
            // With nothing stored, the device is appended to the in-memory list as it stands,
            // which may still hold entries from an earlier parse. That list is then written as the
            // new stored value.
            if (deviceList == null)
                deviceList = new CopyOnWriteArrayList<>();

            deviceList.add(verveDevice);
            String result = mGson.toJson(deviceList);
            editor.putString("verve_data", result);
            editor.commit();
        }

        // The widget refresh carries the device's productSpecificId as MAC_ADDRESS; the other
        // refreshes in this class send no extra.
        if (isWidgetAdded()) {
            Intent widgetIntent = new Intent(CommonContext.getCommonContext(), UpdateWidgetService.class);
            widgetIntent.putExtra("MAC_ADDRESS", verveDevice.getProductSpecificId());
            UpdateWidgetService.enqueueWork(CommonContext.getCommonContext(),
                    widgetIntent);
        }


    }

    /**
     * Deletes the first stored entry whose productSpecificId equals the device's productSpecificId
     * or its peerSpecificId. A null id on either side is skipped, not compared.
     */
    public void removeVerveDevice(VerveDevice verveDevice) {
        if (verveDevice == null)
            return;

        String verveData = settings.getString("verve_data", "");
        Type type1 = new TypeToken<CopyOnWriteArrayList<VerveDevice>>() {
        }.getType();
        // No emptiness check is made first. An empty stored string parses to null, and the null
        // check on the next line catches it.
        deviceList = mGson.fromJson(verveData, type1);
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (((verveDevice.getProductSpecificId() != null) && deviceList.get(i).getProductSpecificId().equals(verveDevice.getProductSpecificId()))
                        || ((verveDevice.getPeerSpecificId() != null) && deviceList.get(i).getProductSpecificId().equals(verveDevice.getPeerSpecificId()))) {
                    deviceList.remove(i);
                    String result = mGson.toJson(deviceList);
                    editor.putString("verve_data", result);
                    // apply writes asynchronously. If the list is now empty, the following block
                    // replaces the value again with a synchronous commit.
                    editor.apply();
                    break;
                }
            }

            if (deviceList.size() <= 0) {
                // Putting null removes the key, so later reads get the "" default rather than
                // "[]". Example: one matching entry is removed, "[]" is applied, the size is 0,
                // and the key is deleted.
                editor.putString("verve_data", null);
                editor.commit();
            }
        }
        // The widget is refreshed even when nothing matched and nothing was removed.
        if (isWidgetAdded()) {
            Intent refreshIntent = new Intent(CommonContext.getCommonContext(), UpdateWidgetService.class);
            UpdateWidgetService.enqueueWork(CommonContext.getCommonContext(),
                    refreshIntent);
        }

    }


    /**
     * Returns true if any stored entry's productSpecificId or peerSpecificId equals the argument;
     * a null argument gives false. Unlike insertVerveDevice, this checks the stored entry's peer
     * id, not the caller's. It also replaces the deviceList field.
     */
    public boolean isDeviceAlreadyAddedInPref(String productSpecificID) {

        boolean isPairedInPref = false;

        String verveData = settings.getString("verve_data", "");

        Type type = new TypeToken<CopyOnWriteArrayList<VerveDevice>>() {
        }.getType();

        deviceList = mGson.fromJson(verveData, type);
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getProductSpecificId().equals(productSpecificID)) {
                    isPairedInPref = true;
                    break;
                } else if ((deviceList.get(i).getPeerSpecificId() != null) && deviceList.get(i).getPeerSpecificId().equals(productSpecificID)) {
                    isPairedInPref = true;
                    break;
                } else {
                    // Resetting to false has no effect on the result, because the loop breaks on
                    // the first true.
                    isPairedInPref = false;
                }
            }
        }

        return isPairedInPref;
    }


    /**
     * Matching is exact and case-sensitive against eight names. Any other name, or null, gives
     * false.
     */
    public boolean isDeviceBatterySupport(String deviceName) {
        if (deviceName != null) {
            return deviceName.equals("VerveOnes+ ME")
                    || deviceName.equals("VerveOnes ME")
                    || deviceName.equals("VerveLoop")
                    || deviceName.equals("VerveLoop+")
                    || deviceName.equals("VerveRider")
                    || deviceName.equals("VerveRider+")
                    || deviceName.equals("AppVerveOnes")
                    || deviceName.equals("AppVerveOnes+");
        }
        return false;
    }

    /**
     * equals does no trimming or case folding. That is why variants differing only in case,
     * doubled spaces or a trailing space are each listed. A name found in neither predicate gets
     * false from both.
     */
    public boolean isBatteryStatusNotSupported(String deviceName) {

        if (deviceName != null) {
            return deviceName.equals("VerveLoop2+")
                    || deviceName.equals("Stream")
                    || deviceName.equals("Stream Mono")
                    || deviceName.equals("Stream Sport")
                    || deviceName.equals("Stream Sport Mono")
                    || deviceName.equals("Boom2")
                    || deviceName.equals("Boom2+")
                    || deviceName.equals("Boom3")
                    || deviceName.equals("HK105")
                    || deviceName.equals("HK255")
                    || deviceName.equals("HK275")
                    || deviceName.equals("HK375")
                    || deviceName.equals("HK125")
                    || deviceName.equals("Pulse Escape")
                    || deviceName.equals("Pulse Escape+")
                    || deviceName.equals("Sphere")
                    || deviceName.equals("Sphere+")
                    || deviceName.equals("Sphere  Headphones")
                    || deviceName.equals("Sphere+ Headphones")
                    || deviceName.equals("Verve Rap 250")
                    || deviceName.equals("VerveRap 100")
                    || deviceName.equals("VerveRap 105")
                    || deviceName.equals("VerveRap 200")
                    || deviceName.equals("Escape 500 ANC")
                    || deviceName.equals("Escape 800 ANC")
                    || deviceName.equals("Verveloop 200")
                    || deviceName.equals("Verve Loop 105")
                    || deviceName.equals("Maskfone")
                    || deviceName.equals("Vervebuds 800")
                    || deviceName.equals("VerveBuds 800")
                    || deviceName.equals("VerveBuds 500")
                    || deviceName.equals("Vervebuds 500")
                    || deviceName.equals("Vervebuds 400")
                    || deviceName.equals("VerveBuds 400")

                    || deviceName.equals("Vervebuds 300")
                    || deviceName.equals("VerveBuds 300")
                    || deviceName.equals("Vervebuds  300")
                    || deviceName.equals("VerveBuds  300")
                    || deviceName.equals("VerveBuds  300 ")

                    || deviceName.equals("Vervebuds 200")
                    || deviceName.equals("VerveBuds 200")

                    || deviceName.equals("Vervebuds 100")
                    || deviceName.equals("VerveBuds 100")

                    || deviceName.equals("Vervebuds 110")
                    || deviceName.equals("VerveBuds 110")

                    || deviceName.equals("Vervebuds 120")
                    || deviceName.equals("VerveBuds 120")

                    || deviceName.equals("Vervebuds 150")
                    || deviceName.equals("VerveBuds 150")

                    || deviceName.equals("Vervebuds 250")
                    || deviceName.equals("VerveBuds 250")

                    || deviceName.equals("Motobuds Charge")
                    || deviceName.equals("Motobuds ANC")
                    || deviceName.equals("Sonic Boost 100")
                    || deviceName.equals("SonicBoost 210")
                    || deviceName.equals("Sonic Boost 220")
                    || deviceName.equals("Sonic Boost 230")
                    || deviceName.equals("Verveloop 500 ANC-EP")
                    || deviceName.equals("Verveloop 500 ANC")
                    || deviceName.equals("iBall Decibel")
                    || deviceName.equals("iB Decibel BE")
                    || deviceName.equals("iBall Breathe-M")
                    || deviceName.equals("iBall Musi Boom")
                    || deviceName.equals("Motorola H725")
                    || deviceName.equals("Musi Sporty")
                    || deviceName.equals("iBall EW Sporty")
                    || deviceName.equals("iB EW Base Pro  ")
                    || deviceName.equals("iB EW Base Pro")
                    || deviceName.equals("iB Earwear Base")
                    || deviceName.equals("H725")
                    || deviceName.equals("Motorola H730")
                    || deviceName.equals("H730")
                    || deviceName.equals("Escape 200")
                    || deviceName.equals("Escape 210")
                    || deviceName.equals("Escape 220")
                    || deviceName.equals("Squads 300")
                    || deviceName.equals("OBTH3003")
                    || deviceName.equals("OBTE2003")
                    || deviceName.equals("SP422B")
                    || deviceName.equals("Tech3")
                    || deviceName.equals("TECH3")
                    || deviceName.equals("Sonic Sub 240")
                    || deviceName.equals("Sonic Sub 340")
                    || deviceName.equals("Sonic Sub 530")
                    || deviceName.equals("Sonic Sub 630")
                    || deviceName.equals("Sonic Sub 500")
                    || deviceName.equals("Sonic Sub 520");
        }
        return false;
    }

    /**
     * Parses a new list on every call and never touches the deviceList field. Changes to the
     * returned list are not saved unless passed back through the write methods. An empty stored
     * value gives an empty list, not null.
     */
    public CopyOnWriteArrayList<VerveDevice> getVerveDeviceList() {
        String verveData = settings.getString("verve_data", "");
        CopyOnWriteArrayList<VerveDevice> list = new CopyOnWriteArrayList<>();
        if (!verveData.isEmpty()) {
            Type type = new TypeToken<CopyOnWriteArrayList<VerveDevice>>() {
            }.getType();
            list = mGson.fromJson(verveData, type);
        }

        return list;
    }

    /**
     * Parses "moto_data" into a new list. An empty stored value gives an empty list; a stored "[]"
     * also parses to an empty list.
     */
    public ArrayList<String> getMotoDeviceList() {
        String motoData = settings.getString("moto_data", "");
        ArrayList<String> list = new ArrayList<>();
        if (!motoData.isEmpty()) {
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            list = mGson.fromJson(motoData, type);
        }

        return list;
    }

    /**
     * An existing address is moved to the end and a new one is appended, so the list is ordered by
     * the most recent store. Example: [A, B, C] after storing A becomes [B, C, A]. The existing
     * entry is found with exact equals.
     */
    public void storeMotoPref(String macAddress) {

        if (macAddress == null) return;

        String res = settings.getString("moto_data", "");
        if (!res.isEmpty()) {
            ArrayList<String> prefList = getMotoDeviceList();
            boolean isExists = false;
            for (int i = 0; i < prefList.size(); i++) {
                if (prefList.get(i).equals(macAddress)) {
                    prefList.remove(i);
                    prefList.add(macAddress);
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                prefList.add(macAddress);
            }
            String result = mGson.toJson(prefList);
            editor.putString("moto_data", result);
            editor.commit();
        } else {
            List<String> copyOfDeviceList = new ArrayList<>();
            copyOfDeviceList.add(macAddress);
            String result = mGson.toJson(copyOfDeviceList);
            editor.putString("moto_data", result);
            editor.commit();
        }
        if (isWidgetAdded()) {
            Intent activityIntent1 = new Intent(CommonContext.getCommonContext(), UpdateWidgetService.class);
            UpdateWidgetService.enqueueWork(CommonContext.getCommonContext(),
                    activityIntent1);
        }

    }

    /**
     * Removes the first entry that contains macAddress as a substring, which is looser than the
     * exact match storeMotoPref uses. The list is written back even when nothing matched. An
     * emptied list is stored as "[]" rather than having the key removed.
     */
    public void removeMotoDevice(String macAddress) {
        if (macAddress == null) return;

        ArrayList<String> prefList = getMotoDeviceList();
        if (prefList.size() > 0) {
            for (int i = 0; i < prefList.size(); i++) {
                if (prefList.get(i).contains(macAddress)) {
                    prefList.remove(i);
                    break;
                }
            }
        }

        String result = mGson.toJson(prefList);
        editor.putString("moto_data", result);
        editor.commit();

        if (isWidgetAdded()) {
            Intent activityIntent1 = new Intent(CommonContext.getCommonContext(), UpdateWidgetService.class);
            UpdateWidgetService.enqueueWork(CommonContext.getCommonContext(),
                    activityIntent1);
        }
    }

    /**
     * Only reads the flag, defaulting to false. Nothing in this class sets it; it gates every
     * widget refresh here.
     */
    public boolean isWidgetAdded() {

        boolean isAdded = settings.getBoolean("is_widget_added", false);
        if (isAdded) return true;
        else
            return false;
    }

    /**
     * Sets every stored VerveDevice to DISCONNECTED and saves the list synchronously. The widget
     * refresh runs even if nothing was stored.
     */
    public void disconnectBluetooth() {
        String verveData = settings.getString("verve_data", "");
        if (!verveData.isEmpty()) {
            Type type = new TypeToken<CopyOnWriteArrayList<VerveDevice>>() {
            }.getType();
            deviceList = mGson.fromJson(verveData, type);
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).setConnectionState(VerveDevice.DISCONNECTED);
            }
            String result = mGson.toJson(deviceList);
            editor.putString("verve_data", result);
            editor.commit();

        }
        if (isWidgetAdded()) {
            Intent activityIntent = new Intent(CommonContext.getCommonContext(), UpdateWidgetService.class);
            UpdateWidgetService.enqueueWork(CommonContext.getCommonContext(),
                    activityIntent);
        }
    }

    /**
     * Uses substring matching, like removeMotoDevice, so an entry that merely contains macAddress
     * counts as present. A stored "[]" skips the loop and returns false.
     */
    public boolean isAddedInMotoPref(String macAddress) {
        if (macAddress == null) return false;

        boolean isPairedInPref = false;
        String res = settings.getString("moto_data", "");
        if (!res.isEmpty()) {
            ArrayList<String> prefList = getMotoDeviceList();
            for (int i = 0; i < prefList.size(); i++) {
                if (prefList.get(i).contains(macAddress)) {
                    isPairedInPref = true;
                    break;
                } else {
                    isPairedInPref = false;
                }
            }
        }

        return isPairedInPref;
    }

}
