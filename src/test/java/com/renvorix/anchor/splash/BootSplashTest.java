/*
 * Checks the visibility status AnchorBootSplash reports while MainActivity's splash is shown,
 * hidden at once or faded out, and checks that hide resolves true even when no splash was shown.
 * status reads getVisibilityStatus, which these tests see as visible, transitioning or hidden.
 */
package com.renvorix.anchor.splash;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Promise;
import com.renvorix.anchor.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The boot splash MainActivity installs, and AnchorBootSplash's hide and status. Every test ends
 * with the splash hidden, the state the module's static splash keeps between them.
 */
@RunWith(RobolectricTestRunner.class)
public class BootSplashTest {
  private static String status() {
    return (String) AppDriver.call("AnchorBootSplash", "getVisibilityStatus").getValue();
  }

  @Test
  public void hideWithoutAShownSplashResolvesAtOnce() {
    // No activity has been launched, so no splash exists, yet hide still resolves true.
    Promise hide = AppDriver.host().call("AnchorBootSplash", "hide", false);
    assertEquals("resolved true", AppDriver.await(hide, null).toString());
    assertEquals("hidden", status());
  }

  @Test
  public void splashStaysUntilHidden() {
    AppDriver.launch();
    assertEquals("visible", status());
    assertEquals("resolved true", AppDriver.call("AnchorBootSplash", "hide", false).toString());
    assertEquals("hidden", status());
  }

  @Test
  public void fadingSplashIsTransitioning() {
    AppDriver.launch();
    Promise hide = AppDriver.host().call("AnchorBootSplash", "hide", true);
    String[] status = {"visible"};
    // Idles until the status leaves visible and keeps the value it saw, so the test can check that
    // the status was transitioning and had not jumped straight to hidden. The one-element array
    // lets the lambda store that value.
    AppDriver.idleUntil(() -> !(status[0] = status()).equals("visible"));
    assertEquals("transitioning", status[0]);
    assertEquals("resolved true", AppDriver.await(hide, null).toString());
    assertEquals("hidden", status());
  }
}
