package com.ellarex.androidapp.utils;

public final class Constant {
  /** App-cloning and virtual-space apps. */
  public static final String[] BANNED_APPS = {
      "com.lbe.parallel.intl", "com.parallel.space.lite", "com.parallel.space.pro",
      "com.excelliance.dualaid", "com.ludashi.dualspace", "com.applisto.appcloner",
      "com.jumobile.multiapp", "com.polestar.super.clone", "com.lody.virtual", "io.va.exposed",
      "com.dualspace.multispace.android", "com.clone.android.dual.space"
  };

  private Constant() {
  }
}
