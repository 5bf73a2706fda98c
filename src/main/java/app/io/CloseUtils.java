package app.io;

import compat.Closeables;
import exceptions.Throwables;

public abstract class CloseUtils {

    /**
     * Close a resource and suppress any resulting exception
     *
     * @param resource  The resource to close
     * @param exception Any preexisting exception
     */
    public static final void closeSuppressing(AutoCloseable resource, Throwable exception) {
        if (resource != null) {
            // With no earlier exception, a close failure reaches the caller. Otherwise it is
            // attached as suppressed, so the original stays primary.
            if (exception == null) {
                Closeables.close(resource);
            } else {
                try {
                    Closeables.close(resource);
                } catch (Throwable suppressed) {
                    Throwables.addSuppressed(exception, suppressed);
                }
            }
        }
    }
}
