/*
 * Hosts the device detail screen. The static doDeviceDetailFlow overloads start it with the
 * device's _id as the device_id extra, and onCreate passes that id to a DeviceDetailFragment added
 * under the tag TAG. Sub-screens arrive through launchFragment, which hides the detail fragment
 * and adds the new one under TAG_SUB on the back stack; Back and the home button undo that through
 * popFragment before the activity is finished. The title methods restyle the shared toolbar and
 * the content padding, and a delayed runnable re-applies an equalizer fragment's title after each
 * resume.
 */
package com.jalbebex.loop.ui.details;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalbebex.loop.cards.BaseSubfragmentCard;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.cards.EQSettingFragmentCard;
import com.jalbebex.loop.plugininterface.R;

/**
* Device Details Activity
*/

public class DeviceDetailActivity extends AppCompatActivity implements BaseSubfragmentCard.FragmentLauncher {
	private static final String TAG = DeviceDetailActivity.class.getSimpleName();

	/**
	 * Tag of the main detail fragment; launchFragment, popFragment and replaceFragment all find or
	 * set it by this tag.
	 */
	private static String TAG_DEVICE_DETAILED_FRAGMENT = "TAG";

	/**
	 * Tag given to each fragment added by launchFragment; the resume runnable looks it up to
	 * restore an equalizer title.
	 */
	private static String TAG_DEVICE_DETAILED_SUB_FRAGMENT = "TAG_SUB";

	private Toolbar mToolBar;

	private View mMainContent;

	private Handler mHandler = new Handler();

	public static void doDeviceDetailFlow(Activity activity, Device<?> device) {
		Intent intent = new Intent(activity, DeviceDetailActivity.class);
		intent.putExtra("device_id", device._id);
		activity.startActivity(intent);
	}

