package example.qa.controllable;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import example.qa.controllable.Commands.*;
import example.qa.forwarding.MessageSequenceTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.actor.MetricProvider;
import monterey.actor.MetricSupport;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PostStart;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.annotation.PreTerminate;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;

/**
 * A toy actor used in qa tests.
 * 
 * To configure at start-up, configuration params can be:
 * <ul>
 *   <li>Comma-separated list of error topics (for messages that cause an exception to occur).
 *       Add each topic name to the "errorTopics" param.
 *   <li>Comma-separated list of actor IDs to forward all received messages to (directly; not via pub/sub).
 *       Add each actor id to the "forwardToActors" param.
 *   <li>Comma-separated list of pub/sub topics to forward all received messages to.
 *       Add each topic name to the "forwardToTopics" param.
 *   <li>Comma-separated list of pub/sub topic subscriptions.
 *       Add each topic name to the "subscriptions" param.
 *   <li>Comma-separated list of senders that should be scheduled and emit messages to actors.
 *       Add each actor id and message rate (per second) separated by a colon to the "scheduledSendersToActors" param.
 *   <li>Comma-separated list of senders that should be scheduled and emit messages to topics.
 *       Add each topic name and message rate (per second) separated by a colon to the "scheduledSendersToTopics" param.
 *   <li>Whether a "sequence-tracker" should be added, to track message sequences received.
 *       The presence of the "enableSequenceTracker" param indicates it should be enabled.
 * </ul>
 */
public class ControllableActor implements Actor {

    private static final Logger LOG = new LoggerFactory().getLogger(ControllableActor.class);
    
    public static final String ENABLE_SEQUENCE_TRACKER_PROPERTY = "enableSequenceTracker";
    public static final String DISABLE_RECORD_MESSAGES_PROPERTY = "disableRecordMessages";
    public static final String ERROR_TOPICS_PROPERTY = "errorTopics";
    public static final String FORWARD_TO_ACTORS_PROPERTY = "forwardToActors";
    public static final String FORWARD_TO_TOPICS_PROPERTY = "forwardToTopics";
    public static final String SUBSCRIPTIONS_PROPERTY = "subscriptions";
    public static final String SCHEDULED_SENDERS_TO_ACTORS_PROPERTY = "scheduledSendersToActors";
    public static final String SCHEDULED_SENDERS_TO_TOPICS_PROPERTY = "scheduledSendersToTopics";

    public enum Status { UNINITIALIZED, RUNNING, SUSPENDED, TERMINATED };

    private static final long TIMEOUT_MS = 10*1000;

    private ActorContext context;
    private Status status = Status.UNINITIALIZED;

    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
    private final List<Serializable> messages = Collections.synchronizedList(new ArrayList<Serializable>());
    private Set<String> forwardToTopics = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private Set<ActorRef> forwardToActors = Collections.newSetFromMap(new ConcurrentHashMap<ActorRef, Boolean>());
    private final Set<String> errorTopics = new LinkedHashSet<String>();
    private final Map<ActorRef, Sender> sendersToActors = new ConcurrentHashMap<ActorRef, Sender>();
    private final Map<String, Sender> sendersToTopics = new ConcurrentHashMap<String, Sender>();
    private final AtomicInteger concurrentCallCount = new AtomicInteger(0);

    private MessageSequenceTracker messageSequenceTracker = MessageSequenceTracker.NOOP;

    // For testing suspend, etc
    private Serializable toyState = "myinitialtoystate";
    
    // TODO Need to address/understand performance consequences of this getting unbounded!
    private boolean recordMessages = true;
    

    @Override
    public void init(ActorContext context) {
        incrementConcurrentCallCount();
        try {
            this.context = context;
            status = Status.RUNNING;
        } finally {
            decrementConcurrentCallCount();
        }
    }

