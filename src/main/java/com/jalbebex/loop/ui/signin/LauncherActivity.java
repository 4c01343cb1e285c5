/*
 * Main screen that keeps one root fragment, the device gallery, in mainContainerLL and pushes
 * settings over it on the back stack. The drawer list holds four items whose type constants equal
 * their positions, so an item's type doubles as the index passed to setSelectedIndex for the
 * highlight. Launch intents from onCreate (first creation only) and from onNewIntent go to
 * handleLaunchIntent. It either starts the setup flow of one stored device or asks PluginManager
 * for a product activity. Fragments change the action bar through the two setTitle methods, which
 * also decide whether the home button opens the drawer or goes back.
 */
package com.jalbebex.loop.ui.signin;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbebex.loop.R;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.ui.adddevice.AddDeviceActivity;
import com.jalbebex.loop.ui.gallery.DeviceGalleryNewUIFragment;
import com.jalbebex.loop.ui.gallery.DrawerActionItem;
import com.jalbebex.loop.ui.gallery.DrawerAdapter;
import com.jalbebex.loop.ui.settings.SettingsFragment;
import com.jalbebex.loop.util.Log;

/**
 * Main screen of a signed-in user. It hosts the device gallery and the settings in
 * mainContainerLL and switches between them from the navigation drawer. It also takes the
 * "set up this device" intent of the battery notice and the launch intents the products handle.
 */
