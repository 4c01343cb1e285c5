/*
 * Hosts the add-device flow in a single container view. On first creation it reads a device id
 * from the launching intent and asks PluginManager for the device and its product. It then shows
 * either that product's own root fragment or SelectDeviceFragment. Fragments call back through
 * OnAddDeviceListener: finishing opens the detail screen and logs the addition, and product
 * lookups go through PluginManager. Back navigation either pops one back-stack entry or closes the
 * activity, and each time it resets the colour type of every supported product of the listed
 * classes to -1.
 */
package com.jalbebex.loop.ui.adddevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SonicBoost210Product;
import com.jalbebex.loop.plugin.SphereHeadPhonesProduct;
import com.jalbebex.loop.plugin.SpherePlusHeadPhonesProduct;
import com.jalbebex.loop.plugin.SpherePlusProduct;
import com.jalbebex.loop.plugin.SphereProduct;
import com.jalbebex.loop.plugin.Squads300Product;
import com.jalbebex.loop.plugin.VerveBuds200Product;
import com.jalbebex.loop.plugin.VerveBuds300Product;
import com.jalbebex.loop.plugin.VerveBuds400Product;
import com.jalbebex.loop.plugin.VerveBuds500Product;
import com.jalbebex.loop.plugin.VerveMePlusProduct;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.miscplugin.R;
import com.jalbebex.loop.setup.BaseAddDeviceFragment;
import com.jalbebex.loop.ui.details.DeviceDetailActivity;

import java.util.List;

public class AddDeviceActivity extends AppCompatActivity implements BaseAddDeviceFragment.OnAddDeviceListener {

	/**
	 * Only the device's internal _id travels, under "device_id"; onCreate reads it back with -1 as
	 * the default. Passing 0 as the enter animation means no enter animation is played.
	 */
	public static void doSetupDeviceFlow(Activity sourceActivity, Device<?> pTargetDevice) {
		Intent intent = new Intent(sourceActivity, AddDeviceActivity.class);
		intent.putExtra("device_id", pTargetDevice._id);
		sourceActivity.startActivity(intent);
		sourceActivity.overridePendingTransition(0, R.anim.fade_out_top);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492893);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_path);
		setActionBarTitle(getResources().getString(2131821027));

		// Runs only on first creation. After the activity is recreated, the framework restores the
		// fragment that was already in the container, so it is not replaced again.
		if (savedInstanceState == null) {
			// If there is no intent or no extra, -1 is passed on to PluginManager unchanged.
			long pDeviceid = -1;
			if (getIntent() != null) {
				pDeviceid = getIntent().getLongExtra("device_id", -1);
			}
			Device<?> mTargetDevice = PluginManager.get().getDeviceForInternalId(pDeviceid);
			Product product = PluginManager.get().getProductForDevice(mTargetDevice);
			LinearLayout addDeviceFrag = findViewById(R.id.add_device_container);
			// When no product matches, SelectDeviceFragment is shown so the user can pick one.
			// Neither branch is added to the back stack, so the root screen is never popped.
			if (product != null) {
				BaseAddDeviceFragment mBaseDeviceFragment = product.getAddDeviceRootFragment();
				mBaseDeviceFragment.setTargetDevice(mTargetDevice);
				getFragmentManager().beginTransaction().replace(R.id.add_device_container, mBaseDeviceFragment).commit();
			} else {
				SelectDeviceFragment mSelectDeviceFragment = (SelectDeviceFragment) Fragment.instantiate(this, SelectDeviceFragment.class.getName());
				getFragmentManager().beginTransaction().replace(R.id.add_device_container, mSelectDeviceFragment).commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar up arrow takes the same path as system back, including the colour reset.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onAddDeviceFinished(Device addedDevice) {
		// finish() only schedules this activity to close, so the detail screen can still be
		// started from this context afterwards.
		finish();
		DeviceDetailActivity.doDeviceDetailFlow(this, addedDevice);

		CheckinManager.getInstance(this).logDeviceOp("PRODUCT_ADDED", addedDevice.productName, null, 0L);
	}

	@Override
	public Product getProduct(String pUdid) {
		return PluginManager.get().getProductForProductId(pUdid);
	}

	@Override
	public void onBackPressed() {

		// The stack is popped only when exactly one entry exists; with zero or two or more entries
		// the activity closes. For example, onboarding then pairing then insert leaves two
		// entries, so back from the insert screen closes the whole flow.
		if (getFragmentManager().getBackStackEntryCount() == 1) {
			getFragmentManager().popBackStack();
		} else {
			// finishAfterTransition exists from API 21; older versions finish and play an explicit
			// slide-out animation.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
				overridePendingTransition(com.jalbebex.loop.plugininterface.R.anim.slide_in_right_activity, com.jalbebex.loop.plugininterface.R.anim.slide_out_right_activity);
			}
		}

		// Reset the selected colour of every supported product
		List<Product> mSupportedProducts = PluginManager.get().getSupportedProducts();
		// Runs after both the pop and the finish branches. In the instanceof chain the first
		// matching class wins, and products of classes not listed keep their colour type.
		for (int i = 0; i < mSupportedProducts.size(); i++) {
			Product mProduct = mSupportedProducts.get(i);

			if (mProduct != null) {
				if (mProduct instanceof VerveMePlusProduct) {
					VerveMePlusProduct mVerveMePlusProduct = (VerveMePlusProduct) mProduct;
					mVerveMePlusProduct.setColorType(-1);
				} else if (mProduct instanceof SphereProduct) {
					((SphereProduct) mProduct).setColorType(-1);

				} else if (mProduct instanceof SphereHeadPhonesProduct) {
					SphereHeadPhonesProduct mSphereHeadPhonesProduct = (SphereHeadPhonesProduct) mProduct;
					mSphereHeadPhonesProduct.setColorType(-1);

				} else if (mProduct instanceof SpherePlusProduct) {
					((SpherePlusProduct) mProduct).setColorType(-1);
				} else if (mProduct instanceof SpherePlusHeadPhonesProduct) {
					SpherePlusHeadPhonesProduct spherePlusHeadPhonesProduct = (SpherePlusHeadPhonesProduct) mProduct;
					spherePlusHeadPhonesProduct.setColorType(-1);
				} else if (mProduct instanceof VerveBuds500Product) {
					((VerveBuds500Product) mProduct).setColorType(-1);
				} else if (mProduct instanceof SonicBoost210Product) {
					SonicBoost210Product sonicBoost210Product = (SonicBoost210Product) mProduct;
					sonicBoost210Product.setColorType(-1);
				} else if (mProduct instanceof VerveBuds400Product) {
					VerveBuds400Product verveBuds400Product = (VerveBuds400Product) mProduct;
					verveBuds400Product.setColorType(-1);
				} else if (mProduct instanceof VerveBuds300Product) {
					VerveBuds300Product verveBuds300Product = (VerveBuds300Product) mProduct;
					verveBuds300Product.setColorType(-1);
				} else if (mProduct instanceof VerveBuds200Product) {
					VerveBuds200Product verveBuds200Product = (VerveBuds200Product) mProduct;
					verveBuds200Product.setColorType(-1);
				} else if (mProduct instanceof Squads300Product) {
					Squads300Product squads300Product = (Squads300Product) mProduct;
					squads300Product.setColorType(-1);
				}
			}
		}

	}

	public void setActionBarTitle(String title) {

		// The span covers the whole title, so the title must be non-empty; SpannableString rejects
		// a zero-length exclusive span.
		Spannable text = new SpannableString(title);
		text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(text);
	}
}
