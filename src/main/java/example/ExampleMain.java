/*
 * Starts three actors on the in-process host, drives the controllable one with plain messages, a
 * topic publish and commands, checks what it recorded, then moves it and shuts everything down,
 * printing each stage. Each actor works its messages on its own mailbox thread, so results are
 * awaited rather than read at once.
 */
package example;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import example.qa.NoopActor;
import example.qa.controllable.Commands.PublishCommand;
import example.qa.controllable.Commands.SetCustomPropertyCommand;
import example.qa.controllable.ControllableActor;
import example.trading.TraderActor;

import host.InProcessHost;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * Does the host's part on the in-process stand-in host (stubs/): starts the actors, sends them a
 * few messages and commands, moves the ControllableActor, terminates them, and prints what happens.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        InProcessHost host = new InProcessHost();
        ActorRef noop = host.newActor(new ActorSpec(NoopActor.class.getName(), "noop", ImmutableMap.of()));
        ActorRef trader = host.newActor(new ActorSpec(TraderActor.class.getName(), "trader", ImmutableMap.of()));
        // qa subscribes to "news" and forwards what it receives to the noop actor, named by its id
        // string.
        ActorRef qa = host.newActor(new ActorSpec(ControllableActor.class.getName(), "qa", ImmutableMap.of(
                ControllableActor.SUBSCRIPTIONS_PROPERTY, "news",
                ControllableActor.FORWARD_TO_ACTORS_PROPERTY, noop.getId())));
        System.out.println("started " + noop + ", " + trader + " and " + qa);

        host.sendTo(qa, "hello");
        host.publish("news", "headline");
        host.sendTo(qa, new SetCustomPropertyCommand("colour", "blue"));
        // qa publishes on "news", which it is itself subscribed to, so it receives this text back.
        host.sendTo(qa, new PublishCommand("news", "published by qa"));
        host.publish("a", "price of a");
        System.out.println("published on \"a\": the trader receives it and sends a Sell order to no actor, which is dropped");

        ControllableActor actor = host.getActor(qa);
        // Waits up to 5000 ms; none of the commands appear among the recorded messages.
        actor.assertReceivedMessagesEventuallyEquals(ImmutableList.of("hello", "headline", "published by qa"), 5000);
        System.out.println("qa received " + actor.getReceivedMessages() + ", forwarded each to " + noop);
        System.out.println("qa properties, as the host reads them: " + host.getMetricSupport(qa).getProperties());

        host.move(qa);
        // move swaps in a new instance, so the one fetched before it is no longer the live actor.
        ControllableActor moved = host.getActor(qa);
        System.out.println("moved qa to a new instance, which holds " + moved.getReceivedMessages());

        host.shutdown();
        // moved is read after shutdown because the host drops its entry for each terminated actor.
        System.out.println("terminated all; qa is " + moved.getStatus() + ", failures: " + host.getFailures());
    }
}
