// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor;

/**
 * Keeps the context it is given and calls {@link #onInit()}; onMessage is left to the subclass.
 */
public abstract class AbstractActor implements Actor {
    protected ActorContext context;

    @Override
    public void init(ActorContext context) {
        this.context = context;
        onInit();
    }

    protected void onInit() {
    }
}
