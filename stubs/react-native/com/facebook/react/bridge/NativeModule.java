// Stand-in for React Native (the host): see README.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
