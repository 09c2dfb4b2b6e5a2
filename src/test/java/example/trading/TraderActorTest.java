/*
 * Tests the trader actor: a publish on "a" leads to a Sell order that the host drops for want of a
 * recipient, and a move carries its state to a new instance.
 */
package example.trading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;


import example.HostTest;

import host.InProcessHost;
import monterey.actor.ActorRef;
import monterey.test.TestUtils;

import org.junit.Test;

public class TraderActorTest extends HostTest {

    @Test
    public void sellsOnAPublishToItsStockAndTheOrderIsDropped() throws Exception {
        final List<String> dropped = new CopyOnWriteArrayList<String>();
        Logger hostLog = Logger.getLogger(InProcessHost.class.getName());
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { dropped.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Lowered to FINE so the host's debug notices about dropped messages reach the handler.
        hostLog.setLevel(Level.FINE);
        hostLog.addHandler(handler);
        try {
            start(TraderActor.class, "trader");
            host.publish("b", "not one of its stocks");
            host.publish("a", "price");
            // The Sell is addressed to a ref whose id is null, for which the host has no actor.
            TestUtils.assertEventually(() -> dropped, msgs -> msgs.toString().contains("No actor actor:null: dropped example.trading.TraderActor$Sell"), null, TIMEOUT);
            // The publish on "b" leads to no other logged drop.
            assertEquals(1, dropped.size());
            assertEquals(ImmutableList.of(), host.getFailures());
        } finally {
            hostLog.removeHandler(handler);
            // A null level makes the logger inherit its parent's level again.
            hostLog.setLevel(null);
        }
    }

    @Test
    public void movesWithItsPositionAndTerminates() throws Exception {
        ActorRef ref = start(TraderActor.class, "trader");
        TraderActor before = host.getActor(ref);
        host.move(ref);
        TraderActor after = host.getActor(ref);
        assertNotSame(before, after);
        // The new instance returns the state the old one handed over.
        assertEquals("my position", after.suspend());

        host.terminate(ref);
        // Dropped, since the host no longer has the actor, and no failure is recorded.
        host.sendTo(ref, "after terminate");
        assertEquals(ImmutableList.of(), host.getFailures());
    }
}