    @PostStart
    public void start(Object state) {
        incrementConcurrentCallCount();
        try {
            if (context.getConfigurationParams().containsKey(ENABLE_SEQUENCE_TRACKER_PROPERTY)) {
                messageSequenceTracker = new MessageSequenceTracker(context.getSelf());
            }

            if (context.getConfigurationParams().containsKey(DISABLE_RECORD_MESSAGES_PROPERTY)) {
                recordMessages = false;
            }
            
            for (String errorTopic : splitByComma((String) context.getConfigurationParams().get(ERROR_TOPICS_PROPERTY))) {
                errorTopics.add(errorTopic);
            }
            for (String actorId : splitByComma((String) context.getConfigurationParams().get(FORWARD_TO_ACTORS_PROPERTY))) {
                forwardToActors.add(context.lookupActor(actorId));
            }
            for (String topic : splitByComma((String) context.getConfigurationParams().get(FORWARD_TO_TOPICS_PROPERTY))) {
                forwardToTopics.add(topic);
            }
            for (String topic : splitByComma((String) context.getConfigurationParams().get(SUBSCRIPTIONS_PROPERTY))) {
                subscribeTo(topic);
            }
            for (String entry : splitByComma((String) context.getConfigurationParams().get(SCHEDULED_SENDERS_TO_ACTORS_PROPERTY))) {
                // Entries look like "id:rate", for example "actor1:5" for five messages per
                // second. A missing rate throws IndexOutOfBoundsException, and a non-numeric rate
                // throws NumberFormatException, aborting the rest of start.
                List<String> schedule = splitByColon(entry);
                ActorRef actorRef = context.lookupActor(schedule.get(0));
                int msgsPerSec = Integer.parseInt(schedule.get(1));
                scheduleSender(actorRef, msgsPerSec);
            }
            for (String entry : splitByComma((String) context.getConfigurationParams().get(SCHEDULED_SENDERS_TO_TOPICS_PROPERTY))) {
                List<String> schedule = splitByColon(entry);
                String topic = schedule.get(0);
                int msgsPerSec = Integer.parseInt(schedule.get(1));
                scheduleSender(topic, msgsPerSec);
            }
        } finally {
            decrementConcurrentCallCount();
        }
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) throws Exception {
        incrementConcurrentCallCount();
        try {
            // An interrupt is re-asserted on the thread before rethrowing, and it is not published
            // to error topics. Any other failure is published to every error topic as the
            // exception object, then rethrown so the framework still sees it.
            try {
                doOnMessage(payload, messageContext);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                for (String errorTopic : errorTopics) {
                    context.publish(errorTopic, e);
                }
                throw e;
            }
        } finally {
            decrementConcurrentCallCount();
        }
    }
    
