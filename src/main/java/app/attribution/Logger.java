/*
 * The SDK's logging interface, with four levels. Only error takes an exception.
 */
package app.attribution;

public interface Logger {
    void debug(String message);
    void error(String message, Exception e);
    void info(String message);
    void warn(String message);
}
