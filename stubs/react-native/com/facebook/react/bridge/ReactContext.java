// Stand-in for React Native (the host): see README.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

public class ReactContext extends ContextWrapper {
  private Activity currentActivity;
  private RCTDeviceEventEmitter eventEmitter;

  public ReactContext(Context base) { super(base); }
  /**
   * This only returns the emitter that was set, cast to the type asked for. React Native gives a
   * proxy for any JavaScript module.
   */
  public <T> T getJSModule(Class<T> moduleInterface) { return moduleInterface.cast(eventEmitter); }
  public Activity getCurrentActivity() { return currentActivity; }

  public void onHostResume(Activity activity) { currentActivity = activity; }

  /** The host hands in the JavaScript side's emitter. */
  public void setEventEmitter(RCTDeviceEventEmitter eventEmitter) { this.eventEmitter = eventEmitter; }
}
