/*
 * Supplies React Native with a single host that is built with the application and returned
 * unchanged by getReactNativeHost. The host's package list holds four packages with their own
 * classes plus one inline package that creates four native modules directly and contributes no
 * views.
 */
package com.renvorix.anchor;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.renvorix.anchor.crypto.CryptoModule;
import com.renvorix.anchor.keystore.AnchorKeyStore;
import com.renvorix.anchor.mail.MailModule;
import com.renvorix.anchor.print.PrintPackage;
import com.renvorix.anchor.prompt.PromptModule;
import com.renvorix.anchor.referrer.AnchorReferrerPackage;
import com.renvorix.anchor.sharefile.ShareFilePackage;
import com.renvorix.anchor.splash.AnchorBootSplashPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app: its React Native host and the packages of native modules JavaScript calls.
 */
public class MainApplication extends Application implements ReactApplication {
  /**
   * Built once per application instance, so every caller of getReactNativeHost shares this host
   * and its package list.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(
          new AnchorBootSplashPackage(),
          new ShareFilePackage(),
          new PrintPackage(),
          new AnchorReferrerPackage(),
          // The modules that have no package of their own.
          new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
              // Each module is built with the same React context passed in; the keystore module
              // comes from a static factory rather than a constructor.
              return Arrays.asList(
                  new CryptoModule(reactContext),
                  new MailModule(reactContext),
                  new PromptModule(reactContext),
                  AnchorKeyStore.withWarming(reactContext));
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
              // This package adds no native views, only modules.
              return Collections.emptyList();
            }
          });
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
