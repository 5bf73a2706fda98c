/*
 * Checks the Mail, ShareFile and PrintModule modules through AppDriver.call, reading the chooser
 * Intents the app starts from the application shadow. Before each test, a report file is written
 * in the cache directory, and it must be handed on as a content URI of the app's FileProvider
 * authority. Missing files, an attachment with neither path nor uri, and a file in the data
 * directory are each refused with E_NOT_FOUND, and none of them starts an activity. The print
 * adapter is also driven directly through onLayout and onWrite.
 */
package com.renvorix.anchor.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import androidx.core.content.FileProvider;

import com.renvorix.anchor.AppDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Mail, file sharing and printing through the modules MainApplication registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MailShareAndPrintTest {
  private Application app;
  private File report;

  @Before
  public void writeReport() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Each test has its own data directory; FileProvider caches the first one's roots for the process.
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    // The report is written in the cache directory, which the sharing tests expect to become a
    // provider URI.
    report = new File(app.getCacheDir(), "report.pdf");
    Files.write(report.toPath(), "%PDF-1.4 report".getBytes());
  }

  private Intent startedChooser() {
    // This takes the next started activity; the chooser carries the Intent it offers in
    // EXTRA_INTENT.
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  private static Uri providerUri(Uri uri) {
    // A file path must come out as a content URI of the app's own provider authority, never as a
    // file URI.
    assertEquals("content", uri.getScheme());
    assertEquals("com.renvorix.anchor.provider", uri.getAuthority());
    return uri;
  }

  @Test
  public void mailOpensTheChooserWithEverything() throws Exception {
    JSONObject options = new JSONObject("{subject:'Report', body:'See attached', recipients:['a@example.com'],"
        + " ccRecipients:['c@example.com'], bccRecipients:['b@example.com'], customChooserTitle:'Send it',"
        + " attachments:[{path:'" + report.getPath() + "'}, {uri:'content://elsewhere/1'}]}");
    // The call resolves with null once the chooser is started.
    assertEquals("resolved null", AppDriver.call("Mail", "mail", options).toString());

    Intent send = startedChooser();
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    // The selector's mailto data limits the chooser to apps that handle mail.
    assertEquals("mailto", send.getSelector().getData().getScheme());
    assertEquals("Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("See attached", send.getStringExtra(Intent.EXTRA_TEXT));
    assertArrayEquals(new String[] {"a@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertArrayEquals(new String[] {"c@example.com"}, send.getStringArrayExtra(Intent.EXTRA_CC));
    assertArrayEquals(new String[] {"b@example.com"}, send.getStringArrayExtra(Intent.EXTRA_BCC));
    ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    assertTrue(providerUri(streams.get(0)).getPath().endsWith("report.pdf"));
    // A uri attachment is passed on unchanged, after the path attachment and in the given order.
    assertEquals("content://elsewhere/1", streams.get(1).toString());
  }

  @Test
  public void mailRejectsAttachmentsItCannotHandOn() throws Exception {
    // This file exists, but it lies in the data directory rather than the cache.
    File outside = new File(app.getDataDir(), "outside.pdf");
    Files.write(outside.toPath(), new byte[] {1});
    for (String attachment : new String[] {"{path:'" + report.getPath() + ".missing'}", "{}", "{path:'" + outside.getPath() + "'}"}) {
      JSONObject options = new JSONObject("{attachments:[" + attachment + "]}");
      assertEquals(attachment, "E_NOT_FOUND", AppDriver.call("Mail", "mail", options).getCode());
    }
    // No refused call started an activity.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void shareFileHandsOnAReadableUri() {
    assertEquals("resolved null", AppDriver.call("ShareFile", "share", report.getPath(), "application/pdf").toString());
    Intent send = startedChooser();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/pdf", send.getType());
    assertTrue(providerUri(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)).getPath().endsWith("report.pdf"));
    // The read grant lets the receiving app open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    assertEquals("E_NOT_FOUND", AppDriver.call("ShareFile", "share", report.getPath() + ".missing", "application/pdf").getCode());
  }

  @Test
  public void printNeedsAnActivityAndAFile() {
    // Printing needs a launched activity and fails without one, before the file is ever looked at.
    assertEquals("E_NO_ACTIVITY", AppDriver.call("PrintModule", "print", report.getPath()).getCode());
    AppDriver.launch();
    assertEquals("E_NOT_FOUND", AppDriver.call("PrintModule", "print", report.getPath() + ".missing").getCode());
    assertEquals("resolved null", AppDriver.call("PrintModule", "print", report.getPath()).toString());
  }

  @Test
  public void printAdapterLaysOutOneDocumentAndWritesTheFile() throws Exception {
    PrintModule.FileDocumentAdapter adapter = new PrintModule.FileDocumentAdapter(report);
    PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
    PrintAttributes attributes = new PrintAttributes.Builder().build();
    // The old attributes are passed as null, as for a first layout.
    adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        laidOut[0] = info;
      }
    }, null);
    // The document is named after the file and laid out as a document, not a photo.
    assertEquals("report.pdf", laidOut[0].getName());
    assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, laidOut[0].getContentType());

    File printed = new File(app.getCacheDir(), "printed.pdf");
    PageRange[][] written = new PageRange[1][];
    // The destination is created write-only, as the print system would hand it over.
    try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed,
        ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
      adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
          new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
              written[0] = pages;
            }
          });
    }
    // All pages are reported as written, and the bytes match the report's bytes exactly.
    assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written[0]);
    assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(printed.toPath()));
  }
}
