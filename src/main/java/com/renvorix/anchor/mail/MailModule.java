/*
 * Exposes a React Native method that opens the system chooser with a prepared email. It builds an
 * ACTION_SEND_MULTIPLE intent and sets a mailto: selector on it, so that mail apps are offered.
 * Optional entries in the options map become the subject, body, recipient and attachment extras.
 * Attachments are turned into URIs, and read access is granted to each app that can take the
 * intent. Every outcome settles the promise exactly once, either resolve or reject.
 */
package com.renvorix.anchor.mail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MailModule extends ReactContextBaseJavaModule {
  
  public MailModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name, so renaming it breaks callers.
    return "Mail";
  }

  /**
   * Any option key that is absent or null is skipped. The promise resolves once the chooser is
   * shown, not when mail is sent.
   */
  @ReactMethod
  public void mail(final ReadableMap options, final Promise promise) {
    try {
      Context context = getReactApplicationContext();
      
      // Create the base sendIntent
      Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      
      // Create selector intent with mailto: scheme
      Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
      
      // Set the selector on the send intent
      sendIntent.setSelector(selectorIntent);
      
      if (options.hasKey("subject") && !options.isNull("subject")) {
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, options.getString("subject"));
      }
      
      if (options.hasKey("body") && !options.isNull("body")) {
        String body = options.getString("body");
        
        // A missing isHTML key means plain text; when true, the markup is turned into styled text
        // by Html.fromHtml.
        boolean isHTML = options.hasKey("isHTML") && options.getBoolean("isHTML");
        if (isHTML) {
          sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        } else {
          sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
      }
      
      if (options.hasKey("recipients") && !options.isNull("recipients")) {
        // Each array element is read as a string; a non-string element throws and is caught by the
        // outer Throwable handler.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, readableArrayToStringArray(options.getArray("recipients")));
      }
      
      if (options.hasKey("ccRecipients") && !options.isNull("ccRecipients")) {
        sendIntent.putExtra(Intent.EXTRA_CC, readableArrayToStringArray(options.getArray("ccRecipients")));
      }
      
      if (options.hasKey("bccRecipients") && !options.isNull("bccRecipients")) {
        sendIntent.putExtra(Intent.EXTRA_BCC, readableArrayToStringArray(options.getArray("bccRecipients")));
      }
      
      if (options.hasKey("attachments") && !options.isNull("attachments")) {
        ReadableArray attachments = options.getArray("attachments");
        int length = attachments.size();
        
        // Get list of apps that can handle this intent
        PackageManager pm = context.getPackageManager();
        // Matching apps are looked up before the attachments are processed, so the loop below can
        // grant every app access to each URI.
        List<ResolveInfo> apps = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < length; i++) {
          ReadableMap attachmentItem = attachments.getMap(i);
          try {
            Uri resourceUri;
            
            // When an item has both keys, path wins.
            if (attachmentItem.hasKey("path") && !attachmentItem.isNull("path")) {
              String path = attachmentItem.getString("path");
              File file = new File(path);
              
              if (!file.exists()) {
                // The first bad attachment ends the whole call, and no chooser is shown; grants
                // already given to earlier URIs stay in place.
                promise.reject("E_NOT_FOUND", "Attachment file does not exist: " + path);
                return;
              }
              
              // The authority is the app package name plus ".provider". A FileProvider with that
              // authority, and with paths covering the file, must be declared, or this throws and
              // lands in the catch below.
              resourceUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            } else if (attachmentItem.hasKey("uri") && !attachmentItem.isNull("uri")) {
              String uriStr = attachmentItem.getString("uri");
              // The string is passed through as given and is not checked for existence.
              resourceUri = Uri.parse(uriStr);
            } else {
              promise.reject("E_NOT_FOUND", "Attachment must have either a path or uri");
              return;
            }
            
            uris.add(resourceUri);
            
            // Grant read permission to each app that can handle the intent; sending needs no write
            for (ResolveInfo app : apps) {
              context.grantUriPermission(app.activityInfo.packageName, resourceUri, 
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
          } catch (Exception e) {
            promise.reject("E_NOT_FOUND", "Failed to process attachment: " + e.getMessage());
            return;
          }
        }
        
        // This flag hands read access to whichever app is picked in the chooser.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      }

      // Launch the mail intent with a chooser
      PackageManager packageManager = context.getPackageManager();
      packageManager.queryIntentActivities(sendIntent, 0);

      String chooserTitle = "Send Mail";
      // Without a custom title, the chooser shows "Send Mail".
      if (options.hasKey("customChooserTitle") && !options.isNull("customChooserTitle")) {
        chooserTitle = options.getString("customChooserTitle");
      }
      Intent chooser = Intent.createChooser(sendIntent, chooserTitle);
      // NEW_TASK is required because the context here is the application context, not an Activity.
      chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      
      try {
        context.startActivity(chooser);
        promise.resolve(null);
      } catch (Exception e) {
        promise.reject("E_FAILED", "Failed to start email activity: " + e.getMessage());
      }
    } catch (Throwable e) {
      // Catching Throwable keeps errors from escaping the bridge unanswered and turns them into a
      // rejection.
      promise.reject("E_UNKNOWN_ERROR", "Unexpected error: " + e.getMessage());
    }
  }

  /**
   * Copies the bridge array into a Java String array of the same length, in the same order, for
   * the recipient extras.
   */
  private String[] readableArrayToStringArray(ReadableArray readableArray) {
    String[] array = new String[readableArray.size()];
    for(int i = 0; i < readableArray.size(); i++) {
      array[i]= readableArray.getString(i);
    }
    return array;
  }
}
