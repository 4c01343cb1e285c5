/*
 * Base class that turns ContentProvider calls into transactional hooks for a subclass. Insert,
 * update and delete open the writable database, store it in mDb, and call the matching
 * *InTransaction method between beginTransaction and endTransaction. Query stores the readable
 * database and calls queryNoTransaction. The subclass reads mDb inside its hook, so each public
 * method must assign it before the hook runs. Whether the caller is a sync adapter is read from
 * the URI and handed both to the write hooks and to notifyChange.
 */
package com.jalbebex.loop.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider over one SQLite database. Each write runs in its own transaction on mDb and,
 * when it changed rows, notifies observers of the URI; queries run outside a transaction.
 */
public abstract class SqLiteContentProvider extends ContentProvider {

    /** Query parameter a sync adapter adds to its URIs. */
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    private SQLiteOpenHelper mOpenHelper;

    /**
     * Shared with subclasses and reassigned on every call; it is meant to be read only from within
     * the hook that the current call invoked.
     */
    protected SQLiteDatabase mDb;

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter);

    protected abstract Cursor queryNoTransaction(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database file is opened lazily by the first insert,
        // update, delete or query.
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    private boolean callerIsSyncAdapter(Uri uri) {
        // parseBoolean is true only for "true" in any letter case, and a missing parameter gives
        // null and thus false. So "?caller_is_syncadapter=TRUE" counts as a sync adapter and "=1"
        // does not.
        return Boolean.parseBoolean(uri.getQueryParameter(CALLER_IS_SYNCADAPTER));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            result = insertInTransaction(uri, values, callerIsSyncAdapter(uri));
            // If the hook throws, this line is skipped and endTransaction rolls the insert back;
            // the exception then leaves insert before any notification.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // A null URI means nothing was inserted, so observers are not woken.
        if (result != null) {
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs, callerIsSyncAdapter(uri));
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Zero changed rows means no notification; update and delete share this rule.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs, callerIsSyncAdapter(uri));
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        mDb = mOpenHelper.getReadableDatabase();
        Cursor c = queryNoTransaction(uri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            // Ties the cursor to the request URI, so a later notifyChange on that URI tells the
            // cursor's observers to reload.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /** Observers of the whole table see changes to single rows too (notifyForDescendants). */
    protected void notifyChange(Uri uri) {
        // The third argument is syncToNetwork, so a write made by a sync adapter does not ask for
        // a new sync.
        getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter(uri));
    }
}