	/**
	 * On Lollipop and later the given view is shared in a scene transition named PRODUCT_IMAGE
	 * followed by the id, e.g. PRODUCT_IMAGE42 for id 42; older versions fall back to slide
	 * animations.
	 */
	public static void doDeviceDetailFlow(Activity activity, Device<?> device, View pImage) {
		Intent intent = new Intent(activity, DeviceDetailActivity.class);
		intent.putExtra("device_id", device._id);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ActivityOptions options =
					ActivityOptions.makeSceneTransitionAnimation(activity, Pair.create(pImage, "PRODUCT_IMAGE" + device._id));
			activity.startActivity(intent, options.toBundle());
		}
		else {
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_left_activity, R.anim.slide_out_left_activity);
		}
	}

	/**
	 * Works like the single-view overload, but the caller supplies every view-to-name pair for the
	 * scene transition.
	 */
	public static void doDeviceDetailFlow(Activity activity, Device<?> device, Pair... pairs) {
		Intent intent = new Intent(activity, DeviceDetailActivity.class);
		intent.putExtra("device_id", device._id);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, pairs);
			activity.startActivity(intent, options.toBundle());
		}
		else {
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_left_activity, R.anim.slide_out_left_activity);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492896);

		mToolBar = (Toolbar) findViewById(R.id.toolbar);
		mToolBar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(mToolBar);

		mMainContent = findViewById(R.id.container);

		// Runs only on a fresh start; after recreation the fragment manager restores the existing
		// fragment, and adding another would put two under the same tag.
		if (savedInstanceState == null) {
			Bundle pass = new Bundle();
			// A missing extra gives Long.MIN_VALUE as the id.
			pass.putLong("device_id", getIntent().getLongExtra("device_id", Long.MIN_VALUE));

			DeviceDetailFragment fragment = new DeviceDetailFragment();
			fragment.setArguments(pass);
			getFragmentManager().beginTransaction().add(R.id.container, fragment, TAG_DEVICE_DETAILED_FRAGMENT).commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public void onBackPressed() {
		// A back stack entry exists only while a sub-fragment from launchFragment is showing, so
		// in that case Back pops it instead of leaving the activity.
		if (getFragmentManager().getBackStackEntryCount() > 0)
			popFragment();
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Reverses the scene transition that doDeviceDetailFlow started on Lollipop and
				// later.
				finishAfterTransition();
			}
			else {
				super.onBackPressed();
				overridePendingTransition(R.anim.slide_in_right_activity, R.anim.slide_out_right_activity);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow behaves exactly like Back; the call still falls through to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(com.jalbebex.loop.plugin.miscplugin.R.anim.fade_in_top,
				com.jalbebex.loop.plugin.miscplugin.R.anim.fade_out_top);
	}

	/**
	 * Hides the detail fragment and shows the supplied one on top of it.
	 *
	 * @param fragment {@link android.app.Fragment} to show over the current fragment.
	 */
	@Override
	public void launchFragment(Fragment fragment) {
		// Looked up before the transactions so the detail fragment can be hidden while the new one
		// is shown.
		Fragment currentFragment = getFragmentManager().findFragmentByTag(TAG_DEVICE_DETAILED_FRAGMENT);
		// An equalizer fragment with a non-null title switches the toolbar to the opaque primary
		// color and shows that title.
		if (fragment instanceof EQSettingFragmentCard.EQSettingFragment) {
			String Title = ((EQSettingFragmentCard.EQSettingFragment) fragment).getTitle();
			if (Title != null) {
				setTitlePrimaryColor(Title);
			}
		}
		// The hide is committed in its own transaction with no back stack entry, so popping the
		// back stack does not show the detail fragment again; popFragment shows it explicitly.
		getFragmentManager().beginTransaction().hide(currentFragment).commit();
		getFragmentManager()
				.beginTransaction()
				.add(R.id.container, fragment, TAG_DEVICE_DETAILED_SUB_FRAGMENT)
				.addToBackStack(null)
				.setCustomAnimations(2130837507, 2130837508).show(fragment).commit();
	}

	/**
	 * Swaps the main fragment in place under the detail tag, with no back stack entry.
	 */
	public void replaceFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.container, fragment, TAG_DEVICE_DETAILED_FRAGMENT)
				.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The title check runs 100 ms later on this activity's Handler, not during onResume
		// itself.
		mHandler.postDelayed(runnable, 100);
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Finds whatever sub-fragment launchFragment added; only an equalizer fragment with a
			// non-null title changes the toolbar.
			Fragment equilizerFragment = getFragmentManager().findFragmentByTag(TAG_DEVICE_DETAILED_SUB_FRAGMENT);
			if (equilizerFragment instanceof EQSettingFragmentCard.EQSettingFragment) {
				String Title = ((EQSettingFragmentCard.EQSettingFragment) equilizerFragment).getTitle();
				if (Title != null) {
					setTitlePrimaryColor(Title);
				}
			}
		}
	};

	@Override
	public void popFragment() {
		// popBackStack is asynchronous, so the sub-fragment is removed later, while the show below
		// is committed as a separate transaction.
		getFragmentManager().popBackStack();
        Fragment detailsFragment = getFragmentManager().findFragmentByTag(TAG_DEVICE_DETAILED_FRAGMENT);
        getFragmentManager().beginTransaction().show(detailsFragment).commit();
		// Returning to the detail fragment always clears the title and the toolbar background.
		setTitleTransparent();
	}

	/**
     * Clears the title and makes the toolbar transparent.
     */
    public void setTitleTransparent()
    {
        getSupportActionBar().setTitle("");
        // The padding is reset to zero here, unlike setActionBarTitle, which pads the content by
        // the toolbar height.
        mToolBar.setBackgroundResource(android.R.color.transparent);
        mMainContent.setPadding(0, 0, 0, 0);
        getSupportActionBar().show();
     }

    public void setTitlePrimaryColor(String title){
    	getSupportActionBar().setTitle(title);
    	int mActionBarTextColor = getResources().getColor(com.bullhead.equalizer.R.color.white);
    	mToolBar.setBackgroundColor(getResources().getColor(com.jalbebex.loop.plugin.miscplugin.R.color.primary_color));
    	mToolBar.setTitleTextColor(mActionBarTextColor);
         mMainContent.setPadding(0, 0, 0, 0);
        getSupportActionBar().show();
    }
    
    /**
     * alpha scales only the title text opacity: 0.5 gives (int)(255 * 0.5) = 127, half-transparent
     * white. The background is the primary color only when alpha is exactly 1 and is fully
     * transparent for any other value, including 0.99.
     */
    public void setTitlePrimaryColor(String title, float alpha) {
		getSupportActionBar().setTitle(title);
		int mActionBarTextColor = getResources().getColor(com.bullhead.equalizer.R.color.white);
		int newActionBarTextColor = Color.argb((int) (255 * alpha), Color.red(mActionBarTextColor),
				Color.green(mActionBarTextColor), Color.blue(mActionBarTextColor));

		if (alpha == 1) {
			mToolBar.setBackgroundColor(getResources().getColor(com.jalbebex.loop.plugin.miscplugin.R.color.primary_color));
		} else {
			mToolBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}

		mToolBar.setTitleTextColor(newActionBarTextColor);

		mMainContent.setPadding(0, 0, 0, 0);
		getSupportActionBar().show();
	}
    
    /**
     * Unlike the other title setters, this pads the content down by the toolbar height so it
     * starts below the opaque primary-colored toolbar.
     */
    public void setActionBarTitle(String actionBarTitle) {
        getSupportActionBar().setTitle(actionBarTitle);
        mToolBar.setBackgroundResource(com.jalbebex.loop.plugin.miscplugin.R.color.primary_color);
        mMainContent.setPadding(0, getActionBarHeightPx(), 0, 0);
        getSupportActionBar().show();
    }
    
    /**
     * Resolves the theme's actionBarSize attribute to pixels for the current display, and returns
     * 0 if the theme does not define it.
     */
    public int getActionBarHeightPx() {
		int result = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			result = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return result;
	}
}
