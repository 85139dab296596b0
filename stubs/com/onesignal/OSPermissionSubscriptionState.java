// Stand-in for OneSignal's device state: a is the subscription state.
package com.onesignal;

public class OSPermissionSubscriptionState {
  public OSSubscriptionState a;
}
