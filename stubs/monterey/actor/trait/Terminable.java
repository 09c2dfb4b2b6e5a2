// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor.trait;

public interface Terminable {
    void terminate(boolean force);
}
