/*
 * Wraps the application's default SharedPreferences so that string lists can be written and read
 * back by key. Writes go through apply, and reads parse the stored JSON text again on every call.
 */
package com.drarenex.wallpaperscars4k;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Lists of strings kept in the app's SharedPreferences, one JSON array per key, so that any text
 * (commas, spaces, empty strings) comes back unchanged and in order.
 */
public class TinyDB {

    private SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * A key never written gives an empty list.
     */
    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // The default "[]" makes a missing key parse as an empty array. Stored text that is
            // not a JSON array throws in the constructor, and the empty list is returned.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> stringList) {
        // Because apply is used, the disk write happens in the background, but later reads through
        // the same preferences see the new value at once.
        preferences.edit().putString(key, new JSONArray(stringList).toString()).apply();
    }
}
