package example.qa;

import static example.Actors.start;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import example.qa.controllable.ControllableActor;

import host.InProcessHost;
import monterey.actor.ActorRef;

import org.junit.After;
import org.junit.Test;

public class NoopActorTest {

    private final InProcessHost host = new InProcessHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void dropsEveryMessage() throws Exception {
        ActorRef noop = start(host, NoopActor.class, "noop");
        ActorRef watcher = start(host, ControllableActor.class, "watcher", "subscriptions", "t");
        host.sendTo(noop, "direct");
        host.sendTo(noop, new Object());
        host.terminate(noop);
        host.sendTo(watcher, "marker");

        ControllableActor actor = host.getActor(watcher);
        actor.assertReceivedMessagesEventuallyEquals(ImmutableList.of("marker"), 5000);
        assertEquals(ImmutableList.of(), host.getFailures());
    }
}
