// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor.trait;

import java.io.Serializable;

/**
 * An actor that starts with a state, and hands its state over when it moves.
 */
public interface Suspendable {
    void start(Object state);

    Serializable suspend();

    void resume(Object state);
}
