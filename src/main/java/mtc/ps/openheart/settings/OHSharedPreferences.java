/*
 * Wraps one private SharedPreferences file with typed read and write helpers that supply fixed
 * defaults. Each write opens its own editor and applies it, so the new value can be read at once
 * while the disk write finishes in the background.
 */
package mtc.ps.openheart.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Context's SharedPreferences of the given file name. Absent values read as "" (strings),
 * false (booleans) and -1 (ints).
 */
public class OHSharedPreferences {
    private SharedPreferences sharedPreferences;

    public OHSharedPreferences(String fileName, Context context) {
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String readString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void writeString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public boolean readBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void writeBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public int readInt(String key) {
        // A stored -1 cannot be told apart from a missing key.
        return sharedPreferences.getInt(key, -1);
    }

    public void writeInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void clearAllData() {
        // Removes every key in this file only; other preference files are untouched.
        sharedPreferences.edit().clear().apply();
    }
}
