// Stand-in for the CleverTap analytics SDK (no registry serves it): a device id made once and kept,
// events and profile pushes written to the log (tag "CleverTap").
package com.clevertap.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class CleverTapAPI {
  private static CleverTapAPI instance;
  private final String deviceId;

  private CleverTapAPI(Context context) {
    SharedPreferences store = context.getSharedPreferences("clevertap", Context.MODE_PRIVATE);
    if (!store.contains("device_id")) store.edit().putString("device_id", "__" + UUID.randomUUID()).apply();
    deviceId = store.getString("device_id", null);
  }

  public static synchronized CleverTapAPI getDefaultInstance(Context context) {
    if (instance == null) instance = new CleverTapAPI(context.getApplicationContext());
    return instance;
  }

  public String getCleverTapID() {
    return deviceId;
  }

  public String getCleverTapAttributionIdentifier() {
    return deviceId;
  }

  /**
   * Nothing is sent anywhere here, whereas the CleverTap SDK queues events for upload to its
   * servers.
   */
  public void pushEvent(String eventName, Map<String, Object> properties) {
    Log.i("CleverTap", "event " + eventName + " " + properties);
  }

  public void pushProfile(Map<String, Object> profile) {
    Log.i("CleverTap", "profile " + profile);
  }
}
