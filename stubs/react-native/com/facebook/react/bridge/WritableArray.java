// Stand-in for React Native (the host): see README.
package com.facebook.react.bridge;

/**
 * Declares only pushInt and pushMap; React Native's interface also pushes strings, doubles,
 * booleans, nulls and arrays.
 */
public interface WritableArray extends ReadableArray {
  void pushInt(int value);
  void pushMap(ReadableMap map);
}
