package example;

import com.google.common.collect.ImmutableMap;

import example.qa.controllable.ControllableActor;

import host.InProcessHost;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

import org.junit.After;

/**
 * Runs each test on its own stand-in host, shut down after it.
 */
public abstract class HostTest {

    protected static final long TIMEOUT = 5000;

    /**
     * JUnit makes a new test object per test method, so each test gets a fresh host.
     */
    protected final InProcessHost host = new InProcessHost();

    @After
    public void shutDownHost() {
        host.shutdown();
    }

    /**
     * Starts an actor of the given class, its params given as name, value pairs.
     */
    protected ActorRef start(Class<?> type, String id, String... params) {
        ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();
        // Params go in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a repeated name makes build() throw.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return host.newActor(new ActorSpec(type.getName(), id, map.build()));
    }

    protected ControllableActor actor(ActorRef ref) {
        // The cast is unchecked: a ref to another actor class gives ClassCastException here.
        return host.getActor(ref);
    }
}
