/*
 * Static helpers read and write typed values in one of two private SharedPreferences files of the
 * running application, and the secure flag on each call picks which file. Reads return the
 * caller's default when the key is absent, and every write goes through apply().
 */
package com.ellarex.securepreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellarex.androidapp.MPLApplication;

/** The app's preferences; secure values live in a file of their own, apart from the plain ones. */
public final class MPreferences {
  private MPreferences() {
  }

  /**
   * The file is looked up on every call, so MPLApplication.getInstance() must already be set; the
   * flag only changes the file name, and both files are opened with MODE_PRIVATE.
   */
  private static SharedPreferences get(boolean secure) {
    return MPLApplication.getInstance().getSharedPreferences(secure ? "mpl_secure" : "mpl", Context.MODE_PRIVATE);
  }

  public static String getString(String key, String defaultValue, boolean secure) {
    return get(secure).getString(key, defaultValue);
  }

  public static int getInt(String key, int defaultValue, boolean secure) {
    return get(secure).getInt(key, defaultValue);
  }

  public static boolean getBoolean(String key, boolean defaultValue, boolean secure) {
    return get(secure).getBoolean(key, defaultValue);
  }

  /**
   * apply() updates the in-memory map at once and writes to disk later, so a read in the same
   * process right after sees the new value.
   */
  public static void putString(String key, String value, boolean secure) {
    get(secure).edit().putString(key, value).apply();
  }

  public static void putInt(String key, int value, boolean secure) {
    get(secure).edit().putInt(key, value).apply();
  }

  public static void putBoolean(String key, boolean value, boolean secure) {
    get(secure).edit().putBoolean(key, value).apply();
  }
}
