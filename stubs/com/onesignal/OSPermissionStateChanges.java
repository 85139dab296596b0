// Stand-in for OneSignal's notification permission change.
package com.onesignal;

public class OSPermissionStateChanges {
}
