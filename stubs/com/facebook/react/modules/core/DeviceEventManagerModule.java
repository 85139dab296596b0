// Stand-in for React Native's DeviceEventManagerModule: the event emitter JS listens to.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
