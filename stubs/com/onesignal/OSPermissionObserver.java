// Stand-in for OneSignal's permission observer.
package com.onesignal;

public interface OSPermissionObserver {
  void onOSPermissionChanged(OSPermissionStateChanges stateChanges);
}
