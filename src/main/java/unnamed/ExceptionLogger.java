/*
 * Logs an exception by printing its stack trace to standard error.
 */
package unnamed;

public final class ExceptionLogger {
    public static void log(Exception exception) {
        exception.printStackTrace();
    }
}
