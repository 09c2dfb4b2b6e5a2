/*
 * Tests ControllableActor's scheduled senders: started from params, by command and on the
 * instance, cancelled one at a time or all together, kept over a move, and stopped when the actor
 * is terminated by the host or by itself. The helpers send marker strings and wait on the recorded
 * list, since each actor works its mailbox on its own thread.
 */
package example.qa.controllable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import example.HostTest;
import example.qa.controllable.Commands.*;

import monterey.actor.ActorRef;
import monterey.test.TestUtils;

import org.junit.Test;

public class ControllableActorSendersTest extends HostTest {

    /** Waits until the messages the actor has recorded satisfy the predicate, and returns them. */
    private List<Serializable> awaitReceived(ActorRef ref, Predicate<List<Serializable>> predicate) throws Exception {
        TestUtils.assertEventually(() -> actor(ref).getReceivedMessages(), predicate, null, TIMEOUT);
        // Read again after the wait, so the list comes from whichever instance is live now.
        return actor(ref).getReceivedMessages();
    }

    /** Waits until the actor has recorded at least count messages, and returns them. */
    private List<Serializable> awaitReceived(ActorRef ref, int count) throws Exception {
        return awaitReceived(ref, msgs -> msgs.size() >= count);
    }

    /** Asserts the messages are one sender's "prefix-0", "prefix-1", ... in order. */
    private static void assertNamedInOrder(List<?> msgs) {
        // The prefix is the first message up to its first hyphen: for "x-0", "x-1" it is "x", and
        // message i must equal "x-i"; an empty list fails at get(0).
        String prefix = msgs.get(0).toString().split("-")[0];
        for (int i = 0; i < msgs.size(); i++) {
            assertEquals(prefix + "-" + i, msgs.get(i));
        }
    }

    /** Asserts nothing more reaches the actor once what was queued for it is handled. */
    private void assertNoMoreSends(ActorRef ref) throws Exception {
        host.sendTo(ref, "end");
        awaitReceived(ref, msgs -> "end".equals(Iterables.getLast(msgs, null)));
        // A sender still running would add messages after "end" within this 200 ms window.
        Thread.sleep(200);
        assertEquals("end", Iterables.getLast(actor(ref).getReceivedMessages()));
    }

    /** Waits until the actor has handled the messages sent to it so far. */
    private void awaitHandled(ActorRef ref) throws Exception {
        // The marker queues behind earlier commands in the actor's single mailbox, so once it is
        // recorded those commands have run.
        host.sendTo(ref, "handled");
        awaitReceived(ref, msgs -> msgs.contains("handled"));
    }

    @Test
    public void startsSendersFromParams() throws Exception {
        ActorRef sink = start(ControllableActor.class, "sink");
        ActorRef viaTopic = start(ControllableActor.class, "viaTopic", "subscriptions", "t");
        // Each sender param is a target and a rate per second joined by a colon.
        start(ControllableActor.class, "qa", "scheduledSendersToActors", "sink:50", "scheduledSendersToTopics", "t:50");

        assertNamedInOrder(awaitReceived(sink, 3));
        assertNamedInOrder(awaitReceived(viaTopic, 3));

        // newActor rethrows the init failure wrapped, so the parse error is the cause; a target
        // with no colon has no rate part.
        RuntimeException e = assertThrows(RuntimeException.class, () -> start(ControllableActor.class, "noRate", "scheduledSendersToActors", "sink"));
        assertTrue(e.getCause() instanceof IndexOutOfBoundsException);
        e = assertThrows(RuntimeException.class, () -> start(ControllableActor.class, "badRate", "scheduledSendersToTopics", "t:fast"));
        assertTrue(e.getCause() instanceof NumberFormatException);
    }

    @Test
    public void schedulesAndCancelsSendsByCommand() throws Exception {
        ActorRef stored = start(ControllableActor.class, "stored");
        ActorRef unstored = start(ControllableActor.class, "unstored");
        ActorRef viaTopic = start(ControllableActor.class, "viaTopic", "subscriptions", "t");
        ActorRef qa = start(ControllableActor.class, "qa");
        long startTime = System.currentTimeMillis();
        // The true flag makes the sender keep what it sent; a sender without it refuses to list
        // its messages, as a later assertion checks.
        host.sendTo(qa, ScheduleSendsCommand.toActor(stored, 50, true));
        host.sendTo(qa, ScheduleSendsCommand.toActor(unstored, 50));
        host.sendTo(qa, ScheduleSendsCommand.toTopic("t", 50));

        awaitReceived(stored, 10);
        long elapsed = System.currentTimeMillis() - startTime;
        // At 50 per second messages are about 20 ms apart, so ten cannot arrive much sooner than
        // 180 ms; the bound of 150 leaves slack.
        assertTrue("10 messages at 50/s took " + elapsed + " ms", elapsed >= 150);
        awaitReceived(viaTopic, 10);
        assertThrows(UnsupportedOperationException.class, () -> actor(qa).getSender(unstored).getSentMsgs());

        Sender storing = actor(qa).getSender(stored);
        host.sendTo(qa, new CancelScheduledSendsCommand(stored));
        awaitHandled(qa);
        // Once the cancel is handled, stored has received exactly what the sender recorded as
        // sent, and nothing after.
        actor(stored).assertReceivedMessagesEventuallyEquals(storing.getSentMsgs(), TIMEOUT);
        assertNamedInOrder(storing.getSentMsgs());
        assertNoMoreSends(stored);
        int unstoredCount = actor(unstored).getReceivedMessages().size();
        // The unstored sender is still running: three more messages arrive after the other was
        // cancelled.
        awaitReceived(unstored, unstoredCount + 3);

        host.sendTo(qa, new CancelAllScheduledSendsCommand());
        awaitHandled(qa);
        assertNoMoreSends(unstored);
        assertNoMoreSends(viaTopic);
    }

