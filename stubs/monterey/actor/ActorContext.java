// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor;

import java.util.Map;

/**
 * What the host offers one actor.
 */
public interface ActorContext {
    ActorRef getSelf();

    /** The params of the actor's spec; never null. */
    Map<String, Object> getConfigurationParams();

    ActorRef lookupActor(String actorId);

    void sendTo(ActorRef destination, Object payload);

    void publish(String topic, Object payload);

    void subscribe(String topic);

    void unsubscribe(String topic);

    ActorRef newActor(ActorSpec spec);

    MetricSupport getMetricSupport();

    /** Terminates this actor once the current message is handled. */
    void terminate();
}
