/*
 * Defines an actor whose message handler ignores every payload it receives.
 */
package example.qa;

import monterey.actor.AbstractActor;
import monterey.actor.MessageContext;

/**
 * Actor that does nothing.
 */
public class NoopActor extends AbstractActor {
    public NoopActor() {}
    @Override public void onMessage(Object payload, MessageContext messageContext) { }
}
