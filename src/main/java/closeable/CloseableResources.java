/*
 * Groups a shared lock object, an insertion-ordered map and set, and a volatile closed flag, with
 * a static helper that closes one AutoCloseable.
 */
package closeable;

import sync.SyncObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class CloseableResources {
  public final SyncObject resources = new SyncObject();
  public final LinkedHashMap closeables = new LinkedHashMap<>();
  public final LinkedHashSet closeableSet = new LinkedHashSet<>();
  /**
   * Volatile, so a write from one thread is seen by readers on other threads without taking a
   * lock.
   */
  public volatile boolean closed;

  // Closes the given resource if present; any failure is rethrown unchecked.
  public static void closeQuietly(AutoCloseable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception e) {
        // Any Exception, checked or unchecked, is wrapped, so callers get a RuntimeException whose
        // cause is the original failure.
        throw new RuntimeException(e);
      }
    }
  }

}
