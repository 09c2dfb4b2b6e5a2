/*
 * Sends uniquely prefixed, numbered messages at a target rate to actor and topic destinations on
 * its own background thread. The constructors set the workrate and start the thread right away
 * through resume. Each loop pass of run sends msgsPerIteration messages and then sleeps until
 * sleeptimePerIteration has passed, so these two values, both set by setWorkrate, decide the rate.
 * The flag running and the thread are shared with the caller: suspend and stopNow clear running,
 * and only stopNow also sets terminated, which blocks any later resume.
 */
package example.qa.controllable;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.util.Throwables2;

/**
 * Sends messages to a destination.
 */
public class Sender implements Serializable {

    private static final Logger LOG = new LoggerFactory().getLogger(Sender.class);

    private static final long serialVersionUID = -6509189865342939338L;

    /**
     * When false, getSentMsgs throws and no messages are kept.
     */
    private final boolean storeSentMsgs;
    
    /**
     * Synchronized because the sending thread adds to it while callers copy it.
     */
    private final List<String> sentMsgs = Collections.synchronizedList(new ArrayList<String>());

    private final AtomicBoolean running = new AtomicBoolean(true);

    private final AtomicBoolean terminated = new AtomicBoolean(false);

    /**
     * Copy-on-write, so callers can change destinations through the getters while run iterates
     * over them.
     */
    private final List<ActorRef> actorDestinations = new CopyOnWriteArrayList<ActorRef>();
    
    private final List<String> topicDestinations = new CopyOnWriteArrayList<String>();
    
    private final String prefix;

    /**
     * Only the sending thread increments this, and it keeps its value across suspend and resume,
     * so message names keep counting up.
     */
    private int count;

    private int workrateMsgsSec;

    private volatile int msgsPerIteration;

    private volatile int sleeptimePerIteration;

    private int remainderPerSec;

    /**
     * Transient, so a deserialized copy has no context or thread until resume is called.
     */
    private transient ActorContext context;

    private transient Thread thread;

    public Sender(ActorContext context, String topicDestination, int workrateMsgsSec) {
        this(context, topicDestination, workrateMsgsSec, true);
    }
    
    public Sender(ActorContext context, String topicDestination, int workrateMsgsSec, boolean storeSentMsgs) {
        topicDestinations.add(topicDestination);
        prefix = IdGenerator.makeRandomId(4);
        this.context = context;
        // The context is assigned before setWorkrate because that method logs through
        // context.getSelf().
        this.storeSentMsgs = storeSentMsgs;
        setWorkrate(workrateMsgsSec);
        resume(context);
    }
    
    public Sender(ActorContext context, ActorRef actorDestination, int workrateMsgsSec) {
        this(context, actorDestination, workrateMsgsSec, true);
    }
    
    public Sender(ActorContext context, ActorRef actorDestination, int workrateMsgsSec, boolean storeSentMsgs) {
        actorDestinations.add(actorDestination);
        prefix = IdGenerator.makeRandomId(4);
        this.context = context;
        this.storeSentMsgs = storeSentMsgs;
        setWorkrate(workrateMsgsSec);
        resume(context);
    }

