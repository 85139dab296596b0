// Stand-in for OneSignal's subscription change.
package com.onesignal;

public class OSSubscriptionStateChanges {
  public OSSubscriptionState to;
  public OSSubscriptionState from;
}
