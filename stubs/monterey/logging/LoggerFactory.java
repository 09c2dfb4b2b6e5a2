// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.logging;

public class LoggerFactory {
    public Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }
}
