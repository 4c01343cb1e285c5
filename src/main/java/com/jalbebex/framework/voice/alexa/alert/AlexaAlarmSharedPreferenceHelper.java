/*
 * Stores Alexa alerts as one string in the private "alexa_alert" preferences, each alert as JSON
 * followed by the ";;;" separator. Readers split that string back into AlertItem objects, either
 * all of them or only those of type ALARM. Every change rewrites the whole string:
 * setAllTheAlertItems replaces it, and deleteAlert reads, filters and rewrites it. resetAlerts
 * hands every stored alert to AlexaAlert.
 */
package com.jalbebex.framework.voice.alexa.alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalbebex.framework.voice.utils.BaseContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class AlexaAlarmSharedPreferenceHelper {

    /**
     * StringTokenizer treats each character of this string as a separator, so splitting happens at
     * every single ';' and runs of them yield no empty tokens.
     */
    private static String mDelimiter = ";;;";

    /**
     * Returns "" when the key was never written, which the readers turn into an empty list.
     */
    private static String getPreferenceString(String key) {
        return BaseContext.getBaseContext().getSharedPreferences("alexa_alert", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * commit writes synchronously before returning and reports success as its boolean.
     */
    private static boolean setPreferenceString(String value, String key) {
        SharedPreferences sharedPreferences = BaseContext.getBaseContext().getSharedPreferences("alexa_alert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static ArrayList<AlertItem> getAllTheAlertItems() {
        Log.d("AlexaAlert","getAllTheAlertItems()");
        ArrayList<AlertItem> alertItems = new ArrayList<AlertItem>();
        String alertsString = getPreferenceString("alert_all_tokens");
        Log.d("AlexaAlert","getAllTheAlertItems() getPreferenceString(ALERT_TOKENS)-->tostring()"+alertsString);

        StringTokenizer st = new StringTokenizer(alertsString, mDelimiter);

        while (st.hasMoreTokens()) {
            String message = st.nextToken();

            if( !("").equals(message) ){
                AlertItem alertItemObject = AlertItem.getAlertItemObject(message);
                alertItems.add(alertItemObject);
            }
        }
        Log.d("AlexaAlert","getAllTheAlertItems() alertItems-->tostring()"+alertItems.toString());
        return alertItems;
    }

    public static  ArrayList<AlertItem> getAllTheAlarmItems() {
        Log.d("AlexaAlert","getAllTheAlarmItems()");
        ArrayList<AlertItem> alertItems = new ArrayList<AlertItem>();
        String alertsString = getPreferenceString("alert_all_tokens");
        Log.d("AlexaAlert","getAllTheAlarmItems() getPreferenceString(ALERT_TOKENS)-->tostring()"+alertsString);

        StringTokenizer st = new StringTokenizer(alertsString, mDelimiter);

        while (st.hasMoreTokens()) {
            String message = st.nextToken();

            if( !("").equals(message) ){
                AlertItem alertItemObject = AlertItem.getAlertItemObject(message);
                // Alerts of any other type, such as timers, are parsed but left out.
                if(alertItemObject.getType().equals("ALARM")) {
                    alertItems.add(alertItemObject);
                }
            }
        }
        Log.d("AlexaAlert","getAllTheAlarmItems() alertItems-->tostring()"+alertItems.toString());
        return alertItems;
    }

    public static void setAllTheAlertItems(ArrayList<AlertItem> alertItems) {
        Log.d("AlexaAlert","setAllTheAlertItems()");
        String alertItemString="";
        // Each item is followed by the separator, e.g. alerts A and B give "A;;;B;;;"; an empty
        // list stores "", which reads back as no alerts.
        for (int i = 0; i < alertItems.size(); i++) {
            alertItemString += AlertItem.getJsonString(alertItems.get(i)) + mDelimiter;
        }
        Log.d("AlexaAlert","setAllTheAlertItems() alertItemString------>"+alertItemString);
        setPreferenceString(alertItemString, "alert_all_tokens");
    }

    /**
     * Removes every stored alert whose token equals the given one, not just the first, and
     * rewrites the list even when nothing matched; returns whether any was removed.
     */
    public static boolean deleteAlert(AlertItem alertItem) {
        ArrayList<AlertItem> alertItems = getAllTheAlertItems();
        Iterator<AlertItem> iterator = alertItems.iterator();
        boolean found = false;
        while (iterator.hasNext()) {
            if(iterator.next().getToken().equals(alertItem.getToken())) {
                iterator.remove();
                found = true;
            }
        }

        // Persist the list without the removed alerts
        setAllTheAlertItems(alertItems);
        return found;
    }
    /**
     * Reads the stored list once and passes each alert, in stored order, to AlexaAlert.resetAlert.
     */
    public static void resetAlerts() {
        ArrayList<AlertItem> alertItems = getAllTheAlertItems();
        for(int i=0;i<alertItems.size();i++){
            AlexaAlert.getInstance().resetAlert(alertItems.get(i));
        }
    }
}
