package com.ellarex.androidapp.utils;

import java.util.Arrays;
import java.util.List;

public final class CommonUtils {
  /** Exactly the manifest's uses-permission list. */
  public static final List<String> requestedPermissions = Arrays.asList(
      "android.permission.INTERNET", "android.permission.REQUEST_INSTALL_PACKAGES");

  private CommonUtils() {
  }
}
