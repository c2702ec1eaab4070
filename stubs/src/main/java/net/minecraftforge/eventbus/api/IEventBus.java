// Stand-in for Forge's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Listens to the event type that the consumer takes. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Hands the event to every listener of its type; true when it was cancelled. */
    boolean post(Event event);
}
