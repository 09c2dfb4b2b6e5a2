package example.qa.forwarding;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;

/**
 * Checks that the numbers an actor receives come as sequences: those each source sends directly,
 * and those each source publishes on each topic. The first number starts a sequence, and each
 * next one must be one more.
 */
public class MessageSequenceTracker {

    /**
     * A tracker that checks nothing.
     */
    public static final MessageSequenceTracker NOOP = new MessageSequenceTracker(null) {
        // Both methods skip onReceived, so this instance never touches lastReceived, and its null
        // self is never printed.
        @Override public void onReceivedDirectly(ActorRef source, int n) { }
        @Override public void onReceivedViaPublish(ActorRef source, String topic, int n) { }
    };

    private final ActorRef self;

    // Keyed by [source, topic], the topic being null for direct messages.
    private final Map<List<Object>, Integer> lastReceived = new HashMap<List<Object>, Integer>();

    public MessageSequenceTracker(ActorRef self) {
        this.self = self;
    }

    /**
     * @throws IllegalStateException if n does not follow the last number sent directly by source
     */
    public void onReceivedDirectly(ActorRef source, int n) {
        onReceived(source, null, n);
    }

    /**
     * @throws IllegalStateException if n does not follow the last number source published on topic
     */
    public void onReceivedViaPublish(ActorRef source, String topic, int n) {
        onReceived(source, topic, n);
    }

    /**
     * The sequence goes on from the received number, also when that number was out of sequence.
     */
    private void onReceived(ActorRef source, String topic, int n) {
        // put records n before the check, so after a gap the sequence goes on from n. Receiving 1,
        // 2, 3, 5 throws "expected 4", and a following 6 passes. The list key compares by value
        // and may hold a null source, for sends from outside.
        Integer last = lastReceived.put(Arrays.<Object>asList(source, topic), n);
        // A repeat fails too: last 6 and n 6 expects 7. When last is Integer.MAX_VALUE, last + 1
        // wraps to Integer.MIN_VALUE.
        if (last != null && n != last + 1) {
            throw new IllegalStateException(String.format("%s received %d from %s on topic %s, expected %d",
                    self, n, source, topic, last + 1));
        }
    }
}
