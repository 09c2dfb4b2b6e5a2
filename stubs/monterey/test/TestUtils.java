// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.test;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

public class TestUtils {
    /**
     * Polls the supplier until its value satisfies the predicate; past the timeout, throws an
     * AssertionError naming errMsg, the predicate and the last value.
     */
    public static <T> void assertEventually(Supplier<T> supplier, Predicate<? super T> predicate, String errMsg, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        T value = supplier.get();
        while (!predicate.apply(value)) {
            if (System.currentTimeMillis() >= deadline) {
                throw new AssertionError((errMsg == null ? "" : errMsg + ": ") + "expected " + predicate + " within " + timeoutMillis + " ms; last value " + value);
            }
            Thread.sleep(10);
            value = supplier.get();
        }
    }
}
