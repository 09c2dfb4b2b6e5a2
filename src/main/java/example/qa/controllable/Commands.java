/*
 * Defines serializable message types, each a static nested value class that carries the parameters
 * of one instruction in public fields, with no behaviour beyond construction and a toString
 * summary. Most fields are final and set once at construction. Payload lists and
 * CompositeCommand's list are copied from the caller's collection, while the metrics map is stored
 * as passed. CompositeCommand groups any serializable items, so commands can be sent as one batch.
 * The only state shared across instances is the pair of static latches in
 * BlockingOnStaticsCommand, which must be reset before each reuse because a counted-down latch
 * stays open.
 */
package example.qa.controllable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * Only a namespace for the nested command types; it has no fields or methods of its own.
 */
public class Commands {

    public static class CompositeCommand implements Serializable {
        
        private static final long serialVersionUID = -272357098201281584L;
        
        /**
         * Holds an immutable copy, so later changes to the caller's list are not seen. The
         * wildcard type lets the list mix different command classes, including nested
         * CompositeCommand instances.
         */
        public final List<? extends Serializable> commands;

        public CompositeCommand(List<? extends Serializable> commands) {
            // Guava's copyOf throws NullPointerException on a null list or on any null element, so
            // a composite never holds null entries.
            this.commands = ImmutableList.copyOf(commands);
        }
    }

    public static class SendCommand implements Serializable {
    
        private static final long serialVersionUID = -822819052345913083L;
        
        public final ActorRef destination;
        /**
         * Declared as ArrayList rather than List so the field's own type is Serializable. The
         * reference is final, but the list stays mutable after construction.
         */
        public final ArrayList<Object> payloads = new ArrayList<Object>();
    
        /**
         * Copies the elements, so the command is detached from the caller's list. Only a
         * List<Object> selects this constructor. A List<String>, for example, falls through to the
         * varargs form below and is stored as one payload holding the whole list, giving size=1.
         */
        public SendCommand(ActorRef destination, List<Object> payloads) {
            this.destination = destination;
            this.payloads.addAll(payloads);
        }
    
        public SendCommand(ActorRef destination, Object... payloads) {
            this.destination = destination;
            // With no extra arguments the array is empty and the command carries zero payloads.
            this.payloads.addAll(Arrays.asList(payloads));
        }
        
        @Override
        public String toString() {
            // Reports only the payload count, not the payload contents.
            return getClass().getSimpleName()+"("+destination+",size="+payloads.size()+")";
        }
    }

    public static class PublishCommand implements Serializable {
        
        private static final long serialVersionUID = 5720867191828736605L;
        
        public final String topic;
        /**
         * Same layout and copying rules as SendCommand, with a topic name in place of a
         * destination actor.
         */
        public final ArrayList<Object> payloads = new ArrayList<Object>();

        /**
         * As in SendCommand, a List<String> argument matches the varargs constructor instead and
         * is stored as a single payload.
         */
        public PublishCommand(String topic, List<Object> payloads) {
            this.topic = topic;
            this.payloads.addAll(payloads);
        }

        public PublishCommand(String topic, Object... payloads) {
            this.topic = topic;
            this.payloads.addAll(Arrays.asList(payloads));
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"("+topic+",size="+payloads.size()+")";
        }     
    }

    public static class SubscribeCommand implements Serializable {
        
        private static final long serialVersionUID = -7641588368563804675L;
        
        public final String topic;
    
        public SubscribeCommand(String topic) {
            this.topic = topic;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"("+topic+")";
        }
    }

    public static class UnsubscribeCommand implements Serializable {
        
        private static final long serialVersionUID = -4730843697276157770L;
        
        public final String topic;
    
        public UnsubscribeCommand(String topic) {
            this.topic = topic;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"("+topic+")";
        }
    }

    public static class ForwardToTopicCommand implements Serializable {
        
        private static final long serialVersionUID = 2860391763279343220L;
        
        public String topic;
    
