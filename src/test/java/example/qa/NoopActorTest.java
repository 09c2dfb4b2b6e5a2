/*
 * Checks that the noop actor handles messages of any type without failing.
 */
package example.qa;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import example.HostTest;
import example.qa.controllable.ControllableActor;

import monterey.actor.ActorRef;

import org.junit.Test;

public class NoopActorTest extends HostTest {

    @Test
    public void dropsEveryMessage() throws Exception {
        ActorRef noop = start(NoopActor.class, "noop");
        ActorRef watcher = start(ControllableActor.class, "watcher", "subscriptions", "t");
        host.sendTo(noop, "direct");
        host.sendTo(noop, new Object());
        // terminate queues behind the two messages and waits, so both have been handled when it
        // returns.
        host.terminate(noop);
        host.sendTo(watcher, "marker");

        actor(watcher).assertReceivedMessagesEventuallyEquals(ImmutableList.of("marker"), TIMEOUT);
        // Neither message made the actor throw.
        assertEquals(ImmutableList.of(), host.getFailures());
    }
}
