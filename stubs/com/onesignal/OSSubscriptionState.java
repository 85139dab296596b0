// Stand-in for OneSignal's subscription state.
package com.onesignal;

public class OSSubscriptionState {
  public String userId;
  public String pushToken;

  /** Subscribed: the device has a push token. */
  public boolean getSubscribed() {
    return pushToken != null;
  }

  @Override public String toString() {
    return "{userId=" + userId + ", pushToken=" + pushToken + ", subscribed=" + getSubscribed() + "}";
  }
}
