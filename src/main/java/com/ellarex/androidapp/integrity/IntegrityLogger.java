package com.ellarex.androidapp.integrity;

import com.ellarex.androidapp.MPLApplication;

import java.util.HashMap;

/** Reports integrity failures and the download click to analytics. */
public final class IntegrityLogger {
  private IntegrityLogger() {
  }

  public static void logFailure(int type, String reason) {
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("type", type);
    properties.put("reason", reason);
    MPLApplication.getAnalytics().pushEvent("Integrity Failed", properties);
  }

  public static void logDownloadClicked() {
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("CTA", "Integrity Download");
    MPLApplication.getAnalytics().pushEvent("Button Clicked", properties);
  }
}
