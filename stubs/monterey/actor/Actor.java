// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor;

/**
 * An actor the host starts: it is given its context, then its messages, one at a time.
 */
public interface Actor {
    void init(ActorContext context);

    void onMessage(Object payload, MessageContext messageContext) throws Exception;
}
