// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

/**
 * What a host needs to start an actor: its class, its id and its configuration params.
 */
public final class ActorSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String actorClassName;
    private final String id;
    private final ImmutableMap<String, Object> configurationParams;

    public ActorSpec(String actorClassName, String id, Map<String, ?> configurationParams) {
        this.actorClassName = actorClassName;
        this.id = id;
        this.configurationParams = ImmutableMap.copyOf(configurationParams);
    }

    public String getActorClassName() {
        return actorClassName;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getConfigurationParams() {
        return configurationParams;
    }

    @Override
    public String toString() {
        return "ActorSpec(" + actorClassName + "," + id + "," + configurationParams + ")";
    }
}
