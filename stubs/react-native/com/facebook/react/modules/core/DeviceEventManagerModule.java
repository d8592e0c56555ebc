// Stand-in for React Native (the host): see README.
package com.facebook.react.modules.core;

/**
 * Holds just the emitter interface, unlike React Native's class, which is itself a native module.
 */
public class DeviceEventManagerModule {
  /** The JavaScript side's event emitter, handed to the context by the host. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