    /**
     * Starts a new sending thread, unless the sender has been terminated.
     */
    public void resume(final ActorContext context) {
        this.context = context;
        if (!terminated.get()) {
            running.set(true);
            // The InterruptedException that stopNow causes in sleep is caught here and the
            // interrupt flag is restored. Any other failure that has no InterruptedException in
            // its cause chain is logged and rethrown unchecked, which ends this thread.
            thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Sender.this.run();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Throwable e) {
                        if (Throwables2.getFirstThrowableOfType(e, InterruptedException.class) != null) {
                            // thread interrupted; just terminate quietly (e.g. calling stopNow)
                        } else {
                            LOG.warn(e, "Error in MyControllableActor.Sender %s -> (%s + %s) (prefix %s)", context.getSelf(), actorDestinations, topicDestinations, prefix);
                            throw Throwables.propagate(e);
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Blocks until the current loop pass ends, which can take up to one sleep interval.
     */
    public void suspend() throws InterruptedException {
        running.set(false);
        if (thread != null) {
            thread.join();
        }
    }

    /**
     * 
     * @param msgsPerSec the target number of messages per second
     */
    public void setWorkrate(int msgsPerSec) {
        final int MIN_TIME_PER_ITERATION = 10;
        final int MAX_ITERATIONS_PER_SEC = 1000 / MIN_TIME_PER_ITERATION;
        int oldRate = workrateMsgsSec;
        workrateMsgsSec = msgsPerSec;
        // Rates above 100 per second are batched so that one pass takes at least 10 ms. For
        // example, at 250 msgs/sec this gives 2 per pass and a sleep of (int)(4.0 * 2) = 8 ms, and
        // the remainder is 250 - 250 = 0. At 50 msgs/sec it gives 1 per pass every 20 ms.
        this.msgsPerIteration = (workrateMsgsSec <= 0) ? 0 : (workrateMsgsSec > MAX_ITERATIONS_PER_SEC) ? (int) ((double)workrateMsgsSec/MAX_ITERATIONS_PER_SEC) : 1;
        // A rate of zero sends nothing and just wakes once a second.
        this.sleeptimePerIteration = (workrateMsgsSec == 0) ? 1000 : (int) (1000/((double)workrateMsgsSec) * msgsPerIteration);
        this.remainderPerSec = workrateMsgsSec - (int) (1000/((double)sleeptimePerIteration) * msgsPerIteration);
        LOG.debug("Workrate changed from %d to %d msgs/sec for sender %s -> (%s + %s) (prefix %s)", oldRate, msgsPerSec, context.getSelf(), actorDestinations, topicDestinations, prefix);
    }

    public void run() throws InterruptedException {
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            // The deadline is taken before sending, so send time counts toward the interval. When
            // sending takes longer than the interval, no sleep happens.
            long endSleeptimeThisIteration = System.currentTimeMillis() + sleeptimePerIteration;

            // Also checks running so that a suspend stops a batch midway.
            for (int i = 0; i < msgsPerIteration && running.get(); i++) {
                String msg = prefix + "-" + count++;
                for (ActorRef actorDestination : actorDestinations) {
                    context.sendTo(actorDestination, msg);
                }
                for (String topicDestination : topicDestinations) {
                    context.publish(topicDestination, msg);
                }
                if (storeSentMsgs) {
                    sentMsgs.add(msg);
                }
                // Logs every 100th message.
                if (count % 100 == 0) {
                    LOG.debug("Sent %d msgs %s -> (%s + %s)", count, context.getSelf(), actorDestinations, topicDestinations);
                }
            }

            long sleeptimeRemainingThisIteration = endSleeptimeThisIteration - System.currentTimeMillis();
            if (running.get() && sleeptimeRemainingThisIteration > 0) {
                Thread.sleep(sleeptimeRemainingThisIteration);
            }
        }
    }

    /**
     * Stops the thread as quickly as possible.
     */
    public void stopNow() {
        terminated.set(true);
        running.set(false);
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * 
     * @return true if the thread has terminated
     * @throws InterruptedException
     */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // stopNow must be called first, otherwise this throws IllegalStateException.
        if (!terminated.get()) {
            throw new IllegalStateException("Cannot await termination when stopNow has not been called");
        }
        if (thread != null) {
            // A timeout of zero makes join wait with no limit.
            thread.join(unit.toMillis(timeout));
            return (!thread.isAlive());
        } else {
            return true;
        }
    }
    
    public List<String> getSentMsgs() {
        if (storeSentMsgs) {
            // Copying iterates the list, so it must hold the list's own lock to keep out
            // concurrent adds.
            synchronized (sentMsgs) {
                return ImmutableList.copyOf(sentMsgs);
            }
        } else {
            throw new UnsupportedOperationException("Not storing sent messages for sender");
        }
    }
    
    /**
     * Gets first actor destination (or null if no actor destinations).
     */
    public ActorRef getDestination() {
        return actorDestinations.isEmpty() ? null : actorDestinations.get(0);
    }
    
    /**
     * Returns the live list, so changes affect the very next send.
     */
    public Collection<ActorRef> getActorDestinations() {
        return actorDestinations;
    }
    
    /**
     * Gets topic destinations.
     */
    public Collection<String> getTopicDestinations() {
        return topicDestinations;
    }
}
