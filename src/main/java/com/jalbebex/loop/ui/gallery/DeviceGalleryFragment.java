/*
 * Shows top-level devices from the device content provider as a list and opens the device detail
 * flow when a row is tapped. `onCreate` starts loader 0, and `onCreateLoader` queries the devices
 * URI for rows with no parent. Each `onLoadFinished` logs the device models, then creates the
 * adapter or swaps its cursor, and shows either the list or the empty container. The adapter
 * builds each row from the plugin manager: cursor row to `Device`, then device to product, then
 * the product's summary view.
 */
package com.jalbebex.loop.ui.gallery;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.ui.details.DeviceDetailActivity;
import com.jalbebex.loop.ui.signin.LauncherActivity;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopListFragment;

public class DeviceGalleryFragment extends LoopListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "LoopUI." + DeviceGalleryFragment.class.getSimpleName();
    /**
     * Shared by the adapter and by `logDeviceInfo` to turn the current cursor row into a `Device`.
     */
    private final PluginManager mPluginManager = PluginManager.get();
    private DeviceGalleryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rv = inflater.inflate(2131493001, container, false);
        ((LauncherActivity)getActivity()).setTitle("", false);
        // The font is loaded from assets again each time the view is created.
        Typeface mTypeface = Typeface.createFromAsset(((LauncherActivity)getActivity()).getAssets(),"Audiowide-Regular.ttf");
        ((TextView) rv.findViewById(R.id.gallery_list_header)).setTypeface(mTypeface);
        return rv;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Moves the adapter's cursor to `position`, so any cursor position set earlier is lost.
        final Device<?> d = mAdapter.getDevice(position);
        ImageView deviceImageView = (ImageView) v.findViewById(com.jalbebex.loop.plugin.miscplugin.R.id.device_image);
        // The detail flow starts only when the tapped row's summary view contains a `device_image`
        // view; otherwise the tap does nothing.
        if (deviceImageView != null) {
            final Activity activity = getActivity();
            DeviceDetailActivity.doDeviceDetailFlow(activity, d, deviceImageView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader id 0, with this fragment as the callbacks. Results arrive in `onLoadFinished`,
        // which assumes the view already exists because it calls `getView()`.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume, not only the first.
        CheckinManager.getInstance(getActivity()).logScreenView(DeviceGalleryFragment.class.getSimpleName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Only `getView` produces rows. Because `getView` is overridden, the `newView`/`bindView` path
     * of `CursorAdapter` is not used by it, and `convertView` is never reused, so each call builds
     * a fresh summary view.
     */
    private class DeviceGalleryAdapter extends CursorAdapter {
        public DeviceGalleryAdapter(Context context, Cursor c) {
            // The `true` argument is the `autoRequery` flag of `CursorAdapter`.
            super(context, c, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Cursor cursor = getCursor();
            // The cursor is shared with `getDevice` and `logDeviceInfo`, so the row is always
            // selected by index before reading.
            cursor.moveToPosition(position);

            final Device<?> device = mPluginManager.getDeviceForCursor(cursor);
            Log.v(TAG, "device " + device);
            final View view = mPluginManager.getProductForDevice(device)
                    .getDeviceSummary(getActivity(), device).getSummaryView();

            final View divider = view.findViewById(com.jalbebex.loop.plugininterface.R.id.divider);
            // The divider is hidden only on the last row of a list with two or more rows. For
            // example, with 3 rows, position 2 is hidden and positions 0 and 1 are shown; a single
            // row keeps its divider.
            if((getCount() > 1) && (position == (getCount()-1))) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        }

        /**
         * Used by `onListItemClick`. It repositions the same cursor that `getView` uses.
         */
        public Device<?> getDevice(int position) {
            final Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            return mPluginManager.getDeviceForCursor(cursor);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri uri = DeviceContentProvider.DEVICES_URI;
        final String[] projection = null; // means all
        // Keeps top-level devices only: a `parent_id` of NULL and a `parent_id` of 0 both count as
        // having no parent.
        final String selection = "parent_id IS NULL OR parent_id = 0";
        final String[] selectionArgs = {};
        // The comparison yields 1 or 0, so DESC puts rows matching that product name first. Then
        // `setup_required` sorts ascending, then `friendly_name` sorts case-insensitively.
        final String sortBy = "(product_name = 'moto360') DESC, " + "setup_required ASC, " + "upper(friendly_name) ASC";
        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortBy);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Logging rewinds the cursor and walks it from its start with moveToNext. The adapter
        // positions rows by index, so the end position left here does not
        // matter.
        logDeviceInfo(data);

        // The first load creates and attaches the adapter. Later loads hand the new cursor to
        // `changeCursor`, which closes the previous one.
        if (mAdapter == null) {
            mAdapter = new DeviceGalleryAdapter(getActivity(), data);
            setListAdapter(mAdapter);
        } else {
            mAdapter.changeCursor(data);
        }

        // The empty container is optional in the layout and is shown only when the query returns
        // no rows.
        final View emptyContainer = getView().findViewById(R.id.empty_container);
        if (emptyContainer != null) {
            emptyContainer.setVisibility(data.getCount() > 0 ? View.GONE : View.VISIBLE);
        }

        // The list is hidden while the cursor is empty, so only the empty container shows.
        getListView().setVisibility(
                data.getCount() > 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Collects each row's `productName` in cursor order; for example, 3 rows give a 3-element
     * array. With no rows, `logDevices` receives `null` and 0.
     */
    private void logDeviceInfo(final Cursor deviceCursor) {
        int numDevices = deviceCursor.getCount();
        String[] modelNames = null;
        if (numDevices > 0) {
            modelNames = new String[numDevices];
            int index = 0;
            deviceCursor.moveToPosition(-1);
            while (deviceCursor.moveToNext()) {
                Device<?> device = mPluginManager.getDeviceForCursor(deviceCursor);
                modelNames[index++] = device.productName;
            }
        }

        CheckinManager.getInstance(getActivity()).logDevices(modelNames, numDevices);
    }
}