public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = "LoopUI." + LauncherActivity.class.getSimpleName();
    private static final String ACTION_SETUP_DEVICE = "com.jalbebex.loop.action.SETUP_DEVICE";
    private static final String EXTRA_DEVICE_ID = "com.jalbebex.loop.extra.DEVICE_ID";
    private static final String ROOT_FRAGMENT = "RootFragment";

    /**
     * Types 0 to 3 match the order in which onCreate adds the items. Adding or reordering an item
     * needs both changed together, or the highlight marks the wrong row.
     */
    private static final int DRAWER_HEADER = 0;
    private static final int DRAWER_GALLERY = 1;
    private static final int DRAWER_SETTINGS = 2;
    private static final int DRAWER_SIGN_OUT = 3;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private DrawerAdapter mDrawerAdapter;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * True when the app runs for the device's primary (owner) user and not a secondary or guest
     * user.
     */
    public static boolean isPrimaryUser() {
        // Uid 0 maps to user 0, so the result is true only when this process runs as user 0.
        // Running as user 10, for example, the handles differ and it returns false.
        return UserHandle.getUserHandleForUid(0).equals(Process.myUserHandle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerAdapter = new DrawerAdapter(this);
        // Position 0 is drawn as the header by the adapter, so its item is a placeholder.
        mDrawerAdapter.add(DrawerActionItem.create(DRAWER_HEADER, 0, 0, 0));
        mDrawerAdapter.add(DrawerActionItem.create(DRAWER_GALLERY, R.drawable.drawer_gallery,
                R.drawable.drawer_gallery, R.string.drawer_my_devices));
        mDrawerAdapter.add(DrawerActionItem.create(DRAWER_SETTINGS, R.drawable.drawer_settings,
                R.drawable.drawer_settings, R.string.drawer_settings));
        mDrawerAdapter.add(DrawerActionItem.create(DRAWER_SIGN_OUT, R.drawable.drawer_sign_out,
                R.drawable.drawer_sign_out, R.string.drawer_sign_out));
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem(position).getType() gives the constant for the tapped row. Tapping the
                // header yields DRAWER_HEADER, which onDrawerItem ignores after closing the
                // drawer.
                onDrawerItem(mDrawerAdapter.getItem(position).getType());
            }
        });

        // The toggle listens to the drawer so its icon follows opening and closing, and it handles
        // the home button in onOptionsItemSelected.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the shown fragments itself. Skipping this
        // block avoids a second gallery and handling the same launch intent twice.
        if (savedInstanceState == null) {
            showFragment(new DeviceGalleryNewUIFragment(), DRAWER_GALLERY, false);
            handleLaunchIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the restored drawer state is known, so the icon matches an open or closed
        // drawer.
        mDrawerToggle.syncState();
    }

    /**
     * The battery notice asks for a device's setup flow. Any other intent is offered to the
     * products, which may name an activity of their own for it.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_SETUP_DEVICE.equals(intent.getAction())) {
            // A missing extra gives -1, which is looked up like any other id; only a found device
            // starts the setup flow.
            long deviceId = intent.getLongExtra(EXTRA_DEVICE_ID, -1);
            Device<?> device = PluginManager.get().getDeviceForInternalId(deviceId);
            Log.d(TAG, "Setup requested for device " + deviceId + ": " + device);
            if (device != null) {
                AddDeviceActivity.doSetupDeviceFlow(this, device);
            }
            // A setup intent never goes to the products, whether or not the device was found.
            return;
        }
        // A null result means no product claims the intent, and nothing is started.
        Intent productIntent = PluginManager.get().getActivityIntentForLaunchIntent(intent);
        if (productIntent != null) {
            startActivity(productIntent);
        }
    }

    private void onDrawerItem(int type) {
        // The drawer is closed first, so every choice, including the header and sign-out, leaves
        // it shut.
        mDrawerLayout.closeDrawer(mDrawerList);
        switch (type) {
            case DRAWER_GALLERY:
                // Removes a settings entry from the back stack, if there is one, before the
                // gallery replaces the root again.
                getFragmentManager().popBackStack();
                showFragment(new DeviceGalleryNewUIFragment(), DRAWER_GALLERY, false);
                break;
            case DRAWER_SETTINGS:
                showFragment(new SettingsFragment(), DRAWER_SETTINGS, true);
                break;
            case DRAWER_SIGN_OUT:
                // Sign-out is delegated entirely; the true flag is passed through unchanged.
                SignInUtil.signOutAndClearDevices(this, true);
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment, int drawerIndex, boolean addToBackStack) {
        // Settings goes on the back stack so Back returns to the gallery. The root gallery is
        // tagged ROOT_FRAGMENT and kept off the back stack, so Back from the gallery leaves the
        // activity.
        if (addToBackStack) {
            getFragmentManager().beginTransaction().replace(R.id.mainContainerLL, fragment)
                    .addToBackStack(null).commit();
        } else {
            getFragmentManager().beginTransaction().replace(R.id.mainContainerLL, fragment, ROOT_FRAGMENT)
                    .commit();
        }
        // The highlight is updated at once, before the commit runs, and redrawn by
        // notifyDataSetChanged.
        mDrawerAdapter.setSelectedIndex(drawerIndex);
        mDrawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops a pushed screen; the activity handles it
        // only when the back stack is empty.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            // Settings is the only screen this class pushes, so after popping, the gallery is
            // shown and its row is highlighted again.
            mDrawerAdapter.setSelectedIndex(DRAWER_GALLERY);
            mDrawerAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Title without a colour keeps the app's primary colour behind it.
     */
    public void setTitle(String title, boolean showBack) {
        setTitle(title, showBack, R.color.primary_color);
    }

    /**
     * showBack swaps the drawer icon for an up arrow; colorRes is the action bar's background.
     */
    public void setTitle(String title, boolean showBack, int colorRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // colorRes is a colour resource id, resolved to the colour value before it becomes the
            // bar's background.
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, colorRes)));
        }
        if (mDrawerToggle != null) {
            // The toggle is null until onCreate builds it. With showBack true the indicator is
            // off, and the home button falls through to onBackPressed.
            mDrawerToggle.setDrawerIndicatorEnabled(!showBack);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.launcher_menu, menu);
        // Adding a device is offered on the gallery only; the gallery then shows it once it has
        // devices.
        menu.findItem(R.id.action_add_device).setVisible(
                getFragmentManager().findFragmentById(R.id.mainContainerLL) instanceof DeviceGalleryNewUIFragment);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the drawer icon is shown, the toggle consumes the home tap to open or close the
        // drawer; otherwise the tap reaches the home check below.
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
