/*
 * Keeps a history as one JSON array string in the app preferences under history_items. addItem
 * reads the whole array, appends an entry with title, value, cause and a timestamp, and writes the
 * array back.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryStore {

    AppPreferences prefs;

    public HistoryStore(Context context){
        prefs = AppPreferences.getInstance(context);
    }


    private void saveItems(JSONArray jdata){
        prefs.prefsEditor.putString("history_items", jdata.toString()).apply();

    }

    public void addItem(String pageName, String pageValue, String cause) throws JSONException {
        JSONArray jdata = getItems();
        JSONObject historyItem = new JSONObject();
        historyItem.put("title", pageName);
        historyItem.put("value", pageValue);
        historyItem.put("cause", cause);
        Calendar calendar = Calendar.getInstance();

        // Locale.ENGLISH keeps the timestamp in ASCII digits whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.ENGLISH);
        String currDate = formatter.format(calendar.getTime());
        historyItem.put("date", currDate);

        jdata.put(historyItem);
        saveItems(jdata);

    }

    public JSONArray getItems() throws JSONException{
        // Until something is saved, the default "[]" yields an empty array.
        String history_items = prefs.prefs.getString("history_items", "[]");
        return new JSONArray(history_items);
    }
}
