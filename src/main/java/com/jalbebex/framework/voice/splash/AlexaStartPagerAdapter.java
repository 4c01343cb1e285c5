/*
 * Supplies a four-page ViewPager of full-size images. Each page is a new ImageView, added to the
 * container on instantiate and removed on destroy. The view itself is the key object, which
 * isViewFromObject matches by identity.
 */
package com.jalbebex.framework.voice.splash;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.jalbebex.framework.voice.R;

public class AlexaStartPagerAdapter extends PagerAdapter  {

    private int mSize;

    public AlexaStartPagerAdapter() {
        // The count is fixed at 4 and matches the branches in instantiateItem.
        mSize = 4;
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(container.getContext());
        if(position == 0) {
            view.setImageResource(R.drawable.shopping_list_graphics);
        }else if(position == 1) {
            view.setImageResource(R.drawable.locate_nearby_graphiocs);
        }else if(position == 2) {
            view.setImageResource(R.drawable.timer_reminder_graphics);
        }else {
            view.setImageResource(R.drawable.music_graphics);
        }
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
