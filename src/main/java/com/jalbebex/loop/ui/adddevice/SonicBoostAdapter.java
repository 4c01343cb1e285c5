/*
 * Supplies a grid with one ImageView per drawable in sonicBoosterColors, five in all.
 */
package com.jalbebex.loop.ui.adddevice;

import com.jalbebex.loop.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class SonicBoostAdapter extends BaseAdapter {
	private Context mContext;

    public Integer[] sonicBoosterColors = {
    		R.drawable.dark_orange, R.drawable.dark_green,
            R.drawable.dark_yellow, R.drawable.aqua, R.drawable.dark_pink};

	public SonicBoostAdapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return sonicBoosterColors.length;
	}

	public Object getItem(int position) {
		// Returns the drawable resource id, boxed as an Integer.
		return sonicBoosterColors[position];
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is built on every call and convertView is not reused, so each call
		// allocates a view.
		ImageView imageView = new ImageView(mContext);
				imageView.setImageResource(sonicBoosterColors[position]);
		return imageView;
	}
}
