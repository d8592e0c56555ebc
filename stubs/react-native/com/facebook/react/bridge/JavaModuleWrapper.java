// Stand-in for React Native (the host): see README.
package com.facebook.react.bridge;

import java.lang.reflect.Method;

/** The bridge: calls a module's @ReactMethod by name, private ones too. */
public class JavaModuleWrapper {
  public static void invoke(NativeModule module, String methodName, Object... args) throws Exception {
    for (Method method : module.getClass().getDeclaredMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
          && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        method.invoke(module, args);
        return;
      }
    }
    throw new NoSuchMethodException(methodName);
  }
}
