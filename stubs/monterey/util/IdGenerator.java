// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.util;

import java.util.concurrent.ThreadLocalRandom;

public class IdGenerator {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** A random id of letters and digits, of the given length. */
    public static String makeRandomId(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
        }
        return id.toString();
    }
}
