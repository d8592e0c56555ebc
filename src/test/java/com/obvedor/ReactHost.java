/*
 * Plays the bridge for tests. It builds a React context whose current activity is a resumed
 * Robolectric activity, registers itself as the event emitter and keeps the one module SAJPackage
 * returns. Each call reaches a method by name through JavaModuleWrapper and then drains the main
 * looper, so the BluFi client's posted callbacks and the device's replies have run by the time
 * call returns. Events and promise outcomes share one log in the order they happen.
 */
package com.obvedor;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** React Native's side (context, bridge, JavaScript) for the example and the tests, and their device. */
class ReactHost implements RCTDeviceEventEmitter {
  /** Each event and each settled promise, in order. */
  final List<String> log = new ArrayList<>();
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final NativeModule module;

  ReactHost() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context.onHostResume(activity);
    // The context's getJSModule casts and returns this emitter, so each event the module emits
    // ends up in emit.
    context.setEventEmitter(this);
    module = new SAJPackage().createNativeModules(context).get(0);
  }

  @Override
  public void emit(String eventName, Object data) {
    // Maps print through the Arguments map's toString, giving lines like
    // SAJEvent_DEVICE_CONNECTION {message=STATE_CONNECTED, status=0}.
    log.add(eventName + " " + data);
  }

  /** Calls a method as JavaScript would, then runs what was posted to the main looper. */
  void call(String method, Object... args) throws Exception {
    JavaModuleWrapper.invoke(module, method, args);
    // idle runs what is due now, including tasks that those tasks post, so one call plays out a
    // whole write, reply and callback exchange; delayed tasks wait for idleFor.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The user allows what startScan asked for. */
  static void grantPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
  }

  static final String ADDRESS = "24:0A:C4:00:00:01";

  static Esp32Device esp32() {
    return new Esp32Device(ADDRESS, "BLUFI_DEVICE", -48, new Esp32Device.Network("HomeWiFi", "a4:2b:b0:11:22:33", -40),
        new Esp32Device.Network("Office", "a4:2b:b0:44:55:66", -71));
  }

  static WritableMap wifi(String ssid) {
    WritableMap config = Arguments.createMap();
    config.putString("ssid", ssid);
    config.putString("password", "secret123");
    return config;
  }

  static WritableArray numbers(int... values) {
    WritableArray array = Arguments.createArray();
    for (int value : values) {
      array.pushInt(value);
    }
    return array;
  }

  /**
   * Settlements go into the same log as events so tests can check their relative order; a
   * rejection reads, for example, postCustomData rejected -1:Failed .
   */
  Promise promise(String method) {
    return new Promise() {
      @Override
      public void resolve(Object value) {
        log.add(method + " resolved");
      }

      @Override
      public void reject(String code, String message) {
        log.add(method + " rejected " + code + ":" + message);
      }
    };
  }
}
