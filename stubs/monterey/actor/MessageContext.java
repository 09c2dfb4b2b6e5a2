// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor;

/**
 * Where a message came from: its source (null when sent from outside any actor) and its topic
 * (null when sent directly).
 */
public final class MessageContext {
    private final ActorRef source;
    private final String topic;

    public MessageContext(ActorRef source, String topic) {
        this.source = source;
        this.topic = topic;
    }

    public ActorRef getSource() {
        return source;
    }

    public String getTopic() {
        return topic;
    }
}
