// Stand-in for the OneSignal push SDK (no registry serves it).
// It keeps the observers, makes a user id once for this install, and holds the push token that the
// push service hands it through onSubscribed (none until then).
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class OneSignal {
  public interface IdsAvailableHandler {
    void idsAvailable(String userId, String registrationId);
  }

  private static final List<OSSubscriptionObserver> subscriptionObservers = new CopyOnWriteArrayList<>();
  private static final List<OSPermissionObserver> permissionObservers = new CopyOnWriteArrayList<>();
  private static SharedPreferences store;

  public static void init(Context context) {
    store = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
    if (!store.contains("user_id")) store.edit().putString("user_id", UUID.randomUUID().toString()).apply();
  }

  public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
    subscriptionObservers.add(observer);
  }

  public static void addPermissionObserver(OSPermissionObserver observer) {
    permissionObservers.add(observer);
  }

  public static void idsAvailable(IdsAvailableHandler handler) {
    OSSubscriptionState state = currentState();
    handler.idsAvailable(state.userId, state.pushToken);
  }

  public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
    OSPermissionSubscriptionState state = new OSPermissionSubscriptionState();
    state.subscriptionStatus = currentState();
    return state;
  }

  /**
   * Only logs here; OneSignal's sendTags uploads the tags to its servers.
   */
  public static void sendTags(JSONObject tags) {
    Log.i("OneSignal", "sendTags " + tags);
  }

  /** The push service registered this device and gave it a token. */
  public static void onSubscribed(String pushToken) {
    OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges();
    changes.from = currentState();
    store.edit().putString("push_token", pushToken).apply();
    changes.to = currentState();
    for (OSPermissionObserver observer : permissionObservers) {
      observer.onOSPermissionChanged(new OSPermissionStateChanges());
    }
    for (OSSubscriptionObserver observer : subscriptionObservers) {
      observer.onOSSubscriptionChanged(changes);
    }
  }

  private static OSSubscriptionState currentState() {
    OSSubscriptionState state = new OSSubscriptionState();
    state.userId = store.getString("user_id", null);
    state.pushToken = store.getString("push_token", null);
    return state;
  }
}
