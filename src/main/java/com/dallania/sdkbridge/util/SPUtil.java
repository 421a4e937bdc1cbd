/*
 * Stores and reads values in one private preferences file, keeping booleans as booleans and every
 * other value as its string form.
 */
package com.dallania.sdkbridge.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Booleans and strings in one SharedPreferences file, the same whichever context of the app is
 * passed.
 */
public class SPUtil {
    private static final String FILE_NAME = "sdkbridge_sp";

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            // Numbers and other non-boolean values are saved as strings, so they must be read back
            // with a non-boolean default.
            editor.putString(key, String.valueOf(object));
        }
        // apply writes to disk asynchronously, but get sees the new value at once.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        }
        // A null default comes back as the string "null".
        return sp.getString(key, String.valueOf(defaultObject));
    }
}
