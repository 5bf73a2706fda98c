// Stand-in for React Native's ReactNativeHost and the bridge's native side: it creates the React
// context and the packages' modules once, finds a module by its name, and calls a @ReactMethod by
// name with JSON arguments on the native-modules thread, as JavaScript would.
package com.facebook.react;

import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private final Map<String, NativeModule> mModules = new HashMap<>();
  private ReactApplicationContext mContext;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /** The React context; the first call creates it and every package's modules. */
  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (mContext == null) {
      mContext = new ReactApplicationContext(mApplication);
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(mContext)) {
          mModules.put(module.getName(), module);
        }
      }
    }
    return mContext;
  }

  private synchronized NativeModule getModule(String name) {
    getReactApplicationContext();
    NativeModule module = mModules.get(name);
    if (module == null) {
      throw new IllegalArgumentException("No native module named " + name);
    }
    return module;
  }

  /**
   * Calls moduleName.methodName with JSON values (String, Number, Boolean, JSONObject, JSONArray,
   * JSONObject.NULL) for its parameters before the promise. The promise settles with the method's
   * answer; a method that takes none resolves it with null once it returns. A method that throws
   * rejects it, where JavaScript would see the error.
   */
  public Promise call(String moduleName, String methodName, Object... args) {
    NativeModule module = getModule(moduleName);
    Method method = findMethod(module, methodName);
    Promise promise = new Promise();
    mContext.runOnNativeModulesQueueThread(() -> {
      try {
        Class<?>[] types = method.getParameterTypes();
        boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
        int count = takesPromise ? types.length - 1 : types.length;
        if (args.length != count) {
          throw new IllegalArgumentException(moduleName + "." + methodName + " takes " + count + " arguments, got " + args.length);
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < count; i++) {
          values[i] = Arguments.fromJson(args[i], types[i]);
        }
        if (takesPromise) {
          values[count] = promise;
        }
        method.invoke(module, values);
        if (!takesPromise) {
          promise.resolve(null);
        }
      } catch (Throwable e) {
        Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
        Log.e("ReactNative", moduleName + "." + methodName + " threw", error);
        promise.reject(error);
      }
    });
    return promise;
  }

  private static Method findMethod(NativeModule module, String name) {
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
        return method;
      }
    }
    throw new IllegalArgumentException(module.getName() + " has no @ReactMethod " + name);
  }
}
