/*
 * Gives JavaScript three calls: report whether MainActivity is in front and active, close
 * PromptActivity if it is in front, and start PromptActivity in a new task from the application
 * context. The first two depend on which activity is current at the moment of the call.
 */
package com.renvorix.anchor.prompt;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.renvorix.anchor.MainActivity;

public class PromptModule extends ReactContextBaseJavaModule {
  public PromptModule(ReactApplicationContext context){ super(context); }

  @Override
  public String getName(){ return "PromptModule"; }

  @ReactMethod
  public void isMainActive(Promise promise) {
    Activity foregroundActivity = this.getCurrentActivity();
    // Resolves false when there is no current activity or when it is of any other type.
    boolean active = foregroundActivity instanceof MainActivity && ((MainActivity) foregroundActivity).isActive();
    promise.resolve(active);
  }

  @ReactMethod
  public void closePrompt(){
    Activity foregroundActivity = this.getCurrentActivity();
    // Does nothing unless the prompt is the current activity. The finish is posted, so it happens
    // after this method returns.
    if (foregroundActivity instanceof PromptActivity){
      ((PromptActivity) foregroundActivity).closeActivity();
    }
  }

  @ReactMethod
  public void launchPrompt(){
    ReactApplicationContext context = getReactApplicationContext();
    Intent intent = new Intent(context, PromptActivity.class);
    // Required when starting an activity from a non-activity context:
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
