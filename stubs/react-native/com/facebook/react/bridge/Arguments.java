// Stand-in for React Native (the host): see README.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gives plain HashMap and ArrayList objects, where React Native's Arguments creates native-backed
 * ones.
 */
public class Arguments {
  public static WritableMap createMap() { return new JavaOnlyMap(); }
  public static WritableArray createArray() { return new JavaOnlyArray(); }

  private static class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
    public String getString(String name) { return (String) get(name); }
    public void putString(String key, String value) { put(key, value); }
    public void putInt(String key, int value) { put(key, value); }
    public void putMap(String key, ReadableMap value) { put(key, value); }
    public void putArray(String key, ReadableArray value) { put(key, value); }
  }

  private static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    public int getInt(int index) { return ((Number) get(index)).intValue(); }
    public void pushInt(int value) { add(value); }
    public void pushMap(ReadableMap map) { add(map); }
  }
}
