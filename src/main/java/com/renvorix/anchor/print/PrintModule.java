/*
 * Prints a file from JavaScript. print rejects at once when there is no current activity or the
 * path does not exist, then, on the UI thread, hands a FileDocumentAdapter to the activity's
 * PrintManager. The print system then calls onLayout, which reports one document of unknown page
 * count, and onWrite, which copies the file's bytes unchanged to the destination, so the file must
 * already be in a printable format.
 */
package com.renvorix.anchor.print;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints a PDF file the app wrote through the current activity's print manager.
 */
public class PrintModule extends ReactContextBaseJavaModule {

  public PrintModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "PrintModule";
  }

  @ReactMethod
  public void print(final String path, final Promise promise) {
    // The print manager is taken from an activity, so with none the promise is rejected before any
    // UI work is posted.
    final Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "There is no activity to print from");
      return;
    }
    final File file = new File(path);
    // Checked before posting, so a missing file never reaches the print system; a file removed
    // later is reported by onWrite to the print system, not to this promise.
    if (!file.exists()) {
      promise.reject("E_NOT_FOUND", "File does not exist: " + path);
      return;
    }
    UiThreadUtil.runOnUiThread(() -> {
      try {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // Null attributes leave the choices to the print dialog; the job is named after the file.
        printManager.print(file.getName(), new FileDocumentAdapter(file), null);
        // Resolves once the job is handed to the print system, not when it is printed.
        promise.resolve(null);
      } catch (Exception e) {
        // The rejection carries the exception itself, so JavaScript sees its message.
        promise.reject("E_PRINT_FAILED", e);
      }
    });
  }

  /**
   * Lays the file out as one document and copies its bytes to the print system.
   */
  static class FileDocumentAdapter extends PrintDocumentAdapter {
    private final File file;

    FileDocumentAdapter(File file) {
      this.file = file;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
      // Layout does no real work, so cancellation is checked only once, up front.
      if (cancellationSignal.isCanceled()) {
        callback.onLayoutCancelled();
        return;
      }
      PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
          .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
          .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
          .build();
      // Passing true marks the layout as changed, so the system asks for a fresh write after each
      // layout.
      callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
      try (InputStream in = new FileInputStream(file);
           OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
        byte[] buffer = new byte[8192];
        // A read of -1 at end of file stops the loop.
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
          // Cancellation is checked between 8192-byte chunks, so a cancelled job may have part of
          // the file written; the streams still close through the try block.
          if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
          }
          out.write(buffer, 0, read);
        }
        // All pages are reported whatever range was requested, since the whole file is always
        // copied.
        callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
      } catch (IOException e) {
        // The failure goes only to the print system; the JavaScript promise has already been
        // resolved by then.
        callback.onWriteFailed(e.getMessage());
      }
    }
  }
}
