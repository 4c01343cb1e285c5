/*
 * Drawer list adapter. Position 0 always renders a header layout and never reads its item; every
 * other position renders its item's title and icon. The row at `mSelectedIndex` gets a selected
 * text style, the selected icon and an accent tint. Views are inflated anew on each call, so no
 * styling carries over between rows.
 */
package com.jalbebex.loop.ui.gallery;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.loop.R;

import com.jalbebex.loop.AppConstants;
import com.jalbebex.loop.ui.signin.LauncherActivity;

public class DrawerAdapter extends ArrayAdapter<DrawerActionItem> {
    private static final String TAG = "LoopUI." + DrawerActionItem.class.getSimpleName();
    private final Activity mActivity;
    /**
     * Defaults to 0, the header position, so no item row is highlighted until `setSelectedIndex`
     * is given a value above 0.
     */
    private int mSelectedIndex;

    public DrawerAdapter(Activity activity) {
        // Resource 0 is passed because `getView` inflates its own layouts.
        super(activity, 0);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        LayoutInflater inflater = mActivity.getLayoutInflater();

        if(position == 0) {
            v = inflater.inflate(2131492985, parent, false);
            TextView title = (TextView) v.findViewById(R.id.drawer_top_title_header);
            TextView sub_title = (TextView) v.findViewById(R.id.drawer_top_sub_title_header);
            Typeface mTypeface = Typeface.createFromAsset(mActivity.getAssets(),"Audiowide-Regular.ttf");
            // The left header image stays visible only when login is enabled and the user is the
            // primary user; otherwise it is hidden.
            if(AppConstants.isLoginEnabled() && LauncherActivity.isPrimaryUser()){
            }else{
                v.findViewById(R.id.drawer_left_image).setVisibility(View.GONE);
            }

        } else {
            v = inflater.inflate(2131492986, parent, false);
            final TextView title = (TextView) v.findViewById(R.id.title);
            final ImageView icon = (ImageView) v.findViewById(R.id.icon);
            final DrawerActionItem item = getItem(position);
            title.setText(item.getStringRes());
            icon.setImageResource(item.getIconRes());
            // Only this row changes its text appearance and tint. Other rows need no reset because
            // each one is freshly inflated.
            if(position == mSelectedIndex){
                title.setTextAppearance(getContext(), 2131886454);
                icon.setImageResource(item.getSelectRes());
                icon.setColorFilter(mActivity.getResources().getColor(com.jalbebex.loop.plugininterface.R.color.accent_color), android.graphics.PorterDuff.Mode.SRC_IN);
            }

        }
        return v;
    }

    /**
     * Does not notify the adapter; the new selection appears the next time rows are rebuilt.
     */
    public void setSelectedIndex(int selectedIndex){
        this.mSelectedIndex = selectedIndex;
    }
}
