/*
 * An actor that subscribes to a fixed list of topic names when started and answers every incoming
 * message by sending a Sell to an actor it looks up through its context. On suspend it returns a
 * constant string as its saved state.
 */
package example.trading;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import monterey.actor.AbstractActor;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;

public class TraderActor extends AbstractActor implements Suspendable, Terminable {
    private Collection<String> stocks;

    @Override
    protected void onInit() {
        // start iterates this list, so onInit must run before start.
        stocks = Arrays.asList(new String[]{"a"});
    }
    
    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        if (payload instanceof TradeInfo || payload instanceof OrderBook) {
            
        }
        String ibmId = null;
        ActorRef ibm = context.lookupActor(ibmId);
        // Runs for every payload type, whatever the result of the check above.
        context.sendTo(ibm, new Sell());
    }
    
    public void start(Object state) {
        for (String stock : stocks) {
            context.subscribe(stock);
        }
    }
    
    /**
     * The returned value is a fixed string, and resume ignores the state it is given.
     */
    public Serializable suspend() {
        return "my position";
    }
    
    public void resume(Object state) {
        
    }

    public void terminate(boolean force) {
        
    }

    private static class TradeInfo {        
    }
    
    private static class OrderBook {        
    }
    
    private static class Sell {        
    }
}
