package com.renvorix.anchor.sharefile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

/**
 * Shares a file the app wrote through the system chooser; each call settles its promise exactly
 * once.
 */
public class ShareFile extends ReactContextBaseJavaModule {

  public ShareFile(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "ShareFile";
  }

  @ReactMethod
  public void share(final String path, final String mimeType, final Promise promise) {
    try {
      Context context = getReactApplicationContext();
      File file = new File(path);
      if (!file.exists()) {
        promise.reject("E_NOT_FOUND", "File does not exist: " + path);
        return;
      }

      // The same provider as MailModule's attachments; a file outside its paths throws.
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType(mimeType);
      sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
      sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      Intent chooser = Intent.createChooser(sendIntent, null);
      // addFlags keeps the read grant the chooser took over from sendIntent.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(chooser);
      // Resolves once the chooser opens, not when the file is actually shared.
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("E_FAILED", "Failed to share file: " + e.getMessage());
    }
  }
}
