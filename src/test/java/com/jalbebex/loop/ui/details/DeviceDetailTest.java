/*
 * Opens DeviceDetailActivity for devices written straight through their products and checks the
 * cards each product offers. It also covers the battery, location, voice-prompt, system-equaliser,
 * EQ and language cards, and the rename and remove menu actions. `setUp` installs a system MusicFX
 * package whose activity handles the audio-effect control panel action and puts the phone on a
 * connected Wi-Fi network before the plugin manager is built. `store` and `storeDrakePair` save
 * connected devices that `open` then shows, and `cards` returns the detail list's children in
 * screen order. Writes to headsets are checked through the service actions that BtTestSupport
 * records, or through the started service intents themselves.
 */
package com.jalbebex.loop.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbebex.loop.NativeEqualizerActivity;
import com.jalbebex.loop.NotificationPopupActivity;
import com.jalbebex.loop.ProductsTestSupport;
import com.jalbebex.loop.R;
import com.jalbebex.loop.bluetooth.BTClassHelper;
import com.jalbebex.loop.bluetooth.BluetoothDeviceDelegate;
import com.jalbebex.loop.bluetooth.BtTestSupport;
import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.BaseSwitchCard;
import com.jalbebex.loop.cards.BatteryCard;
import com.jalbebex.loop.cards.DeviceDetailBatteryNotifCard;
import com.jalbebex.loop.cards.DeviceDetailHelpCard;
import com.jalbebex.loop.cards.DeviceDetailLocationCard;
import com.jalbebex.loop.cards.NativeEqSettingCard;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.DeviceLocation;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.cards.EQSettingFragmentCard;
import com.jalbebex.loop.plugin.cards.LanguageSettingFragmentCard;
import com.jalbebex.loop.plugin.manager.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Job: the device detail screen with the cards its product offers (battery, last location, system
 * equaliser, EQ and language on a GAIA product), rename and remove; and the card lists per product.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs work left from application start-up before the singletons are reset.
        shadowOf(Looper.getMainLooper()).idle();
        ProductsTestSupport.resetSingletons();
        // the phone's sound settings offer an equaliser panel
        PackageInfo musicFx = new PackageInfo();
        musicFx.packageName = "com.android.musicfx";
        musicFx.applicationInfo = new ApplicationInfo();
        musicFx.applicationInfo.packageName = "com.android.musicfx";
        musicFx.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(mApp.getPackageManager()).installPackage(musicFx);
        ComponentName panel = new ComponentName("com.android.musicfx", "com.android.musicfx.ControlPanelPicker");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(panel);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(panel,
                new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL));
        // the phone is on Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the shadow's default networks and registers one connected Wi-Fi network as both
        // the only network and the `TYPE_WIFI` entry.
        shadowOf(cm).clearAllNetworks();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Any NetworkInfo still without a type name gets "WIFI" or "MOBILE" by its type, so no
        // code calling `getTypeName()` on these entries receives null.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (ni.getTypeName() == null) ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        PluginManager.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() {
        // Unlike AddDeviceTest's `idle`, this advances the looper clock by 100 ms, so posts
        // delayed by up to 100 ms also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Product product(String id) {
        return PluginManager.get().getProductForProductId(id);
    }

    private DeviceDetailActivity open(Device<?> device) {
        // The id is sent as a long extra under "device_id", the same key and type the add flow
        // uses when it opens this screen.
        Intent intent = new Intent(mApp, DeviceDetailActivity.class).putExtra("device_id", (long) device._id);
        DeviceDetailActivity activity = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static List<View> cards(Activity activity) {
        LinearLayout list = activity.findViewById(R.id.detailsdrawer_l1);
        List<View> views = new ArrayList<>();
        // Children are returned in layout order, which is the card order the tests index into.
        for (int i = 0; i < list.getChildCount(); i++) views.add(list.getChildAt(i));
        return views;
    }

    @SuppressWarnings("unchecked")
    private <T> Device<T> store(String productId, String address, String name) {
        // Gets or creates the device for this product by address through the content resolver; the
        // cast lets the device keep the product's bundle type.
        Device<T> d = ((BaseProduct<T>) product(productId)).getOrCreateDeviceForProductSpecificId(mApp.getContentResolver(), address);
        d.friendlyName = name;
        d.connectionState = ConnectionState.CONNECTED;
        // A level of 0.8 is what the battery card shows as "80%".
        d.fastBundle.batteryLevel = 0.8f;
        d.slowBundle.lastSeenLocation = new DeviceLocation();
        d.slowBundle.lastSeenLocation.latitude = 48.85;
        d.slowBundle.lastSeenLocation.longitude = 2.35;
        // A last-seen time of now makes the location card read "just now".
        d.lastSeenDate = new Date();
        // Everything set above is persisted, so the detail screen, which loads by id, sees it.
        d.save(mApp);
        return d;
    }

    @Test
    public void classicHeadsetDetailShowsItsCardsAndIsRenamedAndRemoved() {
        Device<?> device = store("o2", "00:11:22:33:44:55", "My Loop");
        DeviceDetailActivity activity = open(device);

        assertEquals("My Loop", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        // battery, last location, voice prompts, system equaliser and help, in that order
        List<View> cards = cards(activity);
        // For o2 the five cards are battery, location, voice prompts, system equaliser and help,
        // at indexes 0 to 4.
        assertEquals(5, cards.size());
        assertEquals("80%", ((TextView) cards.get(0).findViewById(R.id.device_battery_level)).getText().toString());
        assertNotNull(cards.get(1).findViewById(R.id.lastSeenTime));
        assertEquals(activity.getString(R.string.card_device_detail_location_just_now),
                ((TextView) cards.get(1).findViewById(R.id.lastSeenTime)).getText().toString());

        // the voice prompt switch is sent to the headset over GAIA
        BtTestSupport.serviceActions();
        ((android.widget.CompoundButton) cards.get(2).findViewById(android.R.id.toggle)).performClick();
        idle();
        assertTrue(BtTestSupport.serviceActions().contains("GAIA_SEND"));

        // rename from the options menu
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's content view is the EditText itself.
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("Kitchen speaker");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Kitchen speaker", PluginManager.get().getDeviceForInternalId(device._id).friendlyName);

        // remove: confirm, the device is dropped and the screen closes
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advances the clock three seconds so delayed work after confirming the removal runs
        // before the store and the activity are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(PluginManager.get().getDeviceForInternalId(device._id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemEqualiserOpensFromItsCard() {
        Device<?> device = store("o2", "00:11:22:33:44:56", "My Loop");
        DeviceDetailActivity activity = open(device);
        // Index 3 is the system equaliser card in the o2 order checked above.
        cards(activity).get(3).performClick();

        Intent eq = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NativeEqualizerActivity.class.getName(), eq.getComponent().getClassName());
        assertEquals("com.android.musicfx", eq.getStringExtra("package_name"));

        // Only `create()` is needed: the equaliser activity starts the control panel for a result
        // while it is being created.
        NativeEqualizerActivity eqActivity = Robolectric.buildActivity(NativeEqualizerActivity.class, eq).create().get();
        Intent panel = shadowOf(eqActivity).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals("com.android.musicfx", panel.getPackage());
        // Returning `RESULT_OK` from the panel is what finishes the activity.
        shadowOf(eqActivity).receiveResult(panel, Activity.RESULT_OK, null);
        assertTrue(eqActivity.isFinishing());
    }

    /** Two Drake earbuds under their logical parent, connected with settings read. */
    private Device<DrakeBundle> storeDrakePair() {
        DrakeProduct drake = (DrakeProduct) product("Drake");
        // The parent is created with an empty product-specific id and saved first so it gets an
        // `_id`; its product-specific id is then derived from that `_id` and saved again, which
        // cannot happen in the other order.
        Device<DrakeBundle> parent = drake.getOrCreateDeviceForProductSpecificId(mApp.getContentResolver(), "");
        parent.save(mApp);
        parent.productSpecificId = BTClassHelper.longToMacAddress(parent._id);
        parent.friendlyName = "My Ones";
        parent.connectionState = ConnectionState.CONNECTED;
        parent.save(mApp);
        for (int i = 1; i <= 2; i++) {
            // Builds two earbuds at addresses ending 01 and 02, each linked to the parent,
            // connected over GATT, with the first as primary and the second as secondary.
            Device<DrakeBundle> bud = drake.getOrCreateDeviceForProductSpecificId(mApp.getContentResolver(), "00:11:22:33:44:0" + i);
            bud.parent_id = parent._id;
            bud.connectionState = ConnectionState.CONNECTED;
            bud.enablerConnectionState.gattState = ConnectionState.CONNECTED;
            bud.productBundle.role = i == 1 ? DrakeBundle.Role.Primary : DrakeBundle.Role.Secondary;
            // the earbuds report three voice prompt languages, as DrakeProduct parses them
            bud.productBundle.supportedLanCode = new String[]{"enUS", "frFR", "hiIN"};
            bud.productBundle.activeLanCode = "frFR";
            bud.save(mApp);
        }
        return parent;
    }

    @Test
    public void gaiaEarbudsChangeEqualiserAndLanguage() throws Exception {
        Device<DrakeBundle> parent = storeDrakePair();
        DeviceDetailActivity activity = open(parent);
        // Clears recorded service actions before the EQ change.
        BtTestSupport.serviceActions();

        // the EQ card opens the preset picker; a new preset is written to both earbuds
        View eqCard = null;
        View languageCard = null;
        // Cards are found by their title text, not by position; cards without a title view are
        // skipped, and a missing card leaves a null that fails at its first use.
        for (View card : cards(activity)) {
            TextView title = card.findViewById(android.R.id.title);
            if (title == null) continue;
            if (title.getText().toString().equals(activity.getString(R.string.eq_settings_title))) eqCard = card;
            if (title.getText().toString().equals(activity.getString(R.string.voice_prompt_title))) languageCard = card;
        }
        eqCard.performClick();
        idle();
        NumberPicker picker = activity.findViewById(R.id.string_picker);
        // `setValue` does not fire the scroll callback, so the picker's private scroll listener is
        // fetched by reflection and told that scrolling went idle, which is when the chosen preset
        // is sent.
        picker.setValue(1);
        Field f = NumberPicker.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((NumberPicker.OnScrollListener) f.get(picker)).onScrollStateChange(picker, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        List<String> eqWrites = BtTestSupport.serviceActions();
        assertTrue(eqWrites.toString(), eqWrites.contains("GATT_DIRECT_WRITE"));
        DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(mApp, parent);
        // Picking value 1 leaves the primary earbud's stored EQ preset setting at 2.
        assertEquals(2, pair.getPrimaryDevice().productBundle.getIntSetting(activity.getString(R.string.drake_setting_eq_preset)));
        // Back closes the preset picker so the language card can be used.
        activity.onBackPressed();
        idle();

        // the language card lists the earbuds' languages, shows the active one and sends a pick to both
        Spinner languages = languageCard.findViewById(R.id.languageSpinner);
        // The three codes enUS, frFR and hiIN list as three entries; index 2 reads "Hindi", and
        // the active frFR is preselected as "French".
        assertEquals(3, languages.getCount());
        assertEquals("Hindi", languages.getItemAtPosition(2));
        assertEquals("French", languages.getSelectedItem());
        languages.setSelection(2);
        idle();
        java.util.Set<String> langWrites = new java.util.TreeSet<>();
        // Drains every started service intent and keys each by the delegate's address and the
        // written value as text; the TreeSet sorts and merges entries, so write order and repeats
        // do not matter. The EQ requests were already consumed by `serviceActions()` above, so
        // only language writes remain.
        for (Intent write; (write = shadowOf(mApp).getNextStartedService()) != null; ) {
            langWrites.add(((BluetoothDeviceDelegate) write.getParcelableExtra("com.jalbebex.device.delegate.extra.DEVICE")).getAddress()
                    + "=" + new String(write.getByteArrayExtra("com.jalbebex.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_VALUE")));
        }
        // The pick at index 2 sends "hiIN" to both earbuds.
        assertEquals("[00:11:22:33:44:01=hiIN, 00:11:22:33:44:02=hiIN]", langWrites.toString());
    }

    @Test
    public void earbudsWithOnlyOneLevelShowThatLevel() {
        Device<DrakeBundle> parent = storeDrakePair();
        // only one earbud has reported its battery level so far
        Device<?> bud = PluginManager.get().getDeviceForProductSpecificId("00:11:22:33:44:01");
        // Only the primary earbud gets a level (0.8), and the card must still show it as "80%".
        bud.fastBundle.batteryLevel = 0.8f;
        bud.save(mApp);
        DeviceDetailActivity activity = open(parent);

        View battery = cards(activity).get(0);
        assertTrue("battery level hidden", battery.findViewById(R.id.device_battery_level).isShown());
        assertEquals("80%", ((TextView) battery.findViewById(R.id.device_battery_level)).getText().toString());
    }

    @Test
    public void turningBatteryNotificationsOnAsksOnceForNotificationAccess() {
        Device<DrakeBundle> parent = storeDrakePair();
        // The card's switch starts off, so the first click turns notifications on.
        parent.fastBundle.isBatteryNotifEnabled = false;
        // no detail screen lists this card yet (the Drake products build their own card lists)
        DeviceDetailBatteryNotifCard card = DeviceDetailBatteryNotifCard.getInstance(mApp, parent._id.intValue());
        card.setDevice(parent);
        card.setProduct(product("Drake"));
        View toggle = card.getCardContentsView(open(parent).getLayoutInflater()).findViewById(R.id.battery_notification_switch);
        toggle.performClick();
        // Turning notifications on asks for notification access through NotificationPopupActivity,
        // whose proceed button opens the system notification-listener settings.
        Intent prompt = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NotificationPopupActivity.class.getName(), prompt.getComponent().getClassName());
        Robolectric.buildActivity(NotificationPopupActivity.class, prompt).setup().get().findViewById(R.id.proceed_menu).performClick();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());

        // Switching off and on again starts no activity, so access is asked for only once.
        toggle.performClick();
        toggle.performClick();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void eachProductOffersItsOwnCards() {
        // a classic headset without battery reporting drops the battery card
        Device<?> boom = store("boom2", "00:11:22:33:44:57", "Boom");
        assertEquals(classes(DeviceDetailLocationCard.class, NativeEqSettingCard.class, DeviceDetailHelpCard.class),
                classesOf(product("boom2").getDeviceDetailCards(boom, mApp)));
        Device<?> loop = store("o2", "00:11:22:33:44:58", "Loop");
        assertEquals(classes(BatteryCard.class, DeviceDetailLocationCard.class, BaseSwitchCard.class, NativeEqSettingCard.class, DeviceDetailHelpCard.class),
                classesOf(product("o2").getDeviceDetailCards(loop, mApp)));
        Device<DrakeBundle> ones = storeDrakePair();
        // Only membership is checked for Drake: it has its own EQ and language cards and no system
        // equaliser card.
        List<Class<?>> drake = classesOf(product("Drake").getDeviceDetailCards(ones, mApp));
        assertTrue(drake.toString(), drake.contains(EQSettingFragmentCard.class));
        assertTrue(drake.toString(), drake.contains(LanguageSettingFragmentCard.class));
        assertTrue(drake.toString(), !drake.contains(NativeEqSettingCard.class));
    }

    private static List<Class<?>> classes(Class<?>... c) {
        // Wraps the expected classes in a list so `assertEquals` compares them with `classesOf`'s
        // result element by element and in order.
        return java.util.Arrays.asList(c);
    }

    private static List<Class<?>> classesOf(List<BaseDeviceDetailCard> cards) {
        List<Class<?>> out = new ArrayList<>();
        // An anonymous subclass is reported as its superclass; for example o2's voice prompt card
        // counts as BaseSwitchCard.
        for (BaseDeviceDetailCard c : cards) out.add(c.getClass().isAnonymousClass() ? c.getClass().getSuperclass() : c.getClass());
        return out;
    }
}
