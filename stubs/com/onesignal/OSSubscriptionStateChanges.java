// Stand-in for OneSignal's subscription change: a is the new state, b the old one.
package com.onesignal;

public class OSSubscriptionStateChanges {
  public OSSubscriptionState a;
  public OSSubscriptionState b;
}
