/*
 * Exercises DeviceContentProvider through the ContentResolver: a Device of the first supported
 * product is inserted with a change notification, updated, queried and deleted; saving a
 * DrakeProduct parent with an empty id must leave device tokens stored in preferences intact; and
 * raw inserts show how selections behave on an id uri. setUp resets the product singletons and
 * lets PluginManager's start-up clean-up finish, so no test's rows are removed by it.
 */
package com.jalbebex.loop.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.loop.ProductsTestSupport;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.manager.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The devices provider stores what the products' Device rows save, load and delete. */
@RunWith(RobolectricTestRunner.class)
public class DeviceProviderTest {

    private Context app;
    private ContentResolver cr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ProductsTestSupport.resetSingletons();
        cr = app.getContentResolver();
        // Building the product list here queues its start-up work, which the idle below then runs.
        PluginManager.get();
        // the start-up clean-up of unknown devices runs before the test stores any
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceRowIsInsertedQueriedUpdatedAndDeleted() {
        final boolean[] notified = {false};
        // The observer covers DEVICES_URI and its descendants; it has no handler of its own, and
        // the main looper is idled before its flag is checked.
        cr.registerContentObserver(DeviceContentProvider.DEVICES_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified[0] = true;
            }
        });
        BaseProduct<?> product = (BaseProduct<?>) PluginManager.get().getSupportedProducts().get(0);
        Device<?> device = product.getOrCreateDeviceForProductSpecificId(cr, "00:11:22:33:44:55");
        // The first save inserts the row and sets _id; the later save on the same object updates
        // that row.
        device.save(app);
        assertNotNull(device._id);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified[0]);

        device.friendlyName = "Kitchen buds";
        device.connectionState = ConnectionState.CONNECTED;
        device.save(app);

        // Loading through PluginManager by address shows the update reached the stored row and is
        // not merely held by the object.
        Device<?> loaded = PluginManager.get().getDeviceForProductSpecificId("00:11:22:33:44:55");
        assertEquals(device._id, loaded._id);
        assertEquals("Kitchen buds", loaded.friendlyName);
        assertEquals(ConnectionState.CONNECTED, loaded.connectionState);
        // The device never sets COLUMN_ADD_DATE, so a non-null value shows the column is filled
        // when the row is inserted.
        try (Cursor c = cr.query(DeviceContentProvider.DEVICES_ID_URI(device._id),
                new String[]{Device.COLUMN_ADD_DATE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertNotNull("SQLite dates the row", c.getString(0));
        }

        device.delete(app);
        // After delete the lookup by address finds no row and returns null.
        assertNull(PluginManager.get().getDeviceForProductSpecificId("00:11:22:33:44:55"));
    }

    @Test
    public void savingANewDrakeParentKeepsOtherDevicesTokens() {
        BaseProduct<?> product = (BaseProduct<?>) PluginManager.get().getSupportedProducts().get(0);
        // saving a new device records its token
        product.getOrCreateDeviceForProductSpecificId(cr, "00:11:22:33:44:55").save(app);
        // the logical parent Drake earbuds are merged under is inserted with an empty id
        BaseProduct<?> drake = (BaseProduct<?>) PluginManager.get().getProductForProductId("Drake");
        drake.getOrCreateDeviceForProductSpecificId(cr, "").save(app);

        // Tokens are stored as JSON under pref_device_tokens_map, a map from address to
        // DeviceToken; the first device's entry must still be there after the parent is saved.
        String stored = Util.getPreferences(app).getString("pref_device_tokens_map", "");
        HashMap<String, DeviceToken> tokens = new Gson().fromJson(stored, new TypeToken<HashMap<String, DeviceToken>>() {}.getType());
        assertNotNull("first device's token kept in " + stored, tokens.get("00:11:22:33:44:55"));
    }

    @Test
    public void idUriKeepsCallerSelectionInsideTheRow() {
        ContentValues v = new ContentValues();
        v.put(Device.COLUMN_PRODUCT_SPECIFIC_ID, "AA:AA:AA:AA:AA:01");
        // The new row's id is the last path segment of the uri that insert returns.
        long first = Long.parseLong(cr.insert(DeviceContentProvider.DEVICES_URI, v).getLastPathSegment());
        v.put(Device.COLUMN_PRODUCT_SPECIFIC_ID, "AA:AA:AA:AA:AA:02");
        cr.insert(DeviceContentProvider.DEVICES_URI, v);

        ContentValues rename = new ContentValues();
        rename.put(Device.COLUMN_FRIENDLY_NAME, "x");
        // an OR in the caller's selection must not reach the other row
        assertEquals(1, cr.update(DeviceContentProvider.DEVICES_ID_URI(first), rename, "1=1 OR 1=1", null));
        // The id uri limits the delete to row first, whose name is now x, so the caller's
        // condition on y matches nothing and 0 rows are deleted.
        assertEquals(0, cr.delete(DeviceContentProvider.DEVICES_ID_URI(first),
                Device.COLUMN_FRIENDLY_NAME + "=?", new String[]{"y"}));
        // With no selection, DEVICES_URI covers the whole table, and 2 means only the two rows
        // inserted here were stored.
        assertEquals(2, cr.delete(DeviceContentProvider.DEVICES_URI, null, null));
        try {
            // Insert on an id uri must throw UnsupportedOperationException; if it returns,
            // assertFalse with true fails the test.
            cr.insert(DeviceContentProvider.DEVICES_ID_URI(first), v);
            assertFalse("insert on an id uri is refused", true);
        } catch (UnsupportedOperationException expected) {
        }
    }
}
