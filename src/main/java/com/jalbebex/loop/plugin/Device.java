/*
 * Maps one row of the devices table, reached through a ContentResolver and DeviceContentProvider,
 * to an object whose product-specific part is a JSON bundle of type T. fromCursor builds an
 * instance from a row, and save writes selected columns back, inserting when _id is null and
 * updating otherwise. A first successful insert also records a not_registered token for the device
 * in shared preferences, can log an analytics event, and sends a local ACTION_DEVICE_ADDED
 * broadcast. Rows can be grouped under a logical parent row through parent_id, and delete unlinks
 * siblings and removes that parent before deleting this row and broadcasting
 * ACTION_DEVICE_REMOVED.
 */
package com.jalbebex.loop.plugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.voice.AlexaProductID;
import com.jalbebex.framework.voice.DeviceToken;
import com.jalbebex.framework.voice.alexa.utility.Util;
import com.jalbebex.framework.voice.global.Constants;
import com.jalbebex.loop.bluetooth.BTClassHelper;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.device.EnablerConnectionState;
import com.jalbebex.loop.device.PairState;
import com.jalbebex.loop.provider.DeviceContentProvider;
import com.jalbebex.loop.util.Log;
import com.jalbebex.loop.util.SqliteUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Device<T> implements Serializable {

	private static final long serialVersionUID = 5414219007817307913L;

	/**
	 * Local broadcast action sent when a new device has been inserted into
	 * the database.
	 */
	public static final String ACTION_DEVICE_ADDED = "device_added";
	
	/**
	 * Local broadcast action sent when a device has been deleted from the
	 * database.
	 */
	public static final String ACTION_DEVICE_REMOVED = "device_removed";

	public static final String ACTION_DEVICE_VERSION_UPDATED = "device_version_updated";

	public static final String EXTRA_DEVICE_VERSION = "device_version";

	public static final String EXTRA_DISCOVERY_ACTION = "discovery_action";

	public static final String EXTRA_PHONE_LOCATION = "phone_location";

	public static final String TABLE_NAME = "devices";

	/**
	 * Column with the database ID for this device.
	 */
	public static final String COLUMN_ID = "_id";

	/**
	 * Column with the ID of the parent device.
	 */
	public static final String COLUMN_PARENT_ID = "parent_id";

	/**
	 * Column with the device's friendly name.
	 */
	public static final String COLUMN_FRIENDLY_NAME = "friendly_name";

	/**
	 * Column with the device's product name.
	 */
	public static final String COLUMN_PRODUCT_NAME = "product_name";

	/**
	 * Column with the device's product-specific ID.
	 */
	public static final String COLUMN_PRODUCT_SPECIFIC_ID = "product_specific_id";

	/**
	 * Column with the device's product-specific name.
	 */
	public static final String COLUMN_PRODUCT_SPECIFIC_NAME = "product_specific_name";


	/**
	 * Column with the device's peer-specific ID.
	 */

	public static final String COLUMN_PEER_SPECIFIC_ID = "peer_specific_id";


	/**
	 * Column with whether the product is sticky, stored as 1 or 0.
	 */
	public static final String COLUMN_IS_STICKY = "sticky";

	/**
	 * Column with {@link PairState#name()}.
	 */
	public static final String COLUMN_PAIR_STATE = "pair_state";

	/**
	 * Column with {@link ConnectionState#name()}.
	 */
	public static final String COLUMN_CONNECTION_STATE = "connect_state";

	/**
	 * Column with a boolean stored as a string of whether the user needs to
	 * set up the product. Defaults to true.
	 */
	public static final String COLUMN_SETUP_REQUIRED = "setup_required";

	/**
	 * Column with the {@link Date} the device was last seen.
	 */
	public static final String COLUMN_LAST_SEEN_DATE = "last_seen_date";

	/**
	 * Column with the {@link Date} the product was added to the database.
	 */
	public static final String COLUMN_ADD_DATE = "add_date";

	/**
	 * Column with the {@link Date} the details were last changed in the
	 * database.
	 */
	public static final String COLUMN_CHANGE_DATE = "change_date";

	/**
	 * Column with {@link EnablerConnectionState} as JSON.
	 */
	public static final String COLUMN_ENABLER_CONNECTION_STATE = "enaber_conn_state";

	/**
	 * Column with {@link Device#fastBundle} as JSON.
	 */
	public static final String COLUMN_FAST_BUNDLE = "bundle_fast";

	/**
	 * Column with {@link Device#slowBundle} as JSON.
	 */
	public static final String COLUMN_SLOW_BUNDLE = "bundle_slow";

	/**
	 * Column with {@link Device#productBundle} as JSON.
	 */
	public static final String COLUMN_PRODUCT_BUNDLE = "bundle_product";

	/**
	 * Columns without the slow and product bundles.
	 */
	public static final String[] FAST_COLUMNS = { COLUMN_ID, COLUMN_FRIENDLY_NAME,
		COLUMN_PRODUCT_NAME, COLUMN_PRODUCT_SPECIFIC_ID,
		COLUMN_PRODUCT_SPECIFIC_NAME, COLUMN_IS_STICKY, COLUMN_PAIR_STATE,
		COLUMN_CONNECTION_STATE, COLUMN_SETUP_REQUIRED,
		COLUMN_LAST_SEEN_DATE, COLUMN_FAST_BUNDLE, COLUMN_ENABLER_CONNECTION_STATE, COLUMN_PARENT_ID};

	/**
	 * GENERIC_COLUMNS is the 13 FAST_COLUMNS plus the slow bundle, and ALL_COLUMNS adds the
	 * product bundle, for 15 columns. None of these arrays lists the peer id, add date or change
	 * date columns.
	 */
	public static final String[] GENERIC_COLUMNS = ObjectArrays.concat(
		FAST_COLUMNS, COLUMN_SLOW_BUNDLE);
	public static final String[] ALL_COLUMNS = ObjectArrays.concat(
		GENERIC_COLUMNS, COLUMN_PRODUCT_BUNDLE);

	private static final String TAG = "LoopUI."
		+ Device.class.getSimpleName();
	/**
	 * Add any custom classes that should be serialized.
	 */
	private static final Gson GSON = new GsonBuilder()
		.registerTypeAdapter(EnableState.class, EnableState.DESERIALIZER)
		.create();
	/**
	 * Null means the row has not been stored yet, and save uses this to choose between insert and
	 * update.
	 */
	public Long _id;
	/**
	 * Null or 0 means the device has no logical parent (see hasLogicalParent).
	 */
	public Long parent_id;
	public String friendlyName;
	public String productName;
	public String productSpecificId;
	public String productSpecificName;
	public String peerSpecificId;
	public boolean isSticky;
	public PairState pairState;
	public ConnectionState connectionState;
	/**
	 * Defaults to true for new objects and is stored as the text "true" or "false".
	 */
	public boolean setupRequired = true;
	public Date lastSeenDate;
	public Date addDate;
	public Date changeDate;
	/**
	 * After fromCursor this is never null, because a null JSON result is replaced with a new
	 * instance.
	 */
	public EnablerConnectionState enablerConnectionState = new EnablerConnectionState();
	public T productBundle;
	public String productType;
	public FastBundle fastBundle;

	public SlowBundle slowBundle;

	/**
	 * Transient, so Java serialization skips them. They are fetched once, on the first successful
	 * insert in save, and then reused.
	 */
	private transient SharedPreferences sharedPreferences;
	private transient SharedPreferences.Editor editor;

	public static <T> Device<T> fromCursor(Cursor cursor,
										   Class<T> productClass) {
		Device<T> bluetoothDevice = new Device<T>();
		// Every column is looked up by name with getColumnIndexOrThrow, so the cursor must include
		// each column read here, including the peer id and both bundle columns. Otherwise
		// IllegalArgumentException is thrown. Add and change dates are not read.
		bluetoothDevice._id = cursor.getLong(cursor
			.getColumnIndexOrThrow(COLUMN_ID));
		bluetoothDevice.parent_id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PARENT_ID));
		bluetoothDevice.friendlyName = cursor.getString(cursor
			.getColumnIndexOrThrow(COLUMN_FRIENDLY_NAME));
		bluetoothDevice.productName = cursor.getString(cursor
			.getColumnIndexOrThrow(COLUMN_PRODUCT_NAME));
		bluetoothDevice.productSpecificId = cursor.getString(cursor
			.getColumnIndexOrThrow(COLUMN_PRODUCT_SPECIFIC_ID));
		bluetoothDevice.productSpecificName = cursor.getString(cursor
			.getColumnIndexOrThrow(COLUMN_PRODUCT_SPECIFIC_NAME));
		bluetoothDevice.peerSpecificId = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_PEER_SPECIFIC_ID));
		// Stored as 1 or 0 by save; any nonzero value reads as true.
		bluetoothDevice.isSticky = cursor.getInt(cursor
			.getColumnIndexOrThrow(COLUMN_IS_STICKY)) != 0;
		bluetoothDevice.pairState = PairState.fromDbString(cursor
			.getString(cursor.getColumnIndexOrThrow(COLUMN_PAIR_STATE)));
		bluetoothDevice.connectionState = ConnectionState.fromDbString(cursor
			.getString(cursor
				.getColumnIndexOrThrow(COLUMN_CONNECTION_STATE)));
		// parseBoolean returns true only for "true", ignoring case. Null or any other text gives
		// false, so a missing value reads as false even though the field defaults to true.
		bluetoothDevice.setupRequired = Boolean.parseBoolean(cursor
			.getString(cursor.getColumnIndexOrThrow(COLUMN_SETUP_REQUIRED)));
		bluetoothDevice.lastSeenDate = SqliteUtil
			.dateFromTimeString(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_LAST_SEEN_DATE)));

		// Gson returns null for null JSON text, which is why the null check follows.
		bluetoothDevice.enablerConnectionState = GSON.fromJson(
			cursor.getString(
				cursor.getColumnIndexOrThrow(COLUMN_ENABLER_CONNECTION_STATE)),
			EnablerConnectionState.class);

		if(bluetoothDevice.enablerConnectionState == null) {
			bluetoothDevice.enablerConnectionState = new EnablerConnectionState();
		}

		bluetoothDevice.fastBundle = GSON.fromJson(
			cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FAST_BUNDLE)),
			FastBundle.class);
		bluetoothDevice.slowBundle = GSON.fromJson(
			cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SLOW_BUNDLE)),
			SlowBundle.class);

		// The product bundle is parsed only when a class is given; with null it stays null and the
		// column is not touched.
		if (productClass != null) {
			bluetoothDevice.productBundle = GSON
				.fromJson(
					cursor.getString(cursor
						.getColumnIndexOrThrow(COLUMN_PRODUCT_BUNDLE)),
					productClass);
		}

		return bluetoothDevice;
	}

	/**
	 * Insert this Device instance into the database, or update it if it
	 * already has an ID.
	 *
	 * @param columnsToSave Columns to save; all columns when none are given.
	 */
	public void save(Context context, String... columnsToSave) {


		Log.d(TAG," device is added to db");

		ContentResolver contentResolver = context.getContentResolver();

		ContentValues contentValues = new ContentValues();
		HashSet<String> columns;
		// A null or empty argument list selects ALL_COLUMNS. Otherwise only the named columns are
		// written, and names that match no column are ignored.
		if (columnsToSave == null || columnsToSave.length == 0) {
			columns = Sets.newHashSet(ALL_COLUMNS);
		} else {
			columns = Sets.newHashSet(columnsToSave);
		}

		if(columns.contains(COLUMN_PARENT_ID)) {
			// Written even when parent_id is null, which stores a SQL null.
			contentValues.put(COLUMN_PARENT_ID, parent_id);
		}

		// A null friendly name is skipped, so an update never clears a stored name.
		if (columns.contains(COLUMN_FRIENDLY_NAME)
			&& friendlyName != null) {
			contentValues.put(COLUMN_FRIENDLY_NAME, friendlyName);
		}
		if (columns.contains(COLUMN_PRODUCT_NAME)) {
			contentValues.put(COLUMN_PRODUCT_NAME, productName);
		}
		if (columns.contains(COLUMN_PRODUCT_SPECIFIC_ID)) {
			contentValues.put(COLUMN_PRODUCT_SPECIFIC_ID,
				productSpecificId);
		}
		if (columns.contains(COLUMN_PRODUCT_SPECIFIC_NAME)) {
			contentValues.put(COLUMN_PRODUCT_SPECIFIC_NAME,
				productSpecificName);
		}
		if (columns.contains(COLUMN_PEER_SPECIFIC_ID)) {
			contentValues.put(COLUMN_PEER_SPECIFIC_ID,
					peerSpecificId);
		}
		if (columns.contains(COLUMN_IS_STICKY)) {
			// Written as 1 or 0, which fromCursor reads back with a nonzero test.
			contentValues.put(COLUMN_IS_STICKY, isSticky ? 1 : 0);
		}
		if (columns.contains(COLUMN_PAIR_STATE)) {
			// The enum's name() is stored, or null when unset; fromCursor reads it back through
			// PairState.fromDbString.
			contentValues.put(COLUMN_PAIR_STATE, pairState == null ? null
				: pairState.name());
		}
		if (columns.contains(COLUMN_CONNECTION_STATE)) {
			contentValues.put(COLUMN_CONNECTION_STATE, connectionState == null ? null
				: connectionState.name());
		}
		if (columns.contains(COLUMN_SETUP_REQUIRED)) {
			contentValues.put(COLUMN_SETUP_REQUIRED,
				Boolean.valueOf(setupRequired).toString());
		}
		if (columns.contains(COLUMN_LAST_SEEN_DATE)) {
			contentValues.put(COLUMN_LAST_SEEN_DATE,
				SqliteUtil.timeStringFromDate(lastSeenDate));
		}

		if (columns.contains(COLUMN_ENABLER_CONNECTION_STATE)) {
			contentValues.put(COLUMN_ENABLER_CONNECTION_STATE,
				GSON.toJson(enablerConnectionState));
		}

		if (columns.contains(COLUMN_FAST_BUNDLE)) {
			contentValues.put(COLUMN_FAST_BUNDLE,
				GSON.toJson(fastBundle));
		}
		if (columns.contains(COLUMN_SLOW_BUNDLE)) {
			contentValues.put(COLUMN_SLOW_BUNDLE,
				GSON.toJson(slowBundle));
		}
		if (columns.contains(COLUMN_PRODUCT_BUNDLE)) {
			contentValues.put(COLUMN_PRODUCT_BUNDLE,
				GSON.toJson(productBundle));
		}

		if (_id == null) {
			// Inserting for the first time.
			Uri uri = contentResolver.insert(
				DeviceContentProvider.DEVICES_URI, contentValues);
			// A null Uri means the insert did not produce a row. In that case no token is written,
			// _id stays null and no broadcast is sent.
			if (uri != null) {
				//  device is inserted so record a not_registered token for it in the preferences
				Log.d(TAG,"product name="+productName);
				// Preferences and editor are fetched lazily and cached in the transient fields for
				// later inserts on this instance.
				if(sharedPreferences == null) {
					sharedPreferences = Util.getPreferences(context);
					editor = sharedPreferences.edit();
				}

				HashMap<String, DeviceToken> deviceTokenMap = new HashMap<>();
				// The stored value is a JSON map from productSpecificId to DeviceToken; when
				// nothing is stored the default keeps the first branch below.
				String deviceTokens = sharedPreferences.getString("pref_device_tokens_map","");
				DeviceToken deviceToken;
				Gson gson = new Gson();
				// With no stored map, product name or product-specific id, the existing map is
				// kept if present and a new token is made. It is marked not_registered, and an
				// event is sent, only when a product name exists. Otherwise the token is looked up
				// by productSpecificId. A missing token or one with a null registration status is
				// reset to not_registered with an event, and a token that already has a status is
				// left unchanged with no event.
				if(TextUtils.isEmpty(deviceTokens) || TextUtils.isEmpty(productName) || TextUtils.isEmpty(productSpecificId)) {
					if (!TextUtils.isEmpty(deviceTokens)) {
						deviceTokenMap = gson.fromJson(deviceTokens,new TypeToken<HashMap<String,DeviceToken>>(){}.getType());
					}
					deviceToken = new DeviceToken();
					if (!TextUtils.isEmpty(productName)) {
						deviceToken.setBtDeviceName(productName);
						deviceToken.setAmazonReg("not_registered");
						sendEvent(context,productSpecificName, productSpecificId);
					}
				}else {
					deviceTokenMap = gson.fromJson(deviceTokens,new TypeToken<HashMap<String,DeviceToken>>(){}.getType());
					deviceToken = deviceTokenMap.get(productSpecificId);
					if(deviceToken == null) {
						deviceToken = new DeviceToken();
						deviceToken.setBtDeviceName(productName);
						deviceToken.setAmazonReg("not_registered");
						sendEvent(context,productSpecificName, productSpecificId);
					}else {
						if(deviceToken.getAmazonReg() == null) {
							deviceToken.setBtDeviceName(productName);
							deviceToken.setAmazonReg("not_registered");
							sendEvent(context,productSpecificName, productSpecificId);
						}
					}
				}
				// In every branch the token goes back under productSpecificId, and commit writes
				// synchronously before the added broadcast goes out.
				deviceTokenMap.put(productSpecificId,deviceToken);
				String deviceTokensMapStr = gson.toJson(deviceTokenMap);
				editor.putString("pref_device_tokens_map", deviceTokensMapStr);
				editor.commit();


				// The row id is parsed from the returned Uri, so later save calls on this object
				// take the update path.
				_id = ContentUris.parseId(uri);

				Intent intent = new Intent();
				intent.setAction(Device.ACTION_DEVICE_ADDED);
				// The extra carries productSpecificId, not the database row id.
				intent.putExtra("com.jalbebex.loop.extra.DEVICE_ID", productSpecificId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			}
		} else {
			// The update writes only the collected columns, to the URI for this row's id.
			contentResolver.update(DeviceContentProvider.DEVICES_ID_URI(_id),
				contentValues, null, null);
		}
	}

	/**
	 * delete a product from DB
	 *
	 * @param ctx
	 */
	public void delete(Context ctx) {
		ContentResolver contentResolver = ctx.getContentResolver();
		// Parent handling runs only for a stored row whose parent_id is nonzero.
		if (_id != null && parent_id != null && parent_id != 0) {

			List<Pair<Long, String>> childrenId = getChildrenIdForSameParent(contentResolver, parent_id);
			// With at most two rows under the parent, every sibling other than this row has its
			// parent_id reset to 0. With more rows an error is logged and no sibling is changed.
			// The parent row is deleted in both cases. For example, with parent 7 and children 3
			// and 4, deleting 3 sets 4's parent_id to 0, then deletes row 7 and then row 3.
			if(childrenId != null && childrenId.size() <= 2) {
				for (Pair<Long, String> pairedDevice : childrenId) {
					if (_id.longValue() != pairedDevice.first) {
						updateParentId(contentResolver, pairedDevice.first, 0);
					}
				}
			}else {
				Log.e(TAG,"Logical parent is messed up for device " + _id);
			}

			contentResolver.delete(DeviceContentProvider.DEVICES_ID_URI(parent_id), null, null);
		}

		if(_id != null) {
			contentResolver.delete(DeviceContentProvider.DEVICES_ID_URI(_id), null, null);
			// The removal broadcast is sent only when a row was targeted, and it carries
			// productSpecificId.
			notifyPhysicalDeviceRemoval(ctx, productSpecificId);
		}
	}

	private void updateParentId(ContentResolver contentResolver, long editedId, long parentId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_PARENT_ID, parentId);
		contentResolver.update(DeviceContentProvider.DEVICES_ID_URI(editedId),
				contentValues, null, null);
	}

	private void notifyPhysicalDeviceRemoval(Context context, String physicalDeviceId) {
		Intent intent = new Intent();
		String action = Device.ACTION_DEVICE_REMOVED;
		intent.setAction(action);
		intent.putExtra("com.jalbebex.loop.extra.DEVICE_ID", physicalDeviceId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public List<Pair<Long, String>> getChildrenIdForSameParent(ContentResolver contentResolver, long parent_id) {
		// Returns (row id, product-specific id) pairs for rows whose parent_id equals the
		// argument. The list is empty when the query returns null or matches nothing, and the
		// cursor is closed in finally.
		String[] selectionArgs = new String[]{String.valueOf(parent_id)};
		Cursor cursor = contentResolver.query(DeviceContentProvider.DEVICES_URI, null, Device.COLUMN_PARENT_ID+ "=?", selectionArgs, null);
		List<Pair<Long, String>> ids = new ArrayList<>();
		if(cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Long deviceId = cursor.getLong(cursor.getColumnIndexOrThrow(Device.COLUMN_ID));
					String deviceAddress = cursor.getString(cursor.getColumnIndexOrThrow(Device.COLUMN_PRODUCT_SPECIFIC_ID));
					ids.add(new Pair<>(deviceId, deviceAddress));
				}
			} finally {
				cursor.close();
			}
		}
		return ids;
	}

	public List<Device<T>> getChildren(ContentResolver contentResolver, Class<T> productClass) {
		// Uses the same parent_id query keyed by this row's _id, but builds full Device objects
		// through fromCursor, so the query must return every column fromCursor reads.
		String[] selectionArgs = new String[]{String.valueOf(this._id)};
		Cursor cursor = contentResolver.query(DeviceContentProvider.DEVICES_URI, null, Device.COLUMN_PARENT_ID + "=?", selectionArgs, null);
		List<Device<T>> children = new ArrayList<>();
		if(cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Device<T> device = Device.fromCursor(cursor, productClass);
					children.add(device);
				}
			} finally {
				cursor.close();
			}
		}
		return children;
	}

	public boolean isLogicalParent() {
		// A logical parent stores its own row id, formatted by BTClassHelper.longToMacAddress, as
		// its product-specific id.
		return this.productSpecificId.equals(BTClassHelper.longToMacAddress(this._id));
	}

	public boolean hasLogicalParent() {
		// Zero is treated the same as null: no parent.
		return this.parent_id != null && this.parent_id != 0;
	}


	/**
	 * Sending Event to firebase  for device added, device name, device mac id, product id, timezone, language
	 */
	private void sendEvent(Context context,String deviceName,String MacId){
		// Callers pass productSpecificName and productSpecificId. The time zone is described in
		// English, and the event is logged only when both values are non-empty and the name does
		// not contain the excluded marker text.
		String zone = TimeZone.getDefault()
				.getDisplayName(Locale.ENGLISH);
		if (!TextUtils.isEmpty(deviceName)
				&& !TextUtils.isEmpty(MacId)
				&& !deviceName.contains("AppVerveOnes")) {
			// The bundle holds the mapped product name, the id passed in, a product id from the
			// singleton lookup, the time zone and the configuration locale as text.
			String productName = Constants.getProductName(deviceName);
			Bundle bundle = new Bundle();
			bundle.putString("device_name", productName);
			bundle.putString("device_mac_id", MacId);
			bundle.putString("device_product_id", AlexaProductID.getInstance().getProductID(deviceName));
			bundle.putString("system_time_zone", zone);
			bundle.putString("system_locale", context.getResources().getConfiguration().locale + "");
			android.util.Log.d(TAG, "Firebase Event bundle from Device =" + bundle);
			FirebaseAnalytics.getInstance(context).logEvent("added_device",
					bundle);
		}
	}


}
