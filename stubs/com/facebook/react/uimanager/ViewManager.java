// Stand-in for React Native's ViewManager: native views for JavaScript. This app's packages have none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