        public ForwardToTopicCommand(String topic) {
            this.topic = topic;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"("+topic+")";
        }
    }

    public static class ForwardToActorCommand implements Serializable {
        
        private static final long serialVersionUID = -1754905334222785123L;
        
        public final ActorRef target;
    
        public ForwardToActorCommand(ActorRef target) {
            this.target = target;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"("+target+")";
        }
    }

    public static class NewActorCommand implements Serializable {
        
        private static final long serialVersionUID = 6036478475049101554L;
        
        public final ActorSpec actorSpec;
    
        public NewActorCommand(ActorSpec actorSpec) {
            this.actorSpec = actorSpec;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"("+actorSpec+")";
        }
    }

    public static class NoopCommand implements Serializable {
        private static final long serialVersionUID = -294985790584408232L;
        /**
         * Shared instance for callers. A deserialized copy is a new object because no readResolve
         * is defined, so recognise this command by its type rather than by identity with INSTANCE.
         */
        public static final NoopCommand INSTANCE = new NoopCommand();
        
        @Override public String toString() { return getClass().getSimpleName()+"()"; }
    }

    public static class BlockingOnStaticsCommand implements Serializable {
        private static final long serialVersionUID = -294985790584408232L;
        
        /**
         * Static, so these latches belong to the JVM rather than to any instance and are not
         * serialized with the command; they only link threads running in the same JVM. Each starts
         * with a count of one, so a single countDown opens it for good.
         */
        public static volatile CountDownLatch begunExecuting = new CountDownLatch(1);
        public static volatile CountDownLatch resumeExecuting = new CountDownLatch(1);

        @Override public String toString() { return getClass().getSimpleName()+"()"; }

        /**
         * Swaps in fresh closed latches so they can be used again after both have been counted
         * down. Volatile makes the new references visible to other threads, but a thread already
         * waiting on an old latch keeps waiting on that old object.
         */
        public static void reset() {
            begunExecuting = new CountDownLatch(1);
            resumeExecuting = new CountDownLatch(1);
        }
    }

    public static class SleepCommand implements Serializable {
        private static final long serialVersionUID = -294985790584408232L;

        /**
         * Stored as given with no check, so zero or negative values are accepted.
         */
        public final long duration;
        
        public SleepCommand(long duration) {
            this.duration = duration;
        }
        
        @Override public String toString() { return getClass().getSimpleName()+"("+duration+")"; }
    }

    public static class SetCustomPropertyCommand implements Serializable {
        private static final long serialVersionUID = 6478571434659294503L;
        /**
         * Neither key nor val is checked for null.
         */
        public final String key;
        public final String val;
    
        public SetCustomPropertyCommand(String key, String val) {
            this.key = key;
            this.val = val;
        }
        
        @Override public String toString() { return getClass().getSimpleName()+"("+key+":"+val+")"; }
    }

    public static class ClearCustomPropertyCommand implements Serializable {
        private static final long serialVersionUID = -6859888059835007111L;
        public final String key;
    
        public ClearCustomPropertyCommand(String key) {
            this.key = key;
        }
        
        @Override public String toString() { return getClass().getSimpleName()+"("+key+")"; }
    }

    /**
     * Has no key field, unlike ClearCustomPropertyCommand, so it names no single property.
     */
    public static class ClearCustomPropertiesCommand implements Serializable {
        private static final long serialVersionUID = -4879890664702992282L;
        
        @Override public String toString() { return getClass().getSimpleName()+"()"; }
    }

    public static class SetCustomMetricsCommand implements Serializable {
        private static final long serialVersionUID = -4559878942575288845L;
        
        /**
         * Kept by reference, not copied, so changes the caller later makes to the map remain
         * visible through this field.
         */
        public final Map<String, String> metrics;
        
        public SetCustomMetricsCommand(Map<String, String> metrics) {
            // A null map also fails instanceof and is rejected here. A HashMap passes because it
            // implements Serializable, while a map type that does not is refused even if its
            // contents are serializable.
            if (!(metrics instanceof Serializable))
                throw new IllegalArgumentException("Metrics must be provided with a serializable map: supplied="+metrics);
            this.metrics = metrics;
        }
        
