/*
 * Keeps the "is_widget_added" flag in the "product_pref" preferences in step with whether any
 * instance of this widget exists, and hands each widget update to UpdateWidgetService as queued
 * work. onUpdate sets the flag, and onReceive clears it on the disabled broadcast. The preferences
 * and editor are cached lazily on the instance.
 */
package com.jalbebex.loop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BatteryAppWidgetProvider extends AppWidgetProvider {

    /**
     * Created by whichever callback runs first, so both paths check for null.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor mEditor;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches to onUpdate and the other callbacks first, so the cleanup
        // below runs after that dispatch.
        super.onReceive(context, intent);

        // The action must not be null. The flag is cleared only once the last instance of
        // this widget is removed.
        if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            if (null == sharedPreferences) {
                sharedPreferences = context.getSharedPreferences("product_pref", Context.MODE_PRIVATE);
            }
            if (null == mEditor) {
                mEditor = sharedPreferences.edit();
            }
            mEditor.putBoolean("is_widget_added", false).commit();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // All redraw work is queued to the service rather than done here.
        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        UpdateWidgetService.enqueueWork(context, intent);

        if (null == sharedPreferences) {
            sharedPreferences = context.getSharedPreferences("product_pref", Context.MODE_PRIVATE);
        }

        if (null == mEditor) {
            mEditor = sharedPreferences.edit();
        }

        // Writes only while the flag is unset, so not every update commits.
        if (!sharedPreferences.getBoolean("is_widget_added", false)) {
            mEditor.putBoolean("is_widget_added", true).commit();
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
}
