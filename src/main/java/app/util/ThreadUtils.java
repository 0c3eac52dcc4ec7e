/*
 * Wakes all threads waiting on a non-null object's monitor, holding the lock that notifyAll needs,
 * and sleeps while swallowing any exception.
 */
package app.util;

public class ThreadUtils {

    public static void notifyObject(Object object) {
        if (object != null) {
            synchronized (object) {
                object.notifyAll();
            }
        }
    }

    public static void sleepQuietly(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (Exception ignore) {

        }
    }
}
