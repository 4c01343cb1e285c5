/*
 * Displays one stored device. The "device_id" argument selects the device and its product, and the
 * screen builds a header card, a list of product-supplied detail cards and a disconnected pop-up
 * card. A CursorLoader on that device's content URI feeds every new row through fillView, which
 * builds these views on the first pass and only updates them afterwards. Scrolling fades the
 * header and passes a 0–1 factor to the host DeviceDetailActivity for the title colour. On resume
 * and on each load, the screen may queue an over-the-air update check with OtaService or offer an
 * update in a dialog, throttled by timestamps kept in LoopPreference.
 */
package com.jalbebex.loop.ui.details;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.jalbebex.loop.cards.BaseDeviceDetailCard;
import com.jalbebex.loop.cards.CardUtils;
import com.jalbebex.loop.cards.DeviceDisconnetcedPopUpCard;
import com.jalbebex.loop.checkin.CheckinManager;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.menu.DeviceRenameOptionsMenu;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.DrakeBundle;
import com.jalbebex.loop.plugin.DrakePlusProduct;
import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SettingsConnection;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;
import com.jalbebex.loop.plugin.miscplugin.BuildConfig;
import com.jalbebex.loop.plugin.ota.OtaActivity;
import com.jalbebex.loop.plugin.ota.OtaService;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.util.ExtendedScrollView;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.LoopPreference;
import com.jalbebex.loop.util.VersionUtil;

import java.util.List;