    private void doOnMessage(Object payload, MessageContext messageContext) throws Exception {
        LOG.debug("ControllableActor %s received message: %s", context.getSelf(), payload);

        if (payload instanceof CompositeCommand) {
            for (Serializable command : ((CompositeCommand)payload).commands) {
                // Nested commands run in listed order on the same thread and share the
                // messageContext. A composite inside a composite recurses.
                doOnMessage(command, messageContext);
            }
        } else if (payload instanceof SendCommand) {
            SendCommand sc = ((SendCommand)payload);
            for (Object data : sc.payloads) {
                sendTo(sc.destination, data);
            }
        } else if (payload instanceof PublishCommand) {
            PublishCommand pc = ((PublishCommand)payload);
            for (Object data : pc.payloads) {
                publishTo(pc.topic, data);
            }
        } else if (payload instanceof SubscribeCommand) {
            subscribeTo(((SubscribeCommand)payload).topic);
        } else if (payload instanceof UnsubscribeCommand) {
            unsubscribeTo(((UnsubscribeCommand)payload).topic);
        } else if (payload instanceof NewActorCommand) {
            newActor(((NewActorCommand)payload).actorSpec);
        } else if (payload instanceof ForwardToActorCommand) {
            forwardToActors.add(((ForwardToActorCommand)payload).target);
        } else if (payload instanceof ForwardToTopicCommand) {
            forwardToTopics.add(((ForwardToTopicCommand)payload).topic);
        } else if (payload instanceof SleepCommand) {
            Thread.sleep(((SleepCommand)payload).duration);
        } else if (payload instanceof BlockingOnStaticsCommand) {
            // The latch is read into a local before counting down begunExecuting. Once the test
            // sees begunExecuting released and replaces the static latch, this call still waits on
            // the one it started with.
            CountDownLatch resumeExecuting = BlockingOnStaticsCommand.resumeExecuting;
            BlockingOnStaticsCommand.begunExecuting.countDown();
            resumeExecuting.await();
        } else if (payload instanceof SetCustomPropertyCommand) {
            context.getMetricSupport().setProperty(((SetCustomPropertyCommand)payload).key, ((SetCustomPropertyCommand)payload).val);
        } else if (payload instanceof ClearCustomPropertyCommand) {
            context.getMetricSupport().clearProperty(((ClearCustomPropertyCommand)payload).key);
        } else if (payload instanceof ClearCustomPropertiesCommand) {

            context.getMetricSupport().clearAllProperties();
        } else if (payload instanceof SetCustomMetricsCommand) {
            context.getMetricSupport().setMetricProvider(new MetricProvider() {
                @Override public Map<String, String> getMetrics() {
                    // The command is captured, so the provider keeps returning that same map
                    // object until replaced or cleared.
                    return ((SetCustomMetricsCommand)payload).metrics;
                }
            });
        } else if (payload instanceof ClearCustomMetricsCommand) {
            context.getMetricSupport().clearMetricProvider();
        } else if (payload instanceof NoopCommand) {
            // no-op
        } else if (payload instanceof ScheduleSendsCommand) {
            int msgsPerSec = ((ScheduleSendsCommand)payload).msgsPerSec;
            boolean storeSentMsgs = ((ScheduleSendsCommand)payload).storeSentMsgs;
            Collection<ActorRef> actors = ((ScheduleSendsCommand)payload).actors;
            Collection<String> topics = ((ScheduleSendsCommand)payload).topics;
            for (ActorRef actor : actors) {
                scheduleSender(actor, msgsPerSec, storeSentMsgs);
            }
            for (String topic : topics) {
                scheduleSender(topic, msgsPerSec, storeSentMsgs);
            }
        } else if (payload instanceof CancelScheduledSendsCommand) {
            cancelSendersToActors(((CancelScheduledSendsCommand)payload).actors);
            cancelSendersToTopics(((CancelScheduledSendsCommand)payload).topics);
        } else if (payload instanceof CancelAllScheduledSendsCommand) {
            cancelAllSenders();
        } else {
            // For normal messages, we process them. For special messages (such as above), we don't.
            if (payload instanceof Integer) {
                ActorRef source = messageContext.getSource();
                String topic = messageContext.getTopic();
                if (topic == null) {
                    messageSequenceTracker.onReceivedDirectly(source, (Integer)payload);
                } else {
                    messageSequenceTracker.onReceivedViaPublish(source, topic, (Integer)payload);
                }
            }
            
            // This cast throws ClassCastException for a non-Serializable payload when recording is
            // on. That goes through onMessage's error-topic handling.
            if (recordMessages) messages.add((Serializable) payload);

            for (MessageListener messageListener : messageListeners) {
                messageListener.onMessage(payload, messageContext);
            }
            
            // Forwarding happens after listeners run, so a listener that throws stops forwarding
            // of this message.
            for (ActorRef actor : forwardToActors) {
                context.sendTo(actor, payload);
            }
            for (String topic : forwardToTopics) {
                context.publish(topic, payload);
            }
        }
    }
    
    /**
     * Returns the actor context, as passed to {@link #init(ActorContext)}.
     */
    public ActorContext getContext() {
        return context;
    }
    
    public ActorRef getSelf() {
        return context.getSelf();
    }
    
    public Status getStatus() {
        return status;
    }
    
    public MetricSupport getMetricSupport() {
        return context.getMetricSupport();
    }
    
    /**
     * Returns the "toyState" that is kept if this actor suspends and resumes.
     * Can be used in tests to confirm that this has been correctly handed-over.
     */
    public Object getToyState() {
        return toyState;
    }
    
