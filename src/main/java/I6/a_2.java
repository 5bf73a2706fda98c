package I6;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task off the main thread and delivers its outcome to a callback on the main thread.
 */
public abstract class a_2 {
  /** The task. */
  public interface b_2 {
    Object call() throws Exception;
  }

  /** The callback: a(result) when the task returned, b(error) when it threw. */
  public interface c_2 {
    void a(Object result);

    void b(Exception error);
  }

  public static void b(final b_2 task, final c_2 callback) {
    final Handler main = new Handler(Looper.getMainLooper());
    Thread worker = new Thread(() -> {
      try {
        final Object result = task.call();
        main.post(() -> callback.a(result));
      } catch (final Exception error) {
        main.post(() -> callback.b(error));
      }
    }, "background-task");
    worker.setDaemon(true);
    worker.start();
  }
}
