// Stand-in for React Native's Promise: a module's answer to one JavaScript call. It settles once;
// later calls are ignored. The host reads the outcome back.
package com.facebook.react.bridge;

public class Promise {
  private static final String DEFAULT_CODE = "EUNSPECIFIED";

  private boolean mSettled;
  private Object mValue;
  private String mCode;
  private String mMessage;

  public void resolve(Object value) {
    settle(value, null, null);
  }

  public void reject(String code, String message) {
    settle(null, code, message);
  }

  public void reject(String code, Throwable throwable) {
    settle(null, code, throwable.getMessage());
  }

  public void reject(String code, String message, Throwable throwable) {
    settle(null, code, message);
  }

  public void reject(Throwable throwable) {
    settle(null, DEFAULT_CODE, throwable.getMessage());
  }

  private synchronized void settle(Object value, String code, String message) {
    if (mSettled) {
      return;
    }
    mSettled = true;
    mValue = value;
    mCode = code;
    mMessage = message;
    notifyAll();
  }

  public synchronized boolean isSettled() {
    return mSettled;
  }

  /** The resolved value, null when rejected. */
  public synchronized Object getValue() {
    return mValue;
  }

  /** The rejection's code, null when resolved. */
  public synchronized String getCode() {
    return mCode;
  }

  public synchronized String getMessage() {
    return mMessage;
  }

  /** "resolved JSON", "rejected CODE: message", or "pending". */
  @Override
  public synchronized String toString() {
    if (!mSettled) {
      return "pending";
    }
    return mCode == null ? "resolved " + Arguments.toJsonText(mValue) : "rejected " + mCode + ": " + mMessage;
  }
}
