/*
 * Adds a rename item to a device screen's options menu and, when it is chosen, shows a one-line
 * text dialog seeded with the device's current friendly name. The device reference is replaced on
 * each menu preparation, so the dialog edits the latest device object the screen passed in.
 * Confirming trims the input and, if anything is left, sets the friendly name and saves that
 * column; an empty entry saves nothing.
 */
package com.jalbebex.loop.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugininterface.R;

/**
 * Options menu every device detail screen shows: renaming the device. The new name is written to
 * the device's row in the provider, whose loader then refreshes the screen.
 */
public class DeviceRenameOptionsMenu implements Product.OptionsMenuCallBack {

    protected Device<?> mDevice;
    protected Activity mActivityContext;

    /**
     * The product argument is not kept.
     */
    public DeviceRenameOptionsMenu(Device<?> device, Product product, Activity context) {
        this.mDevice = device;
        this.mActivityContext = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_rename_options_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Device<?> device, Menu menu) {
        // Keeps mDevice current, so a rename after the screen reloads edits the reloaded object
        // rather than the one given at construction.
        mDevice = device;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_rename) {
            showRenameDialog();
            return true;
        }
        // Returning false lets the activity or other callbacks handle items this menu did not add.
        return false;
    }

    private void showRenameDialog() {
        final EditText nameInput = new EditText(mActivityContext);
        nameInput.setSingleLine(true);
        nameInput.setText(mDevice.friendlyName);
        new AlertDialog.Builder(mActivityContext)
                .setTitle(R.string.dialog_title_rename)
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Trimming first means a name of only spaces counts as empty and leaves
                        // the old name in place; for example, "  Buds " is saved as "Buds".
                        String name = nameInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            mDevice.friendlyName = name;
                            // Only the friendly name column is passed to save.
                            mDevice.save(mActivityContext, Device.COLUMN_FRIENDLY_NAME);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
