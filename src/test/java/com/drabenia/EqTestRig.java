package com.drabenia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.view.View;

import com.airoha.android.lib.peq.AirohaPeqMgr;
import com.airoha.android.lib.peq.PeqUiDataStru;
import com.braneno.kupoo.tool.util.AirohaLinkUtil;
import com.braneno.kupoo.tool.util.AudioUtil;
import com.braneno.kupoo.tool.util.DbControl;
import com.braneno.kupoo.tool.util.model.BaseModel;
import com.jalbebex.loop.LoopApplication;

import org.robolectric.shadow.api.Shadow;
import org.xutils.DbManager;
import org.xutils.x;

import java.lang.reflect.Field;
import java.util.Collections;

/** Test side of the EQ tests: a paired headset for the Airoha stand-in, and the app's statics reset. */
public final class EqTestRig {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "Test Earbuds";

    private EqTestRig() {
    }

    /** Bluetooth on, no headset. */
    public static BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Bluetooth on, the headset paired and connected over A2DP. */
    public static BluetoothDevice connectHeadset() {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        return device;
    }

    /** The gains the headset stand-in holds for ADDRESS, or null when it holds nothing. */
    public static float[] headsetGains() {
        final PeqUiDataStru[] loaded = new PeqUiDataStru[1];
        new AirohaPeqMgr(AirohaLinkUtil.getAirohaLink(), new AirohaPeqMgr.OnPeqStatusUiListener() {
            @Override
            public void OnActionCompleted(AirohaPeqMgr.Action action) {
            }

            @Override
            public void OnActionError(AirohaPeqMgr.Action action) {
            }

            @Override
            public void OnLoadPeqUiData(PeqUiDataStru peqUiDataStru) {
                loaded[0] = peqUiDataStru;
            }
        }).loadPeqUiData(1, AirohaPeqMgr.TargetDeviceEnum.DUAL);
        return loaded[0] == null ? null : new BaseModel().getHeadsetParams(loaded[0]);
    }

    /** xUtils drops a click that comes within 300 ms of the one before, as a double tap. */
    public static void click(View view) throws InterruptedException {
        Thread.sleep(350);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app keeps the link, the database and the headset memory in statics: clear them between tests. */
    public static void reset() throws Exception {
        if (LoopApplication.getDaoConfig() != null) {
            // xUtils keeps the first application it was given, so the database outlives a test
            DbManager db = x.getDb(LoopApplication.getDaoConfig());
            db.dropDb();
            db.close();
        }
        setStatic(DbControl.class, "dbControl", null);
        // AudioUtil keeps the first context's AudioManager, which belongs to an earlier test's application
        setStatic(AudioUtil.class, "mInstance", null);
        setStatic(AirohaLinkUtil.class, "mAirohaLink", null);
        setStatic(AirohaLinkUtil.class, "airohaPeqMgr", null);
        for (String map : new String[]{"sRealtime", "sSavedCoef", "sUiData"}) {
            Field f = AirohaPeqMgr.class.getDeclaredField(map);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
