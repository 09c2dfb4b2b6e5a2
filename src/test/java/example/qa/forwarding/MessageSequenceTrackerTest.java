/*
 * Starts an actor with sequence tracking on, sends it numbers from several sources and topics, and
 * checks that only the out-of-sequence numbers fail, with each failure published on "errors" and
 * recorded by a watching actor.
 */
package example.qa.forwarding;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import example.HostTest;
import example.qa.controllable.Commands.CompositeCommand;
import example.qa.controllable.Commands.PublishCommand;
import example.qa.controllable.Commands.SendCommand;
import example.qa.controllable.ControllableActor;

import monterey.actor.ActorRef;

import org.junit.Test;

public class MessageSequenceTrackerTest extends HostTest {

    @Test
    public void tracksSequencesPerSourceAndTopic() throws Exception {
        ActorRef errorsRef = start(ControllableActor.class, "errors", "subscriptions", "errors");
        // The empty value is enough to turn tracking on.
        ActorRef trackedRef = start(ControllableActor.class, "tracked",
                "enableSequenceTracker", "", "errorTopics", "errors", "subscriptions", "t");
        ActorRef other = start(ControllableActor.class, "other");
        ControllableActor tracked = host.getActor(trackedRef);

        // From outside, directly: a gap (5 for 4), then on from 5, then a repeat (6 for 7).
        for (int n : new int[] {1, 2, 3, 5, 6, 6}) {
            host.sendTo(trackedRef, n);
        }
        // Trace: 1, 2 and 3 pass; 5 after 3 fails, expecting 4, but becomes the last; 6 then
        // passes; the second 6 fails, expecting 7. The failing numbers are not recorded.
        tracked.assertReceivedMessagesEventuallyEquals(ImmutableList.of(1, 2, 3, 6), TIMEOUT);
        // Another source has its own sequences, direct and on a topic, and so has a topic from outside.
        host.sendTo(other, new CompositeCommand(ImmutableList.of(new SendCommand(trackedRef, 1, 2), new PublishCommand("t", 1, 2))));
        tracked.assertReceivedMessagesEventuallyEquals(ImmutableList.of(1, 2, 3, 6, 1, 2, 1, 2), TIMEOUT);
        // From outside the source is null, so the key of null and "t" is new as well.
        host.publish("t", 1);
        host.publish("t", 2);
        tracked.assertReceivedMessagesEventuallyEquals(ImmutableList.of(1, 2, 3, 6, 1, 2, 1, 2, 1, 2), TIMEOUT);

        ControllableActor errors = host.getActor(errorsRef);
        errors.assertReceivedMessagesEventuallyEquals(host.getFailures(), TIMEOUT);
        List<String> texts = new ArrayList<String>();
        for (Serializable e : errors.getReceivedMessages()) {
            texts.add(((IllegalStateException) e).getMessage());
        }
        // The sources print as null because host.sendTo gives its messages no source.
        assertEquals(ImmutableList.of(
                "actor:tracked received 5 from null on topic null, expected 4",
                "actor:tracked received 6 from null on topic null, expected 7"), texts);
    }
}
