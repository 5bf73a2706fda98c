package auth;

import androidx.biometric.BiometricPrompt.PromptInfo;

import com.facebook.react.bridge.ReactApplicationContext;

import keystore.KeystoreManager;

/**
 * Makes the prompt for one keystore operation. The operation itself stays with the keystore
 * manager; the prompt needs only the context and what to show.
 */
public abstract class AuthPromptFactory {
  public static AuthPrompt create(ReactApplicationContext context, KeystoreManager keystoreManager, PromptInfo promptInfo) {
    return new AuthPrompt(context, promptInfo);
  }
}
