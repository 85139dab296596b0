package com.ellarex.androidapp;

import android.app.Application;

import com.ellarex.analytics.MPLAnalytics;
import com.onesignal.OneSignal;

public class MPLApplication extends Application {
  private static MPLApplication instance;
  private static MPLAnalytics analytics;

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    analytics = new MPLAnalytics(this);
    OneSignal.init(this);
  }

  public static MPLApplication getInstance() {
    return instance;
  }

  public static MPLAnalytics getAnalytics() {
    return analytics;
  }
}
