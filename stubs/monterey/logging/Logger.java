// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.logging;

import java.util.logging.Level;

/**
 * Hands on to java.util.logging, formatting with String.format.
 */
public class Logger {
    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String format, Object... args) {
        if (delegate.isLoggable(Level.FINE)) {
            delegate.fine(String.format(format, args));
        }
    }

    public void warn(Throwable t, String format, Object... args) {
        delegate.log(Level.WARNING, String.format(format, args), t);
    }
}
