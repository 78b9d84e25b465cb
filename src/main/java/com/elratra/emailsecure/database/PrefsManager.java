/*
 * Reads and writes single typed values in Android SharedPreferences. Each call names both the
 * preferences file and the key, and opens that file in private mode. Every save uses commit, which
 * writes before returning, so a save blocks its caller until the write finishes. A missing key
 * loads as a fixed default: an empty string, 0, 0L, false, or null for string sets. The constants
 * give callers the file names and keys to pass in.
 */
package com.elratra.emailsecure.database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefsManager {

    /**
     * Held for the manager's whole life; it is used only to open preference files.
     */
    private Context context;
    /**
     * File names passed as filename, each a separate preferences file.
     */
    public static final String USER_FILENAME = "user";
    public static final String USER_TO_FOLDER_FILENAME = "user_to_folder";

    /**
     * Keys used inside those files.
     */
    public static final String CURRENT_ACTION = "current_action";
    public static final String CURRENT_ACCOUNT = "current_account";
    public static final String FAKE_PASSWORD = "fake_password";
    public static final String SYNCHRONIZATION = "synchronization";

    public static final String CURRENT_SERVER_MESSAGE_ID = "CURRENT_SERVER_MESSAGE_ID";
    public static final String PING_INTERVAL = "ping_interval";
    public static final String NEED_PING_SERVERS = "need_ping_servers";

    public PrefsManager(Context context) {
        this.context = context;
    }

    public void saveText(String filename, String key, String value) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, value);
        // commit writes synchronously, unlike apply; its boolean result is not passed back.
        ed.commit();
    }

    public String loadText(String filename, String key) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // An absent key reads as an empty string, the same as a stored empty string.
        return sPref.getString(key, "");
    }

    public void saveInt(String filename, String key, int value) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    public int loadInt(String filename, String key) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // An absent key reads as 0, indistinguishable from a stored 0.
        return sPref.getInt(key, 0);
    }

    public void saveLong(String filename, String key, long value) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putLong(key, value);
        ed.commit();
    }

    public long loadLong(String filename, String key) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return sPref.getLong(key, 0);
    }

    public void saveSet(String filename, String key, Set<String> value) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putStringSet(key, value);
        ed.commit();
    }

    public Set<String> loadSet(String filename, String key) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // Unlike the other loaders, an absent key gives null here, so callers must check before
        // use.
        return sPref.getStringSet(key, null);
    }

    public void saveBoolean(String filename, String key, boolean value) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public boolean loadBoolean(String filename, String key) {
        SharedPreferences sPref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // An absent key reads as false.
        return sPref.getBoolean(key, false);
    }


}
