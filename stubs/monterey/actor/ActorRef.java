// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor;

import java.io.Serializable;
import java.util.Objects;

/**
 * The address of an actor: equal when the ids are equal.
 */
public final class ActorRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public ActorRef(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ActorRef && Objects.equals(id, ((ActorRef) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "actor:" + id;
    }
}
