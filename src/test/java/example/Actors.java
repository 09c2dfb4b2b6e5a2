package example;

import com.google.common.collect.ImmutableMap;

import host.InProcessHost;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * Starts actors on the stand-in host for the tests.
 */
public final class Actors {

    private Actors() {}

    /**
     * Starts an actor of the given class, its params given as name, value pairs.
     */
    public static ActorRef start(InProcessHost host, Class<?> type, String id, String... params) {
        ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return host.newActor(new ActorSpec(type.getName(), id, map.build()));
    }
}
