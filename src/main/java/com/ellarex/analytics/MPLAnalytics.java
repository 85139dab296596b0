package com.ellarex.analytics;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;

import java.util.Map;

/** The app's analytics, over CleverTap. */
public class MPLAnalytics {
  private final CleverTapAPI cleverTap;

  public MPLAnalytics(Context context) {
    cleverTap = CleverTapAPI.getDefaultInstance(context);
  }

  public String getCleverTapId() {
    return cleverTap.getCleverTapID();
  }

  public String getCleverTapAttributionIdentifier() {
    return cleverTap.getCleverTapAttributionIdentifier();
  }

  public void pushEvent(String eventName, Map<String, Object> properties) {
    cleverTap.pushEvent(eventName, properties);
  }

  public void pushProfile(Map<String, Object> profile) {
    cleverTap.pushProfile(profile);
  }
}
