/*
 * Serves the devices SQLite table under the com.jalbebex.loop authority. URIs are sorted into the
 * whole table or a single row addressed by id. Insert accepts only the table URI, update accepts
 * only a row URI, and delete and query accept both. Row operations combine the id from the URI
 * with any caller selection, and insertSelectionArg binds that id first. Writes go through the
 * base class's transaction hooks, while queries run outside a transaction. The database comes from
 * DeviceSqliteHelper.
 */
package com.jalbebex.loop.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.jalbebex.loop.util.Log;

public class DeviceContentProvider extends SqLiteContentProvider {

	private static final String TAG = "LoopUI." + DeviceContentProvider.class.getSimpleName();

	public static final Uri DEVICES_URI = Uri.parse("content://com.jalbebex.loop/devices");

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int MATCH_DEVICES = 0;
	private static final int MATCH_DEVICES_ID = 1;

	static {
		sUriMatcher.addURI("com.jalbebex.loop", "devices", MATCH_DEVICES);
		// The pattern matches any single segment, not only digits; a non-numeric segment makes
		// ContentUris.parseId throw NumberFormatException later.
		sUriMatcher.addURI("com.jalbebex.loop", "devices/*", MATCH_DEVICES_ID);
	}

	public static final Uri DEVICES_ID_URI(long id) {
		return DEVICES_URI.buildUpon().appendPath(id + "").build();
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		return new DeviceSqliteHelper(context);
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
		Log.v(TAG, "Insert: " + uri + " (" + values + ")");
		switch (sUriMatcher.match(uri)) {
			case MATCH_DEVICES:
				long id = mDb.insert("devices", null, values);
				// SQLiteDatabase.insert returns -1 on failure, which becomes null here. A new row
				// id of 7 gives the URI devices/7.
				return id < 0 ? null : ContentUris.withAppendedId(uri, id);
			default:
				throw new UnsupportedOperationException("Insert not specified for that uri " + uri);
		}

	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs,
			boolean callerIsSyncAdapter) {
		Log.v(TAG, "Update: " + uri + " (" + values + ")");
		switch (sUriMatcher.match(uri)) {
			case MATCH_DEVICES_ID:
				// The caller's selection is wrapped in parentheses so that an OR inside it cannot
				// widen the match past the id. For example, "a=? OR b=?" becomes "_id=? AND (a=?
				// OR b=?)".
				selection = selection != null ? "_id=? AND (" + selection + ")"
						: "_id=?";
				// The id is prepended because "_id=?" is now the first placeholder in the
				// selection.
				selectionArgs = insertSelectionArg(selectionArgs, ContentUris.parseId(uri) + "");
				return mDb.update("devices", values, selection, selectionArgs);
			default:
				throw new UnsupportedOperationException("Update not specified for that uri " + uri);
		}

	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		Log.v(TAG, "Delete: " + uri);
		switch (sUriMatcher.match(uri)) {
			case MATCH_DEVICES:
				// The caller's selection is passed through unchanged, so a null selection deletes
				// every row in the table.
				return mDb.delete("devices", selection, selectionArgs);
			case MATCH_DEVICES_ID:
				selection = selection != null ? "_id=? AND (" + selection + ")"
						: "_id=?";
				selectionArgs = insertSelectionArg(selectionArgs, ContentUris.parseId(uri) + "");
				return mDb.delete("devices", selection, selectionArgs);
			default:
				throw new UnsupportedOperationException("Delete not specified for that uri " + uri);
		}
	}

	@Override
	protected Cursor queryNoTransaction(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Log.v(TAG,
				"Query: " + uri + " [" + selection + ", "
						+ (selectionArgs == null ? "null" : TextUtils.join(",", selectionArgs)) + "]");
		switch (sUriMatcher.match(uri)) {
			case MATCH_DEVICES:
				return mDb.query("devices", projection, selection, selectionArgs, null, null,
						sortOrder);
			case MATCH_DEVICES_ID:
				selection = selection != null ? "_id=? AND (" + selection + ")"
						: "_id=?";
				selectionArgs = insertSelectionArg(selectionArgs, ContentUris.parseId(uri) + "");
				return mDb.query("devices", projection, selection, selectionArgs, null, null,
						sortOrder);
			default:
				throw new UnsupportedOperationException("Query not specified for that uri " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			default:
				break;
		}
		return null;
	}

	/**
	 * Returns insertArgs followed by selectionArgs. For example, {"x"} with the id "5" becomes
	 * {"5","x"}. When selectionArgs is null, the insertArgs array itself is returned.
	 */
	private String[] insertSelectionArg(String[] selectionArgs, String... insertArgs) {
		if (selectionArgs == null) {
			return insertArgs;
		} else {
			String[] newSelectionArgs = new String[selectionArgs.length + insertArgs.length];
			System.arraycopy(insertArgs, 0, newSelectionArgs, 0, insertArgs.length);
			System.arraycopy(selectionArgs, 0, newSelectionArgs, insertArgs.length, selectionArgs.length);
			return newSelectionArgs;
		}
	}
}
