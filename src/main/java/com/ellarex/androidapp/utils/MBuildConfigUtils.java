package com.ellarex.androidapp.utils;

/** This build's values: the cash variant, not debuggable. */
public final class MBuildConfigUtils {
  private MBuildConfigUtils() {
  }

  public static boolean isCashApp() {
    return true;
  }

  public static boolean isDebuggable() {
    return false;
  }

  public static String getBuildFlavor() {
    return "cash";
  }
}