        @Override public String toString() { return getClass().getSimpleName()+"("+metrics+")"; }
    }

    public static class ClearCustomMetricsCommand implements Serializable {
        private static final long serialVersionUID = 2817097382720784168L;
        
        @Override public String toString() { return getClass().getSimpleName()+"()"; }

    }

    public static class ScheduleSendsCommand implements Serializable {
        private static final long serialVersionUID = 648413542424219748L;
        
        /**
         * Exactly one of actors and topics holds a single element and the other is empty,
         * depending on which private constructor the factory used.
         */
        public final Collection<ActorRef> actors;
        public final Collection<String> topics;
        /**
         * Taken as given with no range check, so zero or negative rates are stored unchanged.
         */
        public final int msgsPerSec;
        public final boolean storeSentMsgs;
        
        /**
         * Defaults storeSentMsgs to false; toTopic below follows the same pattern.
         */
        public static ScheduleSendsCommand toActor(ActorRef actor, int msgsPerSec) {
            return toActor(actor, msgsPerSec, false);
        }
        public static ScheduleSendsCommand toActor(ActorRef actor, int msgsPerSec, boolean storeSentMsgs) {
            return new ScheduleSendsCommand(actor, msgsPerSec, storeSentMsgs);
        }
        public static ScheduleSendsCommand toTopic(String topic, int msgsPerSec) {
            return toTopic(topic, msgsPerSec, false);
        }
        public static ScheduleSendsCommand toTopic(String topic, int msgsPerSec, boolean storeSentMsgs) {
            return new ScheduleSendsCommand(topic, msgsPerSec, storeSentMsgs);
        }
        /**
         * Kept private so callers go through the named factories, which tell the actor and topic
         * overloads apart by method name. ImmutableSet.of rejects a null actor or topic with
         * NullPointerException.
         */
        private ScheduleSendsCommand(ActorRef actor, int msgsPerSec, boolean storeSentMsgs) {
            this.actors = ImmutableSet.of(actor);
            this.topics = Collections.emptySet();
            this.msgsPerSec = msgsPerSec;
            this.storeSentMsgs = storeSentMsgs;
        }
        private ScheduleSendsCommand(String topic, int msgsPerSec, boolean storeSentMsgs) {
            this.topics = ImmutableSet.of(topic);
            this.actors = Collections.emptySet();
            this.msgsPerSec = msgsPerSec;
            this.storeSentMsgs = storeSentMsgs;
        }
        
        @Override public String toString() { return getClass().getSimpleName()+"("+msgsPerSec+",actors="+actors+",topics="+topics+")"; }
    }

    public static class CancelScheduledSendsCommand implements Serializable {
        private static final long serialVersionUID = 4666188944884207575L;

        public final Collection<ActorRef> actors;
        public final Collection<String> topics;
        
        /**
         * A bare null literal passed to this class's constructor does not compile, since it
         * matches both the ActorRef and String overloads. A cast picks one overload, after which
         * ImmutableSet.of throws on the null.
         */
        public CancelScheduledSendsCommand(ActorRef actor) {
            this.actors = ImmutableSet.of(actor);
            this.topics = Collections.emptySet();
        }
        public CancelScheduledSendsCommand(String topic) {
            this.topics = ImmutableSet.of(topic);
            this.actors = Collections.emptySet();
        }
        
        @Override public String toString() { return getClass().getSimpleName()+"(actors="+actors+",topics="+topics+")"; }
    }

    /**
     * Carries no fields; unlike CancelScheduledSendsCommand it names no actor or topic.
     */
    public static class CancelAllScheduledSendsCommand implements Serializable {
        private static final long serialVersionUID = 1114399410646983786L;

        @Override public String toString() { return getClass().getSimpleName()+"()"; }
    }

}
