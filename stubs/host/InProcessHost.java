// Stand-in for the actor host program, which can't be had here (see README): it loads actors in
// this process and carries their messages, and does no more than this project's actors need.
package host;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MetricSupport;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PostStart;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.annotation.PreTerminate;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Starts actors from their specs and carries their messages, direct and by topic. Each actor has
 * one mailbox worked by one thread: every call into the actor runs there, one at a time, in
 * arrival order.
 */
public class InProcessHost {

    private static final Logger LOG = new LoggerFactory().getLogger(InProcessHost.class);

    private static final Object NO_HOOK = new Object();

    private final Map<ActorRef, Cell> cells = new ConcurrentHashMap<ActorRef, Cell>();
    private final List<Exception> failures = new CopyOnWriteArrayList<Exception>();

    /**
     * Creates the spec's actor, calls init and its start hook with null state, and returns once
     * they are done; a failure in them is thrown here and the actor is removed.
     */
    public ActorRef newActor(ActorSpec spec) {
        Cell cell = new Cell(spec);
        cells.put(cell.ref, cell);
        try {
            cell.call(() -> {
                cell.actor = create(cell);
                if (lifecycle(cell.actor, PostStart.class, null) == NO_HOOK && cell.actor instanceof Suspendable) {
                    ((Suspendable) cell.actor).start(null);
                }
            });
        } catch (RuntimeException e) {
            cell.remove();
            throw e;
        }
        return cell.ref;
    }

    /** Sends from outside any actor: the message has no source. */
    public void sendTo(ActorRef destination, Object payload) {
        deliver(destination, payload, new MessageContext(null, null));
    }

    /** Publishes from outside any actor: the message has no source. */
    public void publish(String topic, Object payload) {
        publish(null, topic, payload);
    }

    /** The live instance of the actor. */
    @SuppressWarnings("unchecked")
    public <T> T getActor(ActorRef ref) {
        return (T) cells.get(ref).actor;
    }

    /** The actor's properties and metrics, as it has set them. */
    public MetricSupport getMetricSupport(ActorRef ref) {
        return cells.get(ref).metricSupport;
    }

    /** The exceptions that actors threw while handling messages, in order. */
    public List<Exception> getFailures() {
        return failures;
    }

    /**
     * Moves the actor to a new instance of its class, after the messages queued before this call:
     * the suspend hook, then init and the resume hook of the new instance with that state. The
     * ref, params, subscriptions and later messages stay with the actor.
     */
    public void move(ActorRef ref) {
        Cell cell = cells.get(ref);
        cell.call(() -> {
            Object state = lifecycle(cell.actor, PreSuspend.class, null);
            if (state == NO_HOOK) {
                state = (cell.actor instanceof Suspendable) ? ((Suspendable) cell.actor).suspend() : null;
            }
            cell.actor = create(cell);
            if (lifecycle(cell.actor, PostResume.class, state) == NO_HOOK && cell.actor instanceof Suspendable) {
                ((Suspendable) cell.actor).resume(state);
            }
        });
    }

    /** Terminates the actor after the messages queued before this call, and returns once done. */
    public void terminate(ActorRef ref) {
        Cell cell = cells.get(ref);
        cell.call(cell::terminateNow);
    }

    /** Terminates every actor. */
    public void shutdown() {
        for (ActorRef ref : cells.keySet()) {
            terminate(ref);
        }
    }

    private void publish(ActorRef source, String topic, Object payload) {
        for (Cell cell : cells.values()) {
            if (cell.topics.contains(topic)) {
                deliver(cell.ref, payload, new MessageContext(source, topic));
            }
        }
    }

    private void deliver(ActorRef destination, Object payload, MessageContext messageContext) {
        Cell cell = cells.get(destination);
        if (cell == null) {
            LOG.debug("No actor %s: dropped %s", destination, payload);
        } else {
            cell.post(() -> cell.actor.onMessage(payload, messageContext));
        }
    }

    private static Actor create(Cell cell) throws Exception {
        Actor actor = (Actor) Class.forName(cell.spec.getActorClassName()).getDeclaredConstructor().newInstance();
        actor.init(cell);
        return actor;
    }

    /**
     * Calls the actor's public method that carries the hook annotation, with the state if it
     * takes one, and returns its result; NO_HOOK when there is no such method.
     */
    private static Object lifecycle(Actor actor, Class<? extends Annotation> hook, Object state) throws Exception {
        for (Method method : actor.getClass().getMethods()) {
            if (method.isAnnotationPresent(hook)) {
                try {
                    return (method.getParameterCount() == 0) ? method.invoke(actor) : method.invoke(actor, state);
                } catch (InvocationTargetException e) {
                    Throwables.throwIfInstanceOf(e.getCause(), Exception.class);
                    Throwables.throwIfUnchecked(e.getCause());
                    throw e;
                }
            }
        }
        return NO_HOOK;
    }

    private interface Step {
        void run() throws Exception;
    }

    /** One actor as the host keeps it: its instance, mailbox, subscriptions and metrics. */
    private class Cell implements ActorContext {
        final ActorSpec spec;
        final ActorRef ref;
        final ExecutorService mailbox = Executors.newSingleThreadExecutor();
        final Set<String> topics = ConcurrentHashMap.newKeySet();
        final MetricSupport metricSupport = new MetricSupport();
        volatile Actor actor;

        Cell(ActorSpec spec) {
            this.spec = spec;
            this.ref = new ActorRef(spec.getId());
        }

        /** Queues the step, and waits until it has run; its failure is thrown here. */
        void call(Step step) {
            Futures.getUnchecked(mailbox.submit(() -> {
                step.run();
                return null;
            }));
        }

        /** Queues the step; it is dropped once the actor is gone, and its failure is logged. */
        void post(Step step) {
            try {
                mailbox.execute(() -> {
                    if (cells.get(ref) != this) {
                        LOG.debug("Actor %s is gone: dropped a message", ref);
                        return;
                    }
                    try {
                        step.run();
                    } catch (Exception e) {
                        LOG.warn(e, "Actor %s failed on a message", ref);
                        failures.add(e);
                    }
                });
            } catch (RejectedExecutionException e) {
                LOG.debug("Actor %s is gone: dropped a message", ref);
            }
        }

        void terminateNow() throws Exception {
            try {
                if (lifecycle(actor, PreTerminate.class, null) == NO_HOOK && actor instanceof Terminable) {
                    ((Terminable) actor).terminate(false);
                }
            } finally {
                remove();
            }
        }

        void remove() {
            cells.remove(ref, this);
            mailbox.shutdown();
        }

        @Override public ActorRef getSelf() { return ref; }
        @Override public Map<String, Object> getConfigurationParams() { return spec.getConfigurationParams(); }
        @Override public ActorRef lookupActor(String actorId) { return new ActorRef(actorId); }
        @Override public void sendTo(ActorRef destination, Object payload) { deliver(destination, payload, new MessageContext(ref, null)); }
        @Override public void publish(String topic, Object payload) { InProcessHost.this.publish(ref, topic, payload); }
        @Override public void subscribe(String topic) { topics.add(topic); }
        @Override public void unsubscribe(String topic) { topics.remove(topic); }
        @Override public ActorRef newActor(ActorSpec actorSpec) { return InProcessHost.this.newActor(actorSpec); }
        @Override public MetricSupport getMetricSupport() { return metricSupport; }
        @Override public void terminate() { post(this::terminateNow); }
    }
}
