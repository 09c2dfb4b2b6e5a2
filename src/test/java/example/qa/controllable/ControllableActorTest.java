/*
 * Tests ControllableActor's params and commands: subscribing, forwarding, error topics, recording
 * and listeners, sending and publishing, starting actors, properties, metrics, sleeping and
 * blocking. Commands are not recorded, so a plain string sent after them marks when they have run,
 * because one mailbox thread handles each actor's messages in arrival order.
 */
package example.qa.controllable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import example.HostTest;
import example.qa.controllable.Commands.*;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.test.TestUtils;

import org.junit.Test;

public class ControllableActorTest extends HostTest {

    private void assertReceived(ActorRef ref, Object... expected) throws Exception {
        // Waits until the recorded list equals the expected one exactly, not merely contains it.
        actor(ref).assertReceivedMessagesEventuallyEquals(ImmutableList.copyOf(expected), TIMEOUT);
    }

    @Test
    public void subscribesAndForwardsFromParams() throws Exception {
        ActorRef direct = start(ControllableActor.class, "direct");
        ActorRef viaTopic = start(ControllableActor.class, "viaTopic", "subscriptions", "out");
        // Subscriptions are a comma-separated list; an empty entry between two names still leaves
        // both working.
        ActorRef qa = start(ControllableActor.class, "qa",
                "subscriptions", "in,,other", "forwardToActors", "direct", "forwardToTopics", "out");
        host.publish("in", "m1");
        host.publish("other", "m2");
        host.sendTo(qa, "m3");

        assertReceived(qa, "m1", "m2", "m3");
        assertReceived(direct, "m1", "m2", "m3");
        // Each message is forwarded both to the actor and to the topic, whether it reached qa by
        // topic or directly.
        assertReceived(viaTopic, "m1", "m2", "m3");
    }

    @Test
    public void publishesAFailureToErrorTopicsAndRethrowsIt() throws Exception {
        ActorRef watcher = start(ControllableActor.class, "watcher", "subscriptions", "errors");
        ActorRef qa = start(ControllableActor.class, "qa", "errorTopics", "errors");
        // A plain Object makes qa fail with ClassCastException, as a later assertion checks.
        host.sendTo(qa, new Object());
        host.sendTo(qa, "after");

        // qa goes on to handle "after", and the failing payload is not recorded.
        assertReceived(qa, "after");
        assertEquals(1, host.getFailures().size());
        assertTrue(host.getFailures().get(0) instanceof ClassCastException);
        // The failure was both thrown out to the host and published on "errors".
        assertReceived(watcher, host.getFailures().toArray());
    }

    @Test
    public void recordsNothingWhenDisabledButStillCallsListeners() throws Exception {
        ActorRef qa = start(ControllableActor.class, "qa", "disableRecordMessages", "");
        List<Object> heard = new CopyOnWriteArrayList<Object>();
        // The listener runs on qa's mailbox thread, hence a thread-safe list read from the test
        // thread.
        actor(qa).addMessageListener((payload, messageContext) -> heard.add(payload));
        host.sendTo(qa, "a");
        host.sendTo(qa, "b");

        TestUtils.assertEventually(() -> heard, ImmutableList.of("a", "b")::equals, null, TIMEOUT);
        // The listener heard both messages, yet nothing was recorded.
        assertEquals(ImmutableList.of(), actor(qa).getReceivedMessages());
    }

    @Test
    public void recordsInOrderForListenersAndQaHelpers() throws Exception {
        ActorRef qa = start(ControllableActor.class, "qa");
        List<Object> heard = new CopyOnWriteArrayList<Object>();
        actor(qa).addMessageListener((payload, messageContext) -> heard.add(payload));
        host.sendTo(qa, "a");
        host.sendTo(qa, "b");
        host.sendTo(qa, "c");

        assertReceived(qa, "a", "b", "c");
        assertEquals(ImmutableList.of("a", "b", "c"), heard);
        // Passes with "b" between them: the listed messages need only appear once each, in this
        // order.
        actor(qa).assertReceivedMessagesInOrderExactlyOnce(ImmutableList.of("a", "c"), TIMEOUT);
        // "d" never arrives, so this fails after its 100 ms wait.
        assertThrows(AssertionError.class, () -> actor(qa).assertReceivedMessagesEventuallyEquals(ImmutableList.of("a", "b", "c", "d"), 100));
        assertThrows(AssertionError.class, () -> actor(qa).assertReceivedMessagesInOrderExactlyOnce(ImmutableList.of("a", "d"), 100));

        host.sendTo(qa, "a");
        assertReceived(qa, "a", "b", "c", "a");
        // "a" now appears twice, which breaks exactly-once.
        assertThrows(AssertionError.class, () -> actor(qa).assertReceivedMessagesInOrderExactlyOnce(ImmutableList.of("a", "b"), 100));

        actor(qa).clearReceivedMessages();
        assertEquals(ImmutableList.of(), actor(qa).getReceivedMessages());
    }

    @Test
    public void sendsAndPublishesInOrderAlsoInComposites() throws Exception {
        ActorRef sink = start(ControllableActor.class, "sink", "subscriptions", "t");
        ActorRef qa = start(ControllableActor.class, "qa");
        // Commands run in list order, nested composites included; sink gets the sends directly and
        // the publishes through "t".
        host.sendTo(qa, new CompositeCommand(ImmutableList.of(
                new SendCommand(sink, "s1", "s2"),
                new PublishCommand("t", "p1", "p2"),
                new CompositeCommand(ImmutableList.of(new SendCommand(sink, "s3"))))));

        assertReceived(sink, "s1", "s2", "p1", "p2", "s3");
        // qa records none of the commands.
        assertReceived(qa);
    }