public class DeviceDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	private static final String TAG = "LoopUI." + DeviceDetailFragment.class.getSimpleName();
		// dialog box to give instructions to the user.
		private AlertDialog mAlertDialog;
		private final PluginManager mPluginManager = PluginManager.get();
		/**
		 * Internal id of the shown device, or -1 when the argument is absent. onLoadFinished
		 * replaces it with the parent's id when the loaded row is a child, so the loader then
		 * follows the logical parent.
		 */
		private Long mDeviceId;
		/**
		 * Replaced by fillView with each device the loader delivers.
		 */
		private Device<?> mDevice;
	    /**
	     * Created in onCreateOptionsMenu and null before that; all menu handlers check for null.
	     */
	    private Product.OptionsMenuCallBack mDeviceCommonOptionsCallBack;
	    /**
	     * Stays null when the product supplies no menu callback of its own.
	     */
	    private Product.OptionsMenuCallBack mProductOptionsCallBack;

	    
		private Product mProduct;
		private BaseDeviceDetailCard mHeaderCard;
		/**
		 * Null means the cards still have to be built. fillView builds them once and then only
		 * updates them. onDestroyView resets this to null so a new view hierarchy gets fresh card
		 * views.
		 */
		protected List<BaseDeviceDetailCard> mEnabledCards;
		private DeviceDisconnetcedPopUpCard mDisconnectedPopUpCard;
		private ViewGroup mHeaderContainer;
		private ViewGroup mDisconnectedPopUpContainer;
		/**
		 * Last alpha target given to the header animation. It is compared so the same fade is not
		 * restarted on every scroll event.
		 */
		private float mAlpha;
		private ViewPropertyAnimator mAnimator;
		/**
		 * Last factor applied by updateHeader. The clamp there only yields values from 0 to 1, so
		 * -1 forces the next call to apply the title colour and fade.
		 */
		private float mFactor = -1f;
		
		private LinearLayout mCardsList;
		// Avoids showing animation every time OnResume is called.
		private boolean mCardAlreadyAnimated = true;
		/**
		 * Stays -1 until the post in onCreateView records the header height after layout.
		 */
		private int mHeaderContainerHeight = -1;
		/**
		 * Set when the remove item is chosen, so that a later empty cursor does not open the
		 * failed-to-connect screen.
		 */
		private boolean mDeletingDevice = false;
		/**
		 * Gates the OTA checks in onResume and onLoadFinished.
		 */
		private boolean isCheckOTAProcess=true;

		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// -1 when the caller passed no id; the lookup may then yield a null device.
			mDeviceId = getArguments().getLong("device_id", -1);
			mDevice = mPluginManager.getDeviceForInternalId(mDeviceId);
			mProduct = mPluginManager.getProductForDevice(mDevice);
			// Needed so the framework calls onCreateOptionsMenu for this fragment.
			setHasOptionsMenu(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_details_drawer,
					container, false);
			mHeaderContainer = (ViewGroup)rootView.findViewById(R.id.device_header_container);
			mDisconnectedPopUpContainer = (ViewGroup)rootView.findViewById(R.id.device_disconnected_popup_container);
			// Posting defers the read until after layout, when the measured height is real. Until
			// then updateHeader uses getMeasuredHeight directly, which can be 0.
			mHeaderContainer.post(new Runnable(){

				@Override
				public void run() {
					mHeaderContainerHeight = mHeaderContainer.getMeasuredHeight();
				}
			});
			// Starting point for the fade logic in updateHeader.
			mAlpha = mHeaderContainer.getAlpha();
			// setElevation only exists from API 21, so older devices get no header shadow.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
				mHeaderContainer.setElevation(getResources().getDimension(R.dimen.elevation_2));
			}
			String productName = null;
			if(mDevice != null) {
				// Without a device the views stay empty until the loader delivers a row.
				fillView(mDevice, rootView);
				productName = mDevice.productName;
			}
			// String concatenation turns a null product name into the text "null" in the logged
			// screen name.
			CheckinManager.getInstance(getActivity()).logScreenView(DeviceDetailFragment.class.getSimpleName() + productName);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Loader id 0 is started here and destroyed in onStop, so cursor updates arrive only
			// while the fragment is started. restartLoader in onLoadFinished reuses the same id.
			getLoaderManager().initLoader(0, null, this);
		}

		@Override
		public void onResume() {
			super.onResume();
			if(isResumed()) {
				if(mDevice != null) {
					// Resetting the cached factor makes the next updateHeader reapply the title
					// colour and alpha.
					mFactor = -1f;
					fillView(mDevice, getView());	
				}
			}
			mProduct = mPluginManager.getProductForDevice(mDevice);
			if(mProduct instanceof SettingsConnection) {
				SettingsConnection sc = (SettingsConnection)mProduct;
				// If the device reports CONNECTED but the product's settings channel is down, the
				// channel is reconnected.
				if(mDevice.connectionState == ConnectionState.CONNECTED && !sc.isSettingsConnected(getActivity(), mDevice)) {
					Log.d(TAG, "Attempting to recover settings connection...");
					sc.connectSettings(getActivity(), mDevice);
				}
			}

			if (mProduct instanceof OtaEnabled ) {

				long currentTime=System.currentTimeMillis();
				long lastNotificationTime= LoopPreference.get().getLastResetOtaNotification(getActivity());
				long timeDifference=currentTime-lastNotificationTime;
				// 12 h = 43,200,000 ms. For example, a reset 13 h ago gives 46,800,000 ms, which
				// exceeds the limit and clears the cache.
				long twelveHourInMilli = 12*60*60*1000;
				// Clear the cached available download version every twelve hours
				if(timeDifference>twelveHourInMilli){
					// The cached version lives on the pair's primary device. It is saved under
					// "bundle_product", and the reset timestamp is renewed, so the next clear
					// waits another 12 h.
					Device primary=new DrakeProduct.DrakePair(getActivity(), (Device) mDevice).getPrimaryDevice();

					DrakeBundle primaryBundle=(DrakeBundle)primary.productBundle;
					primaryBundle.availableDownloadVersion="";
					primary.save(getActivity(),"bundle_product");
					LoopPreference.get().setLastResetOtaNotification(getActivity(),System.currentTimeMillis());
				}

				boolean isOtaCheckDue=false;
				// Server checks are skipped offline, and at most one is started every 10 min
				// (600,000 ms) by comparing against the stored last-check time.
				if (isCheckOTAProcess&&haveNetworkConnection()) {
				 currentTime = System.currentTimeMillis();
				 lastNotificationTime = LoopPreference.get().getLastOtaCheckTime(getActivity());
				 long diff=currentTime-lastNotificationTime;
				 long tenMinutes=10*60*1000;
				if(diff>tenMinutes){
					isOtaCheckDue=true;
				}
				 // Debug-only tracing of the throttle decision and the manifest URL.
				 if(BuildConfig.DEBUG){
					Log.d(TAG,"lastNotificationTime :- " + lastNotificationTime);
					Log.d(TAG,"currentTime :-" + currentTime);
					Log.d(TAG,"start checking procedure :- " + isOtaCheckDue);
					Log.d(TAG,"firmware manifest url:- " + ((OtaEnabled) mProduct).getManifestURL(getActivity(),mDevice));}



				if(isOtaCheckDue){
						// Only the two Drake product types build a device pair and queue a check.
						if( mProduct instanceof DrakeProduct||mProduct instanceof DrakePlusProduct){
						DrakeProduct.DrakePair pair = new DrakeProduct.DrakePair(getActivity(),(Device) mDevice);
						Device aggregated= pair.getPrimaryDevice();
							// The check time is stored before either branch below runs, so the 10
							// min throttle restarts even when neither branch enqueues work.
							LoopPreference.get().setLastOtaCheckTime(getActivity(),System.currentTimeMillis());
							if(BuildConfig.DEBUG) {
								Log.d(TAG, "check for update on server");
							}
							// No cached version means nothing is known yet, so the service is
							// asked to check the server for the pair.
							if(TextUtils.isEmpty(((DrakeBundle) aggregated.productBundle).availableDownloadVersion)){
							Intent intent = new Intent(getActivity(), OtaService.class);
							intent.setAction("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE");
							// The queued request carries this boolean extra, the device pair and
							// the product.
							intent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE", true);
							intent.putExtra("device_pair", pair);
							intent.putExtra("product", mProduct);
							OtaService.enqueueWork(getActivity(),intent);
						}
						else if(!TextUtils.isEmpty(((DrakeBundle) aggregated.productBundle).availableDownloadVersion)
								&&((DrakeBundle) aggregated.productBundle).downloadInProgress.getValue()< DrakeBundle. DownloadStatus.InProgress.getValue()&&
								((DrakeBundle) aggregated.productBundle).downloadInProgress == DrakeBundle.DownloadStatus.Unknown){
							// Reached when a version is cached but the download status is Unknown,
							// which also satisfies the comparison against InProgress. The same
							// check request is queued again.
							Intent intent = new Intent(getActivity(), OtaService.class);
							intent.setAction("com.jalbebex.loop.plugin.ota.action.CHECK_FOR_UPDATE");
							intent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE", true);
							intent.putExtra("device_pair", pair);
							intent.putExtra("product", mProduct);
							OtaService.enqueueWork(getActivity(),intent);
						}
					}
				}
			}
			}
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			((DeviceDetailActivity)getActivity()).setActionBarTitle("");
			// The next fillView, which runs against a new view, rebuilds the card list instead of
			// updating cards whose views belonged to the old hierarchy.
			mEnabledCards = null;
			// The dialog is tied to the activity window, so it is dismissed along with the view
			// and rebuilt on the next offer.
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		}

		@Override
		public void onStop() {
			super.onStop();
			// Pairs with initLoader in onStart.
			getLoaderManager().destroyLoader(0);
		}

		
		@Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        // Without a device, no menu items are added.
	        if(mDevice==null) return;
	        // The common callback handles rename and remove for every product.
	        mDeviceCommonOptionsCallBack = new DeviceRenameOptionsMenu(mDevice, mPluginManager.getProductForDevice(mDevice), getActivity());
	        mDeviceCommonOptionsCallBack.onCreateOptionsMenu(menu, inflater);
	        // Product-specific items are appended after the common ones.
	        mProductOptionsCallBack = mPluginManager.getProductForDevice(mDevice).getOptionsMenuCallBack(mDevice, getActivity());
	        // Add product specific options to the menu
	        if (mProductOptionsCallBack != null) {
	        	mProductOptionsCallBack.onCreateOptionsMenu(menu, inflater);
	        }
	    }
		
		@Override
	    public void onPrepareOptionsMenu(Menu menu) {
	        // Both callbacks are null until onCreateOptionsMenu has run with a device.
	        if(mDeviceCommonOptionsCallBack!=null) {
	            mDeviceCommonOptionsCallBack.onPrepareOptionsMenu(mDevice, menu);
	        }
	        if(mProductOptionsCallBack!=null) {
	        	mProductOptionsCallBack.onPrepareOptionsMenu(mDevice, menu);
	        }
	        super.onPrepareOptionsMenu(menu);
	    }
		 
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        if(mDeviceCommonOptionsCallBack !=null) {
	        	// The flag is recorded before delegating, so it is already set if the cursor
	        	// becomes empty after the removal.
	        	if(item.getItemId() == com.jalbebex.loop.plugin.miscplugin.R.id.action_remove) {
	        		mDeletingDevice = true;
	        	}
	        	else {
	        		mDeletingDevice = false;
	        	}
	            // Every item goes to both callbacks; their results are not used to stop handling.
	            mDeviceCommonOptionsCallBack.onOptionsItemSelected(item);
	        }
	        if (mProductOptionsCallBack != null) {
	        	mProductOptionsCallBack.onOptionsItemSelected(item);
	        }

	        // The action bar's up button acts like back.
	        switch (item.getItemId()) {
	            case android.R.id.home:
	                getActivity().onBackPressed();
	                return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
		
		protected void fillView(final Device<?> device, View root) {
			Log.v(TAG, "Fill view");
			// Later card updates and menu callbacks read this field, so it must track the newest
			// loaded device.
			mDevice = device;
			Product product = mPluginManager.getProductForDevice(device);
			// Invalidating lets onPrepareOptionsMenu reflect the freshly loaded device state.
			getActivity().invalidateOptionsMenu();
			final String deviceName;
			// An empty user-given name falls back to the name the product derives for the device.
			if (TextUtils.isEmpty(mDevice.friendlyName))
				deviceName = product.getFriendlyName(getActivity(), device);
			else
				deviceName = mDevice.friendlyName;
			ExtendedScrollView scrollView = (ExtendedScrollView) root.findViewById(R.id.detailsdrawer_scrollview);
			// The header is applied for the current scroll position at once. The listener keeps
			// the name captured in this pass.
			updateHeader(deviceName, scrollView.getScrollY());
			scrollView.setOnScrollViewListener(new ExtendedScrollView.OnScrollViewListener() {

				@Override
				public void onScrollChanged(ExtendedScrollView v, int l, int t,
						int oldl, int oldt) {
					updateHeader(deviceName, t);
				}
			});
			
			// The header card is created once and then only updated with each new device.
			if(mHeaderCard == null) {
				addHeader(root, device);
			}
			else {
				updateHeader(root, device);
			}
			
			// The product supplies the card list once, built with the application context; an
			// empty or null list draws nothing.
			if (mEnabledCards == null) {
				mCardsList = (LinearLayout)root.findViewById(R.id.detailsdrawer_l1);
				mCardsList.removeAllViews();
				mEnabledCards = product.getDeviceDetailCards(device, getActivity().getApplicationContext());
				if (mEnabledCards != null && mEnabledCards.size() > 0) {
					drawCards(mEnabledCards);
				}	
			}
			else {
				updateCards(device);
			}
			
			// The pop-up card follows the same create-once, update-later pattern as the header.
			if (mDisconnectedPopUpCard == null) {
				addDisconnectedPopUp(root, device);
			}
			else {
				updateDisconnectedPopUp(root, device);
			}
		}
		
		public void updateHeader(String deviceName, int scrollY) {
			// The recorded post-layout height takes precedence over a possibly zero measured
			// height.
			int baseheight = mHeaderContainer.getMeasuredHeight();
			if (mHeaderContainerHeight != -1) {
				baseheight = mHeaderContainerHeight;
			}
			int actionBarHeight = ((DeviceDetailActivity)getActivity()).getActionBarHeightPx();
			if (actionBarHeight > 0) {
				// With actionBar a=56, header base=200: scrollY 0 gives (112-200)/56 ≈ -1.57,
				// clamped to 0; scrollY 144 gives 1. The factor rises from 0 to 1 as scrollY goes
				// from 88 to 144.
				float f = (actionBarHeight*2 + scrollY - baseheight)*1f/((actionBarHeight)*1f);
				float factor = Math.min(1f, Math.max(0, f));

				// Nothing happens when the clamped factor is unchanged, so repeated scroll events
				// at the extremes cost nothing.
				if (mFactor != factor) {
					mFactor = factor;
					// Any positive factor fades the header out over 300 ms, and a factor of 0
					// fades it back in. A running animation is cancelled first so two fades do not
					// fight.
					if (mAlpha != 0 && factor > 0) {
						mAlpha = 0f;
						if (mAnimator != null)
							mAnimator.cancel();
						mAnimator = mHeaderContainer.animate().alpha(mAlpha).setDuration(300);
						mAnimator.start();
					} else if (mAlpha != 1 && factor <= 0) {
						mAlpha= 1f;
						if (mAnimator != null)
							mAnimator.cancel();
						mAnimator = mHeaderContainer.animate().alpha(mAlpha).setDuration(300);
						mAnimator.start();
					}
					((DeviceDetailActivity) getActivity()).setTitlePrimaryColor(deviceName, factor);
				}
			}
		}
		
		private void addHeader(View root, Device<?> device) {
			Log.v(TAG, "Add header");
			// Clearing first prevents a second header view after the container is reused.
			mHeaderContainer.removeAllViews();
			Product p = mPluginManager.getProductForDevice(device);
			mHeaderCard = p.getDeviceDetailHeader(device, getActivity().getApplicationContext());
			mHeaderCard.setProduct(p);
			mHeaderContainer.addView(mHeaderCard.getCardContentsView(LayoutInflater.from(getActivity())));	
		}
		
		private void updateHeader(View root, Device<?> device) {
			Log.d(TAG, "Update header");
			// The header view is re-added when the container lost it, for example in a recreated
			// view.
			if (mHeaderContainer.getChildCount() == 0) {
				Log.d(TAG, "adding view");
				mHeaderContainer.addView(mHeaderCard.getCardContentsView(LayoutInflater.from(getActivity())));
			}
			mHeaderCard.updateContentView(device);
		}
		
		public int getStatusBarHeight(){
			int result = 0;
			// Looks up the platform's status bar dimension; if the resource id is not found, 0 is
			// returned.
			int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0)
			{
				result = getActivity().getResources().getDimensionPixelSize(resourceId);
			}
			return result;
		}

		private void addDisconnectedPopUp(View root, Device<?> device) {
			mDisconnectedPopUpContainer.removeAllViews();
			Product p = mPluginManager.getProductForDevice(device);	
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The pop-up is told the usable screen height, excluding the status bar.
			int displayHeight = metrics.heightPixels - getStatusBarHeight();
			// The card gets the application context and the container it is shown in.
			mDisconnectedPopUpCard = new DeviceDisconnetcedPopUpCard(getActivity().getApplicationContext(), mDisconnectedPopUpContainer);
			mDisconnectedPopUpCard.setDevice(device);
			mDisconnectedPopUpCard.setDisplayHeight(displayHeight);
			mDisconnectedPopUpCard.setProduct(p);
			mDisconnectedPopUpContainer.addView(mDisconnectedPopUpCard.getCardContentsView(LayoutInflater.from(getActivity())));	
		}
		
		/**
		 * Re-adds the pop-up view if the container is empty, then refreshes it with the device.
		 */
		private void updateDisconnectedPopUp(View root, Device<?> device) {
			if (mDisconnectedPopUpContainer.getChildCount() == 0) {
				Log.d(TAG, "adding view");
				mDisconnectedPopUpContainer.addView(mDisconnectedPopUpCard.getCardContentsView(LayoutInflater.from(getActivity())));
			}
			mDisconnectedPopUpCard.updateContentView(device);
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
			// The id is read each time a loader is created, so a restart after switching to the
			// parent queries the parent row.
			return new CursorLoader(getActivity(), DeviceContentProvider.DEVICES_ID_URI(mDeviceId), null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			getActivity().invalidateOptionsMenu();
			// An empty cursor means the device row is gone. Unless a removal was chosen, the
			// failure screen replaces this one after 500 ms, carrying the product.
			if(!cursor.moveToFirst()) {
				final FailedToConnectDeviceFragment failedToConnectDeviceFragment = new FailedToConnectDeviceFragment();
				
				Bundle args = new Bundle();
				args.putSerializable(FailedToConnectDeviceFragment.ARG_PRODUCT, mProduct);
				failedToConnectDeviceFragment.setArguments(args);
				if(!mDeletingDevice) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								// The activity may be gone by the time the delayed task runs, and
								// a commit after state save throws IllegalStateException, which is
								// logged instead of crashing.
								if(getActivity() != null) {
									((DeviceDetailActivity)getActivity()).replaceFragment(failedToConnectDeviceFragment);
								}
							}
							catch (IllegalStateException e) {
								Log.e(TAG, "Exception  occurred during fragment commit "+e.getMessage());
							}
						}
					}, 500);
				}
				return;
			}
			
			Device<?> device = mPluginManager.getDeviceForCursor(cursor);
			// Logical parents and standalone devices are shown directly. A child redirects the
			// loader to its parent, and the next load fills the view.
			if (device.isLogicalParent()) {
				fillView(device, getView());
			}
			else if(device.hasLogicalParent()) {
				mDeviceId = mPluginManager.getDeviceForInternalId(device.parent_id)._id;
				getLoaderManager().restartLoader(0, null, this);
			}
			else {
				fillView(device, getView());
			}
			// Only DrakeProduct instances reach the update offer here.
			if(mProduct instanceof DrakeProduct && isCheckOTAProcess) {
				checkDownloadAvailability();
			}
		}
		
		/**
		 * Runs the delayed switch to the failure screen posted from onLoadFinished.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				
				}
			}
		};
		
		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {}
		
		/**
		 * Offers an update dialog when the cached version is newer than the primary's software
		 * version. This requires both devices of the pair to be GATT-connected, no transfer in
		 * progress, and at least 15 min (900,000 ms) since the last offer.
		 */
		private void checkDownloadAvailability(){
			if(BuildConfig.DEBUG){
				Log.d(TAG,"checking download availability");
			}
			DrakeProduct.DrakePair pair=new DrakeProduct.DrakePair(getActivity(),(Device) mDevice);
			Device primaryDevice=pair.getPrimaryDevice();
			Device secondary=pair.getSecondaryDevice();
			long lastNotificationTime= LoopPreference.get().getLastOtaNotificationTime(getActivity());
			long currentTime=System.currentTimeMillis();
			long deltaInTime=currentTime-lastNotificationTime;
			boolean start15Minute;
			long fifteenMinutes = 15*60*1000;
			start15Minute=deltaInTime > fifteenMinutes;
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "Last ota notification type :- " + start15Minute);
			}
			if(start15Minute&&primaryDevice!=null&&secondary!=null
					&&!TextUtils.isEmpty(((DrakeBundle)primaryDevice.productBundle).availableDownloadVersion)
					&&((DrakeBundle)primaryDevice.productBundle).transferState!= DrakeBundle.TransferState.TransferInProgress
					&&primaryDevice.enablerConnectionState.gattState == ConnectionState.CONNECTED
					&&secondary.enablerConnectionState.gattState==ConnectionState.CONNECTED
					&&VersionUtil.versionIsNewer(primaryDevice.slowBundle.softwareVersion, ((DrakeBundle)primaryDevice.productBundle).availableDownloadVersion)){

				String message = getResources().getString(R.string.ota_notification_text);
				String title = getResources().getString(R.string.firmware_update_is_available);
				String positiveButtonText = getResources().getString(R.string.ok_button_text);
				// The offer time is stored before the dialog is shown, so the 15 min throttle
				// starts even if the user dismisses it.
				LoopPreference.get().setLastOtaNotificationTime(getActivity(),currentTime);
				// A completed download changes the wording from "update available" to "ready to
				// upgrade".
				if(((DrakeBundle)primaryDevice.productBundle).downloadInProgress == DrakeBundle.DownloadStatus.Completed){
					message=getResources().getString(com.jalbebex.loop.plugin.miscplugin.R.string.set_to_upgrade_verve_one);
					 title=getResources().getString(com.jalbebex.loop.plugin.miscplugin.R.string.update_ready);
					positiveButtonText=getResources().getString(com.jalbebex.loop.plugin.miscplugin.R.string.upgrade_button);
				}
				final DrakeProduct.DrakePair drakePair=pair;
				// An existing dialog only gets a new title and message; its buttons and listeners
				// stay as first built.
				if(mAlertDialog!=null){
					mAlertDialog.setTitle(title);
					mAlertDialog.setMessage(message);
				}else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(title);
					builder.setMessage(message)
						.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
							// Accepting opens OtaActivity with the pair and product.
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Intent intent = new Intent(getActivity(),OtaActivity.class);
								intent.putExtra("device_pair",drakePair);
								intent.putExtra("product",mProduct);
								getActivity().startActivity(intent);



							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					mAlertDialog=builder.create();
				}
				mAlertDialog.show();
			}
		}
		
		private void updateCards(Device<?> device) {
			if (mEnabledCards != null) {
				for (BaseDeviceDetailCard card : mEnabledCards) {
					if (card != null) {
						card.updateContentView(device);
					}
				}
			}
		}
		
		private void drawCards(List<BaseDeviceDetailCard> enabledCards) {
			
			// Cards need the activity for inflating and animations, so drawing stops if the
			// fragment is detached.
			if (getActivity() == null) return;
			mCardsList.removeAllViews();
			if (enabledCards != null) {
				for (int i=0; i<enabledCards.size(); i++) {
					BaseDeviceDetailCard card = enabledCards.get(i);
					if (card != null) {
						// Each draw picks a new random animation for the card.
						card.setAnimation(CardUtils.getRandomCardAnimation());
						View v = card.getCardContentsView(LayoutInflater.from(getActivity()));
						if (v != null) {
							if(!mCardAlreadyAnimated) {
								Animation animation=AnimationUtils.loadAnimation(getActivity(), 
										card.getAnimation());
								// The animation is staggered by 75 ms per index: the fourth card,
								// at index 3, starts after 225 ms.
								animation.setStartOffset(i*75);
								v.startAnimation(animation);
							}
							View frame = v.findViewById(com.jalbebex.loop.plugin.miscplugin.R.id.frame);
							// The last card's frame gets a background without a divider, so no
							// line follows the final card.
							if (frame != null && i == enabledCards.size()-1) {
								frame.setBackgroundResource(R.drawable.card_selector_no_divider);
							}

							mCardsList.addView(v);
						}
					}
				}
				
				// The entrance animations are then skipped on later draws.
				mCardAlreadyAnimated = true;
			}
		}


	    private boolean haveNetworkConnection() {
	        boolean haveConnectedWifi = false;
	        boolean haveConnectedMobile = false;

	        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        // Only networks typed WIFI or MOBILE count; the method returns true if any of them is
	        // connected.
	        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	        for (NetworkInfo ni : netInfo) {
	            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	                if (ni.isConnected())
	                    haveConnectedWifi = true;
	            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	                if (ni.isConnected())
	                    haveConnectedMobile = true;
	        }
	        return haveConnectedWifi || haveConnectedMobile;
	    }
}
