package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs a task off the main thread and delivers its outcome to a callback on the main thread.
 */
public abstract class BackgroundTask {
  /** The callback: onComplete(result) when the task returned, onError(error) when it threw. */
  public interface Callback {
    void onComplete(Object result);

    void onError(Exception error);
  }

  public static void run(final Callable<?> task, final Callback callback) {
    final Handler main = new Handler(Looper.getMainLooper());
    Thread worker = new Thread(() -> {
      try {
        final Object result = task.call();
        main.post(() -> callback.onComplete(result));
      } catch (final Exception error) {
        main.post(() -> callback.onError(error));
      }
    }, "background-task");
    worker.setDaemon(true);
    worker.start();
  }
}
