/*
 * Turns frame metadata from barcode processing into logging events and hands them to a callback,
 * with a throttle for each image source. The constructor records the package and device
 * identifiers, starts background tasks for the model name and a token, and resolves the module
 * version once. logEvent applies the 30-second gate and maps the frame fields into FrameData on
 * the calling thread. It then fills an EventData on the background executor and passes the
 * finished writer to resultCallback. A static cache shares the supported language tags across all
 * instances.
 */
package barcode.logging;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import b0.ConfigurationCompat;
import b0.LocaleListCompat;

import com.google.android.gms.dynamite.DynamiteModule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class BarcodeLoggingClient {

  /**
   * Only keys present in this map get a real module version; every other moduleKey ends up with
   * -1.
   */
  private static final ModuleNameMap moduleNames = ModuleNameMap.of("optional-module-barcode", "com.google.android.gms.vision.barcode");

  /**
   * Maps each ImageSource to the elapsedRealtime millis of its last accepted log; logEvent is the
   * only method that reads or writes it.
   */
  private final Map lastLogTimes;
  private final Map cachedValues;

  private final String packageName;
  private final String deviceId;
  private final i6.TokenProvider tokenProvider;
  private final ResultCallback resultCallback;
  private static LanguageTagList cachedLanguageTags;
  private final String moduleKey;
  private final E4.LazyValue modelNameTask;
  private final E4.LazyValue tokenTask;
  private final int moduleVersion;

  public BarcodeLoggingClient(final Context context, final i6.TokenProvider tokenProvider, final ResultCallback resultCallback, final String moduleKey) {
    this.lastLogTimes = new HashMap();
    this.cachedValues = new HashMap();
    this.packageName = context.getPackageName();
    this.deviceId = i6.DeviceIds.getDeviceId(context);
    this.tokenProvider = tokenProvider;
    this.resultCallback = resultCallback;
    LoggingInitializer.initialize();
    this.moduleKey = moduleKey;
    // Runs the model name lookup off the constructing thread; logEvent reads the result if it is
    // ready and otherwise repeats the lookup itself.
    this.modelNameTask = i6.TaskExecutors.getInstance().submit(new Callable() {
      public final Object call() {
        return k4.ModelNameProvider.getInstance().getModelName(moduleKey);
      }
    });
    this.tokenTask = i6.TaskExecutors.getInstance().submit(tokenProvider::getToken);
    // Version of the dynamite module backing this key, or -1 when the key has no module.
    this.moduleVersion = moduleNames.containsKey(moduleKey)
        ? DynamiteModule.b(
        context,
        (String) moduleNames.get(moduleKey)
    )
        : -1;
  }

  /**
   * Builds the tag list from the system configuration's locales on the first call and returns the
   * same cached list afterwards; synchronized so concurrent background tasks cannot build it
   * twice.
   */
  private static synchronized LanguageTagList getSupportedLanguageTags() {
    LanguageTagList deviceLanguageTags = cachedLanguageTags;
    if (deviceLanguageTags != null) {
      return deviceLanguageTags;
    } else {
      LocaleListCompat localeList = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
      LanguageTagListBuilder languageTagsBuilder = new LanguageTagListBuilder();

      for (int i = 0; i < localeList.size(); ++i) {
        Locale locale = localeList.get(i);
        languageTagsBuilder.add(i6.DeviceIds.toLanguageTag(locale));
      }

      deviceLanguageTags = languageTagsBuilder.build();
      cachedLanguageTags = deviceLanguageTags;
      return deviceLanguageTags;
   }
  }

  public final void logEvent(
      FrameMetadata frameMetadata, final ImageSource imageSource) {
    int intValue;
    int intValue2;
    int intValue3;
    long longValue;
    int intValue4;
    int intValue5;
    int intValue6;
    // elapsedRealtime is monotonic, so wall clock changes do not move the throttle window; e.g. a
    // last log at 10000 ms and now at 40000 gives a gap of exactly 30000, which is not greater, so
    // nothing is logged until 40001.
    long now = SystemClock.elapsedRealtime();
    // Logs at most once every 30 seconds per image source.
    if (this.lastLogTimes.get(imageSource) == null || Long.valueOf(now).longValue() - ((Long) this.lastLogTimes.get(imageSource)).longValue() > TimeUnit.SECONDS.toMillis(30L)) {
      // Stored before the event is built, so a call arriving inside the window is skipped even
      // while this event is still being assembled in the background.
      this.lastLogTimes.put(imageSource, Long.valueOf(now));
      intValue = frameMetadata.format;
      intValue2 = frameMetadata.sourceType;
      intValue3 = frameMetadata.width;
      intValue4 = frameMetadata.height;
      intValue5 = frameMetadata.rotation;
      longValue = frameMetadata.timestamp;
      intValue6 = frameMetadata.flags;
      FrameDataBuilder frameDataBuilder = new FrameDataBuilder();
      // -1 marks a bitmap frame; the four listed codes map to their named formats and any other
      // code becomes UNKNOWN_FORMAT.
      frameDataBuilder.setFormat(intValue != -1 ? (intValue == 35 ? ImageFormat.YUV_420_888 :
      (intValue == 842094169 ? ImageFormat.YV12 :
      (intValue == 16 ? ImageFormat.NV16 :
      (intValue == 17 ? ImageFormat.NV21 :
      ImageFormat.UNKNOWN_FORMAT))))
      : ImageFormat.BITMAP);
      // 1 maps to BITMAP, 2 to 4 map to the byte array, buffer and file path types, and every
      // other value, 0 included, falls through to ANDROID_MEDIA_IMAGE.
      frameDataBuilder.setSourceType(intValue2 != 1 ? (intValue2 == 2 ? ImageSourceType.BYTEARRAY :
      (intValue2 == 3 ? ImageSourceType.BYTEBUFFER :
      (intValue2 == 4 ? ImageSourceType.FILEPATH :
      ImageSourceType.ANDROID_MEDIA_IMAGE)))
      : ImageSourceType.BITMAP);
      frameDataBuilder.setWidth(intValue3);
      frameDataBuilder.setHeight(intValue4);
      frameDataBuilder.setRotation(intValue5);
      frameDataBuilder.setTimestamp(longValue);
      frameDataBuilder.setFlags(intValue6);
      FrameData frameData = frameDataBuilder.build();
      LogRequest logRequest = new LogRequest();
      logRequest.setFrameData(frameData);
      final LogEventWriter logEventWriter = LogEventBuilder.create(logRequest);
      String modelName = this.modelNameTask.isReady() ? (String) this.modelNameTask.getValue() : k4.ModelNameProvider.getInstance().getModelName(this.moduleKey);
      // Everything below runs on the background executor, so a token fetch that is not ready yet
      // blocks that thread rather than the caller; modelName was already captured on the calling
      // thread.
      i6.TaskExecutors.getBackgroundExecutor().execute(() -> {
        logEventWriter.setSource(imageSource);
        String logEventWriterVersion = logEventWriter.getVersion();
        EventData eventData = new EventData();
        eventData.setPackageName(this.packageName);
        eventData.setDeviceId(this.deviceId);
        eventData.setSupportedLanguages(getSupportedLanguageTags());
        eventData.setSuccess(Boolean.TRUE);
        eventData.setVersion(logEventWriterVersion);
        eventData.setModelName(modelName);
        eventData.setToken(this.tokenTask.isReady() ? (String) this.tokenTask.getValue() : this.tokenProvider.getToken());
        eventData.setEventType(10);
        eventData.setModuleVersion(this.moduleVersion);
        logEventWriter.setEvent(eventData);
        // The writer is passed on still unencoded.
        this.resultCallback.onResult(logEventWriter);
      });
    }
  }
}
