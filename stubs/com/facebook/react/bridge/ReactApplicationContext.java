// Stand-in for React Native's ReactApplicationContext: the application's context, which tracks the
// current activity as activities resume, tells LifecycleEventListeners about resume, pause and
// destroy, and runs work on one background thread, the native-modules thread.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReactApplicationContext extends ContextWrapper {
  private final List<LifecycleEventListener> mListeners = new CopyOnWriteArrayList<>();
  private final ExecutorService mNativeModulesThread = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "mqt_native_modules");
    thread.setDaemon(true);
    return thread;
  });
  private volatile Activity mCurrentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mListeners.add(listener);
  }

  public void runOnNativeModulesQueueThread(Runnable runnable) {
    mNativeModulesThread.execute(runnable);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
    for (LifecycleEventListener listener : mListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause(Activity activity) {
    for (LifecycleEventListener listener : mListeners) {
      listener.onHostPause();
    }
  }

  /** Only the current activity's end is the host's; an activity already left behind just goes. */
  public void onHostDestroy(Activity activity) {
    if (activity != mCurrentActivity) {
      return;
    }
    mCurrentActivity = null;
    for (LifecycleEventListener listener : mListeners) {
      listener.onHostDestroy();
    }
  }
}
