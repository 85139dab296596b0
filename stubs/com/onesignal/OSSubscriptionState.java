// Stand-in for OneSignal's subscription state: d is the user id, e the push token.
package com.onesignal;

public class OSSubscriptionState {
  public String d;
  public String e;

  /** Subscribed: the device has a push token. */
  public boolean a() {
    return e != null;
  }

  @Override public String toString() {
    return "{userId=" + d + ", pushToken=" + e + ", subscribed=" + a() + "}";
  }
}