    /**
     * Sets the "toyState" that is kept if this actor suspends and resumes.
     * Can be used in tests to confirm that this has been correctly handed-over.
     */
    public void setToyState(Serializable val) {
        toyState = val;
    }
    
    public ActorRef newActor(ActorSpec spec) {
        return context.newActor(spec);
    }
    
    public ActorRef lookupActor(String actorId) {
        return context.lookupActor(actorId);
    }
    
    public void sendTo(ActorRef destination, Object payload) {
        context.sendTo(destination, payload);
    }
    
    public void sendTo(String actorId, Serializable payload) {
        ActorRef destination = context.lookupActor(actorId);
        context.sendTo(destination, payload);
    }
    
    public void publishTo(String topic, Object payload) {
        context.publish(topic, payload);
    }
    
    public void subscribeTo(String topic) {
        context.subscribe(topic);
    }
    
    public void unsubscribeTo(String topic) {
        context.unsubscribe(topic);
    }

    public void commitSuicide() {
        context.terminate();
    }

    public void addMessageListener(MessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    /**
     * Returns a copy of the non-command messages recorded so far, in the order received.
     * Nothing is recorded when the "disableRecordMessages" param is present.
     */
    public List<Serializable> getReceivedMessages() {
        // Synchronizing on the synchronized list's own monitor makes the copy atomic with respect
        // to concurrent adds.
        synchronized (messages) {
            return new ArrayList<Serializable>(messages);
        }
    }

    public void clearReceivedMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
    
    /**
     * Scheduling again for the same destination replaces the map entry without stopping the
     * earlier sender.
     */
    public Sender scheduleSender(ActorRef destination, int msgsPerSec) {
        return scheduleSender(destination, msgsPerSec, true);
    }
    
    public Sender scheduleSender(ActorRef destination, int msgsPerSec, boolean storeSentMsgs) {
        Sender sender = new Sender(context, destination, msgsPerSec, storeSentMsgs);
        sendersToActors.put(destination, sender);
        return sender;
    }
    
    public Sender scheduleSender(String topic, int msgsPerSec) {
        return scheduleSender(topic, msgsPerSec, true);
    }
    
    public Sender scheduleSender(String topic, int msgsPerSec, boolean storeSentMsgs) {
        Sender sender = new Sender(context, topic, msgsPerSec, storeSentMsgs);
        sendersToTopics.put(topic, sender);
        return sender;
    }
    
    public Sender getSender(ActorRef destination) {
        return sendersToActors.get(destination);
    }
    
    /**
     * Returns the removed sender, or null if none was scheduled for the destination.
     */
    public Sender cancelSender(ActorRef destination) throws Exception {
        Sender sender = sendersToActors.remove(destination);
        if (sender != null) {
            cancelSenders(ImmutableList.of(sender));
        }
        return sender;
    }
    
    /**
     * The snapshot of actor senders is taken before cancelling and returned to the caller. Entries
     * are not removed from either map here, so the maps still hold the stopped senders afterwards.
     */
    public Map<ActorRef, Sender> cancelAllSenders() throws Exception {
        Map<ActorRef, Sender> copySendersToActors = ImmutableMap.copyOf(sendersToActors);
        // An immutable copy is taken so cancelSenders iterates a fixed collection while the
        // concurrent maps may change.
        Collection<Sender> senders = union(sendersToActors.values(), sendersToTopics.values());
        cancelSenders(senders);
        return copySendersToActors;
    }
    
    public void cancelSendersToActors(Collection<ActorRef> actors) throws Exception {
        List<Sender> sendersToCancel = new ArrayList<Sender>(actors.size());
        for (ActorRef actor : actors) {
            Sender sender = sendersToActors.remove(actor);
            if (sender != null) {
                sendersToCancel.add(sender);
            }
        }
        cancelSenders(sendersToCancel);
    }
    
    public void cancelSendersToTopics(Collection<String> topics) throws Exception {
        List<Sender> sendersToCancel = new ArrayList<Sender>(topics.size());
        for (String topic : topics) {
            Sender sender = sendersToTopics.remove(topic);
            if (sender != null) {
                sendersToCancel.add(sender);
            }
        }
        cancelSenders(sendersToCancel);
    }
    
    /**
     * All senders are told to stop first, and only then awaited. This way they wind down in
     * parallel rather than each wait adding up. Each wait is bounded by TIMEOUT_MS (10 000 ms).
     */
    private void cancelSenders(Collection<Sender> sendersToCancel) throws Exception {
        for (Sender sender : sendersToCancel) {
            sender.stopNow();
        }
        for (Sender sender : sendersToCancel) {
            sender.awaitTermination(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Retries for up to the given timeoutMillis to assert that the {@link #getReceivedMessages()} list
     * equals the given "expected" list.
     * 
     * @see #assertReceivedMessagesEventuallyEquals(List, String, long)
     * @see TestUtils#assertEventually
     */
    public void assertReceivedMessagesEventuallyEquals(List<?> expected, long timeoutMillis) throws Exception {
        assertReceivedMessagesEventuallyEquals(expected, null, timeoutMillis);
    }
    
    /**
     * Retries for up to the given timeoutMillis to assert that the {@link #getReceivedMessages()} list
     * equals the given "expected" list.
     * 
     * @see TestUtils#assertEventually
     */
    public void assertReceivedMessagesEventuallyEquals(List<?> expected, String errMsg, long timeoutMillis) throws Exception {
        TestUtils.assertEventually(new Supplier<List<Serializable>>() {
                @Override public List<Serializable> get() {
                    return getReceivedMessages();
                }
            }, Predicates.equalTo(expected), errMsg, timeoutMillis);
    }
    
    /**
     * Retries for up to the given timeoutMillis to assert that the {@link #getReceivedMessages()} list
     * contains the "expected" list of items in order, exactly once.
     * 
     * Asserts eventually that actual message list contains each entry from the expected list in that order,
     * and that there are no duplicates.
     * For example, expected= [a,b,c] actual=[a,b,c] would pass, whereas [a,a,b,b,c,c] would fail.
     * 
     * @see #assertReceivedMessagesInOrderExactlyOnce(List, String, long)
     * @see TestUtils#assertEventually
     */
    public void assertReceivedMessagesInOrderExactlyOnce(List<?> expected, long timeoutMillis) throws Exception {
        assertReceivedMessagesInOrderExactlyOnce(expected, null, timeoutMillis);
    }
    
    /**
     * Retries for up to the given timeoutMillis to assert that the {@link #getReceivedMessages()} list
     * contains the "expected" list of items in order, exactly once.
     * 
     * Asserts eventually that actual message list contains each entry from the expected list in that order,
     * and that there are no duplicates.
     * For example, expected= [a,b,c] actual=[a,b,c] would pass, whereas [a,a,b,b,c,c] would fail.
     * 
     * @see #assertReceivedMessagesEventuallyEquals(List, String, long)
     * @see TestUtils#assertEventually
     */
    public void assertReceivedMessagesInOrderExactlyOnce(final List<?> expected, String errMsg, long timeoutMillis) throws Exception {
        TestUtils.assertEventually(new Supplier<List<Serializable>>() {
                @Override public List<Serializable> get() {
                    return getReceivedMessages();
                }
            }, new Predicate<List<Serializable>>() {
                @Override public boolean apply(List<Serializable> input) {
                    // Walks expected in order, tracking the index of the last match in counter.
                    // Each item must appear exactly once (indexOf equals lastIndexOf) at or after
                    // that index. Example: expected [a,b,c] against [a,x,b,c] gives indices 0, 2,
                    // 3 and passes. Against [a,b,b,c], b has indices 1 and 2, so it is rejected as
                    // a duplicate.
                    int counter = 0;
                    for (Object expectedMsg : expected) {
                        int indexOf = input.indexOf(expectedMsg);
                        // Because counter holds the previous match's index and the test is ">=",
                        // an expected list that repeats an item is not rejected here. Unrelated
                        // extra messages in between are allowed.
                        if (indexOf >= 0 && indexOf >= counter) {
                            if (indexOf != input.lastIndexOf(expectedMsg)) {
                                return false; // duplicate
                            } else {
                                counter = indexOf;
                            }
                        } else {
                            return false; // item missing in message list
                        }
                    }
                    return true;
                }
                @Override public String toString() {
                    return "expectedInOrder="+expected;
                }
            }, errMsg, timeoutMillis);
    }

    @PreSuspend
    public Serializable suspend() {
        incrementConcurrentCallCount();
        try {
            status = Status.SUSPENDED;
            
            for (Sender sender : union(sendersToActors.values(), sendersToTopics.values())) {
                sender.suspend();
            }
            
            return ImmutableMap.builder()
                    .put("toyState", toyState)
                    .put("messages", messages)
                    .put("sendersToActors", sendersToActors)
                    .put("sendersToTopics", sendersToTopics)
                    .put("recordMessages", recordMessages)
                    .build();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw Throwables.propagate(e);
        } finally {
            decrementConcurrentCallCount();
        }
    }

    @PostResume
    public void resume(Object rawState) {
        incrementConcurrentCallCount();
        try {
            // Expects exactly the map built by suspend. A missing "recordMessages" key makes the
            // Boolean unboxing throw NullPointerException.
            Map<?,?> state = (Map<?,?>) rawState;
            toyState = (Serializable) state.get("toyState");
            recordMessages = (Boolean) state.get("recordMessages");
            // Restored entries are added to whatever this instance already holds rather than
            // replacing it.
            messages.addAll((Collection<? extends Serializable>) state.get("messages"));
            sendersToActors.putAll((Map<? extends ActorRef, ? extends Sender>) state.get("sendersToActors"));
            sendersToTopics.putAll((Map<? extends String, ? extends Sender>) state.get("sendersToTopics"));
            
            // Senders are handed this instance's context before status returns to RUNNING.
            for (Sender sender : union(sendersToActors.values(), sendersToTopics.values())) {
                sender.resume(context);
            }
            status = Status.RUNNING;
        } finally {
            decrementConcurrentCallCount();
        }
    }

    @PreTerminate
    public void terminate() throws Exception {
        incrementConcurrentCallCount();
        try {
            // Status is marked before cancelling, so it reads TERMINATED even if cancelling
            // throws.
            status = Status.TERMINATED;
            cancelAllSenders();
        } finally {
            decrementConcurrentCallCount();
        }
    }
    
    /**
     * Produces an immutable snapshot of both collections, letting callers iterate without seeing
     * concurrent changes.
     */
    private <T> Collection<T> union(Collection<? extends T> c1, Collection<? extends T> c2) {
        return ImmutableList.<T>builder().addAll(c1).addAll(c2).build();
    }
    
    /**
     * Every lifecycle and message entry point brackets itself with this pair, asserting the actor
     * is never entered by two threads at once. A second overlapping call sees count 2 and throws.
     * It throws after the increment, so its own finally-decrement then sees 1 and throws as well.
     */
    private void incrementConcurrentCallCount() {
        int count = concurrentCallCount.incrementAndGet();
        if (count != 1) {
            throw new IllegalStateException("ERROR: "+context.getSelf()+" has "+count+" concurrent calls after increment");
        }
    }
    
    /**
     * Expects to return to zero. A nonzero count here means another call overlapped this one.
     */
    private void decrementConcurrentCallCount() {
        int count = concurrentCallCount.decrementAndGet();
        if (count != 0) {
            throw new IllegalStateException("ERROR: "+context.getSelf()+" has "+count+" concurrent calls after decrement");
        }
    }
    
    private List<String> splitByComma(String s) {
        return split(s, ',');
    }
    
    private List<String> splitByColon(String s) {
        return split(s, ':');
    }
    
    /**
     * A null input yields an empty list, and empty pieces are omitted, so ",," yields nothing.
     */
    private List<String> split(String s, char divider) {
        if (s != null) {
            Splitter splitter = Splitter.on(divider).omitEmptyStrings();
            return ImmutableList.copyOf(splitter.split(s));
        } else {
            return Collections.emptyList();
        }
    }
}