    @Test
    public void schedulesAndCancelsSendersOnTheInstance() throws Exception {
        ActorRef sink = start(ControllableActor.class, "sink");
        ActorRef qa = start(ControllableActor.class, "qa");
        Sender toSink = actor(qa).scheduleSender(sink, 50);
        Sender toTopic = actor(qa).scheduleSender("t", 50);
        assertSame(toSink, actor(qa).getSender(sink));
        // awaitTermination throws while the sender has not been cancelled.
        assertThrows(IllegalStateException.class, () -> toSink.awaitTermination(1, TimeUnit.SECONDS));

        awaitReceived(sink, 3);
        // cancelSender returns the sender it removed, after which getSender gives null.
        assertSame(toSink, actor(qa).cancelSender(sink));
        assertNull(actor(qa).getSender(sink));
        assertTrue(toSink.awaitTermination(1, TimeUnit.SECONDS));
        actor(sink).assertReceivedMessagesEventuallyEquals(toSink.getSentMsgs(), TIMEOUT);
        assertNamedInOrder(toSink.getSentMsgs());

        actor(qa).cancelAllSenders();
        assertTrue(toTopic.awaitTermination(1, TimeUnit.SECONDS));
    }

    @Test
    public void carriesStateAndSendersOverAMove() throws Exception {
        ActorRef sink = start(ControllableActor.class, "sink");
        ActorRef qa = start(ControllableActor.class, "qa");
        // The empty value suffices: the param's presence turns recording off.
        ActorRef silent = start(ControllableActor.class, "silent", "disableRecordMessages", "");
        actor(qa).setToyState("moved state");
        host.sendTo(qa, "m1");
        host.sendTo(qa, ScheduleSendsCommand.toActor(sink, 50));
        // Counted before the move so the later wait asks for five messages beyond it.
        int sentBeforeMove = awaitReceived(sink, 3).size();

        // Runs after qa's queued messages, so the ScheduleSendsCommand has been handled by the
        // time the instance is replaced.
        host.move(qa);
        host.move(silent);
        assertEquals("moved state", actor(qa).getToyState());
        assertEquals(ImmutableList.of("m1"), actor(qa).getReceivedMessages());
        // Unbroken numbering across the move shows the sender carried on rather than starting
        // again at 0.
        assertNamedInOrder(awaitReceived(sink, sentBeforeMove + 5));

        host.sendTo(silent, "unrecorded");
        host.sendTo(silent, new SendCommand(sink, "silent done"));
        // "silent done" arriving shows that "unrecorded", queued before it, was handled too.
        awaitReceived(sink, msgs -> msgs.contains("silent done"));
        assertEquals(ImmutableList.of(), actor(silent).getReceivedMessages());
    }

    @Test
    public void terminatesByTheHostAndByCommitSuicide() throws Exception {
        ActorRef qa = start(ControllableActor.class, "qa");
        // Kept here because the host drops the actor's entry on terminate, after which actor(qa)
        // would fail.
        ControllableActor byHost = actor(qa);
        Sender sender = byHost.scheduleSender("t", 50);
        host.terminate(qa);
        assertEquals(ControllableActor.Status.TERMINATED, byHost.getStatus());
        assertTrue(sender.awaitTermination(1, TimeUnit.SECONDS));
        // The host no longer finds qa and drops this message with a debug log.
        host.sendTo(qa, "dropped");

        ActorRef suicidal = start(ControllableActor.class, "suicidal");
        ControllableActor bySuicide = actor(suicidal);
        bySuicide.addMessageListener((payload, messageContext) -> bySuicide.commitSuicide());
        host.sendTo(suicidal, "die");
        // Awaited rather than read, since the status changes on the actor's thread after "die" is
        // handled.
        TestUtils.assertEventually(bySuicide::getStatus, ControllableActor.Status.TERMINATED::equals, null, TIMEOUT);
        host.sendTo(suicidal, "dropped");

        // Gives any wrongly delivered "dropped" time to show up before the checks.
        Thread.sleep(100);
        assertEquals(ImmutableList.of(), byHost.getReceivedMessages());
        assertEquals(ImmutableList.of("die"), bySuicide.getReceivedMessages());
        assertEquals(ImmutableList.of(), host.getFailures());
    }
}
