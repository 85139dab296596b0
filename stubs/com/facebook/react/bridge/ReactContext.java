// Stand-in for React Native's ReactContext: its JS modules write what JS would get to the log.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
  public ReactContext(Context base) {
    super(base);
  }

  /**
   * Other interfaces throw ClassCastException here, unlike React Native.
   */
  public <T> T getJSModule(Class<T> moduleInterface) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (eventName, data) -> Log.i("ReactNative", "emit " + eventName + " " + data);
    return moduleInterface.cast(emitter);
  }
}
