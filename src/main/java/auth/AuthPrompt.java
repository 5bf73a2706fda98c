package auth;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt.PromptInfo;

import com.facebook.react.bridge.ReactApplicationContext;

import errors.CipherException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * One user authentication: shows the platform BiometricPrompt, built from a PromptInfo, on the main
 * thread over the current activity, and blocks the calling thread (a React method's own thread)
 * until it succeeds, fails or is cancelled.
 */
public class AuthPrompt {
  /**
   * The outcome of an authentication: no error when it succeeded.
   */
  public static final class Result {
    public final CipherException error;

    Result(CipherException error) {
      this.error = error;
    }
  }

  private final ReactApplicationContext context;
  private final PromptInfo info;
  private volatile CountDownLatch done;
  private volatile CancellationSignal cancellation;
  private volatile Result result;

  AuthPrompt(ReactApplicationContext context, PromptInfo info) {
    this.context = context;
    this.info = info;
  }

  /**
   * Shows the prompt and waits for its outcome; getResult and getError report it. Must not be called
   * on the main thread, which shows the prompt.
   */
  public void authenticate(@Nullable BiometricPrompt.CryptoObject crypto) {
    done = new CountDownLatch(1);
    result = null;
    new Handler(Looper.getMainLooper()).post(() -> show(crypto));
    try {
      done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      finish(new Result(new CipherException("Authentication was interrupted", e)));
    }
  }

  private void show(@Nullable BiometricPrompt.CryptoObject crypto) {
    Activity activity = context.getCurrentActivity();
    Context host = activity != null ? activity : context;
    Executor executor = host.getMainExecutor();
    BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authentication) {
        finish(new Result(null));
      }

      @Override
      public void onAuthenticationError(int code, CharSequence message) {
        finish(new Result(errorFor(code, message)));
      }
    };
    try {
      BiometricPrompt.Builder builder = new BiometricPrompt.Builder(host)
          .setTitle(info.getTitle())
          .setConfirmationRequired(info.isConfirmationRequired());
      if (!TextUtils.isEmpty(info.getSubtitle())) {
        builder.setSubtitle(info.getSubtitle());
      }
      if (!TextUtils.isEmpty(info.getDescription())) {
        builder.setDescription(info.getDescription());
      }
      if (info.getAllowedAuthenticators() != 0) {
        builder.setAllowedAuthenticators(info.getAllowedAuthenticators());
      }
      if (info.isDeviceCredentialAllowed()) {
        builder.setDeviceCredentialAllowed(true);
      }
      if (!TextUtils.isEmpty(info.getNegativeButtonText())) {
        builder.setNegativeButton(info.getNegativeButtonText(), executor,
            (dialog, which) -> finish(new Result(errorFor(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, null))));
      }
      cancellation = new CancellationSignal();
      BiometricPrompt prompt = builder.build();
      if (crypto != null) {
        prompt.authenticate(crypto, cancellation, executor, callback);
      } else {
        prompt.authenticate(cancellation, executor, callback);
      }
    } catch (RuntimeException e) {
      finish(new Result(new CipherException("Authentication failed: " + e.getMessage(), e)));
    }
  }

  /**
   * A cancel (user, negative button, system) and a busy sensor have fixed messages that callers
   * compare by identity.
   */
  private static CipherException errorFor(int code, CharSequence message) {
    switch (code) {
      case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
      case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
      case BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON:
        return new CipherException("Authentication was cancelled");
      case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        return new CipherException("Sensor busy");
      default:
        return new CipherException("Authentication failed (" + code + "): " + message);
    }
  }

  /**
   * The first outcome counts.
   */
  private synchronized void finish(Result outcome) {
    if (result == null) {
      result = outcome;
      done.countDown();
    }
  }

  public Result getResult() {
    return result;
  }

  public Throwable getError() {
    Result outcome = result;
    return outcome == null ? null : outcome.error;
  }

  /**
   * Cancels a prompt that is still open; the waiting caller gets the cancel.
   */
  public void recycle() {
    CancellationSignal signal = cancellation;
    if (signal != null) {
      signal.cancel();
    }
  }
}
