/*
 * Creates and versions the SQLite file that holds the device table used by the provider. Android's
 * open-helper calls onCreate the first time the file is opened, and onUpgrade when
 * DATABASE_VERSION is raised above the stored version. The schema is built from Device's table and
 * column constants, so renaming one of them changes the SQL here. The change_date trigger is
 * created together with the table.
 */
package com.jalbebex.loop.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalbebex.loop.plugin.Device;

/**
 * The "devices" table, one column per Device.COLUMN_*. add_date and change_date are kept by
 * SQLite itself: set on insert, and change_date refreshed on each update.
 */
public class DeviceSqliteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "devices.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which drops the table and every
     * stored device.
     */
    private static final int DATABASE_VERSION = 1;

    public DeviceSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Device.TABLE_NAME + " ("
                + Device.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Device.COLUMN_PARENT_ID + " INTEGER DEFAULT 0, "
                + Device.COLUMN_FRIENDLY_NAME + " TEXT, "
                + Device.COLUMN_PRODUCT_NAME + " TEXT, "
                + Device.COLUMN_PRODUCT_SPECIFIC_ID + " TEXT, "
                + Device.COLUMN_PRODUCT_SPECIFIC_NAME + " TEXT, "
                + Device.COLUMN_PEER_SPECIFIC_ID + " TEXT, "
                + Device.COLUMN_IS_STICKY + " INTEGER DEFAULT 0, "
                + Device.COLUMN_PAIR_STATE + " TEXT, "
                + Device.COLUMN_CONNECTION_STATE + " TEXT, "
                + Device.COLUMN_SETUP_REQUIRED + " TEXT DEFAULT 'true', "
                + Device.COLUMN_LAST_SEEN_DATE + " TEXT, "
                + Device.COLUMN_ADD_DATE + " TEXT DEFAULT (datetime('now')), "
                + Device.COLUMN_CHANGE_DATE + " TEXT DEFAULT (datetime('now')), "
                + Device.COLUMN_ENABLER_CONNECTION_STATE + " TEXT, "
                + Device.COLUMN_FAST_BUNDLE + " TEXT, "
                + Device.COLUMN_SLOW_BUNDLE + " TEXT, "
                + Device.COLUMN_PRODUCT_BUNDLE + " TEXT)");
        // After each UPDATE the trigger rewrites change_date of the same row, matched by id.
        // SQLite leaves recursive triggers off by default, so this inner UPDATE does not fire the
        // trigger again.
        db.execSQL("CREATE TRIGGER devices_change_date AFTER UPDATE ON " + Device.TABLE_NAME
                + " BEGIN UPDATE " + Device.TABLE_NAME + " SET " + Device.COLUMN_CHANGE_DATE
                + " = datetime('now') WHERE " + Device.COLUMN_ID + " = NEW." + Device.COLUMN_ID + "; END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated: the table is recreated empty with the current schema and trigger.
        // Dropping the table also drops its trigger, so onCreate can create the trigger again
        // without a name clash.
        db.execSQL("DROP TABLE IF EXISTS " + Device.TABLE_NAME);
        onCreate(db);
    }
}
