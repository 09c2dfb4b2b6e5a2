// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor;

public interface MessageListener {
    void onMessage(Object payload, MessageContext messageContext);
}
