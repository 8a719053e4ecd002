/*
 * Static helpers over one private preferences file named after the package. init must run before
 * any read or write, because the field starts out null. Writes use apply, which updates memory at
 * once and saves to disk in the background.
 */
package tj.formula55.global.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. A null String value removes its key.
 */
public class SharedPref {
    private static SharedPreferences mSharedPref;

    public static void init(Context context) {
        mSharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }

    public static void write(String key, String value) {
        mSharedPref.edit().putString(key, value).apply();
    }

    /**
     * Reading a key with a getter of a different type than the one it was written with throws
     * ClassCastException.
     */
    public static int read(String key, int defValue) {
        return mSharedPref.getInt(key, defValue);
    }

    public static void write(String key, int value) {
        mSharedPref.edit().putInt(key, value).apply();
    }

    public static long read(String key, long defValue) {
        return mSharedPref.getLong(key, defValue);
    }

    public static void write(String key, long value) {
        mSharedPref.edit().putLong(key, value).apply();
    }
}
