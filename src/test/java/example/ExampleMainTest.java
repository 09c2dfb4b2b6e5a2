/*
 * Runs the whole example; it passes if main throws nothing.
 */
package example;

import org.junit.Test;

public class ExampleMainTest {

    @Test
    public void runsToTheEnd() throws Exception {
        ExampleMain.main(new String[0]);
    }
}
