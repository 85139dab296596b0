// Stand-in for OneSignal's device state.
package com.onesignal;

public class OSPermissionSubscriptionState {
  public OSSubscriptionState subscriptionStatus;
}
