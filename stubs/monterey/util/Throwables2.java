// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.util;

import com.google.common.base.Throwables;

public class Throwables2 {
    /** The first throwable of that type in t's cause chain, t included; else null. */
    public static <T extends Throwable> T getFirstThrowableOfType(Throwable t, Class<T> type) {
        for (Throwable cause : Throwables.getCausalChain(t)) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }
}
