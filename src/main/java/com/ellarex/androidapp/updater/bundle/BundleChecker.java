package com.ellarex.androidapp.updater.bundle;

import android.content.Context;

import com.ellarex.securepreferences.MPreferences;

public final class BundleChecker {
  private BundleChecker() {
  }

  /** The version of the downloaded bundle, 0 while none is saved. */
  public static int getSavedVersion() {
    return MPreferences.getInt("shared_pref_react_bundle_version_code", 0, false);
  }

  public static boolean useAssetBundle(Context context) {
    return getSavedVersion() == 0;
  }
}