    @Test
    public void subscribesAndUnsubscribesByCommand() throws Exception {
        ActorRef qa = start(ControllableActor.class, "qa");
        host.sendTo(qa, new SubscribeCommand("t"));
        host.sendTo(qa, "m1");
        // Waiting on "m1" ensures the subscribe has run, because host.publish checks subscriptions
        // at once on the calling thread.
        assertReceived(qa, "m1");
        host.publish("t", "p1");
        // "p1" is already queued in qa's mailbox ahead of this unsubscribe, so it is still
        // recorded.
        host.sendTo(qa, new UnsubscribeCommand("t"));
        host.sendTo(qa, "m2");
        assertReceived(qa, "m1", "p1", "m2");
        // qa is unsubscribed by now, so the host delivers this to no actor.
        host.publish("t", "p2");
        host.sendTo(qa, "m3");
        assertReceived(qa, "m1", "p1", "m2", "m3");
    }

    @Test
    public void forwardsByCommand() throws Exception {
        ActorRef direct = start(ControllableActor.class, "direct");
        ActorRef viaTopic = start(ControllableActor.class, "viaTopic", "subscriptions", "out");
        ActorRef qa = start(ControllableActor.class, "qa");
        host.sendTo(qa, "before");
        host.sendTo(qa, new ForwardToActorCommand(direct));
        host.sendTo(qa, new ForwardToTopicCommand("out"));
        host.sendTo(qa, "m");

        // Commands take effect in mailbox order, so "before" was not forwarded.
        assertReceived(qa, "before", "m");
        assertReceived(direct, "m");
        assertReceived(viaTopic, "m");
    }

    @Test
    public void startsANewActorByCommand() throws Exception {
        ActorRef qa = start(ControllableActor.class, "qa");
        host.sendTo(qa, new NewActorCommand(new ActorSpec(ControllableActor.class.getName(), "child", ImmutableMap.of())));
        host.sendTo(qa, "done");
        // "done" queues behind the command, and the host's newActor waits for the child to start,
        // so the child exists once "done" is recorded.
        assertReceived(qa, "done");

        // lookupActor only builds a ref from the id.
        ActorRef child = actor(qa).lookupActor("child");
        host.sendTo(child, "hello");
        assertReceived(child, "hello");
    }

    @Test
    public void setsAndClearsPropertiesByCommand() throws Exception {
        ActorRef qa = start(ControllableActor.class, "qa");
        host.sendTo(qa, new SetCustomPropertyCommand("k1", "v1"));
        host.sendTo(qa, new SetCustomPropertyCommand("k2", "v2"));
        host.sendTo(qa, new ClearCustomPropertyCommand("k1"));
        host.sendTo(qa, "m1");
        assertReceived(qa, "m1");
        // Only k2 is left after k1 is cleared.
        assertEquals(ImmutableMap.of("k2", "v2"), host.getMetricSupport(qa).getProperties());

        host.sendTo(qa, new ClearCustomPropertiesCommand());
        host.sendTo(qa, "m2");
        assertReceived(qa, "m1", "m2");
        assertEquals(ImmutableMap.of(), host.getMetricSupport(qa).getProperties());
    }

    @Test
    public void setsAndClearsMetricsByCommand() throws Exception {
        // The command rejects this map, a lazy Guava view, when it is built; a HashMap holding the
        // same entry is accepted below.
        assertThrows(IllegalArgumentException.class, () -> new SetCustomMetricsCommand(Maps.asMap(ImmutableSet.of("m"), k -> "1")));

        ActorRef qa = start(ControllableActor.class, "qa");
        Map<String, String> metrics = new HashMap<String, String>(ImmutableMap.of("m", "1"));
        host.sendTo(qa, new SetCustomMetricsCommand(metrics));
        host.sendTo(qa, "m1");
        assertReceived(qa, "m1");
        // The host reads back exactly the metrics sent.
        assertEquals(metrics, host.getMetricSupport(qa).getMetrics());

        host.sendTo(qa, new ClearCustomMetricsCommand());
        host.sendTo(qa, "m2");
        assertReceived(qa, "m1", "m2");
        assertEquals(ImmutableMap.of(), host.getMetricSupport(qa).getMetrics());
    }

    @Test
    public void sleepsBlocksAndNoops() throws Exception {
        ActorRef qa = start(ControllableActor.class, "qa");
        long startTime = System.currentTimeMillis();
        host.sendTo(qa, new SleepCommand(300));
        host.sendTo(qa, NoopCommand.INSTANCE);
        host.sendTo(qa, "slept");
        assertReceived(qa, "slept");
        // The sleep holds qa's mailbox, so "slept" is recorded no sooner than 300 ms after the
        // start.
        assertTrue(System.currentTimeMillis() - startTime >= 300);

        // The command's controls are static and shared, so they are reset before each use.
        BlockingOnStaticsCommand.reset();
        host.sendTo(qa, new BlockingOnStaticsCommand());
        host.sendTo(qa, "released");
        // Waits until the command has started and is holding qa's mailbox.
        assertTrue(BlockingOnStaticsCommand.begunExecuting.await(TIMEOUT, TimeUnit.MILLISECONDS));
        Thread.sleep(100);
        // While the command blocks, "released" stays queued and unrecorded.
        assertEquals(ImmutableList.of("slept"), actor(qa).getReceivedMessages());
        // Lets the command finish, after which "released" is handled.
        BlockingOnStaticsCommand.resumeExecuting.countDown();
        assertReceived(qa, "slept", "released");
    }
}
