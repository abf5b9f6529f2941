// Stand-in for Fabric API's WorldRenderEvents; the host fires LAST through invoker().
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<Last> LAST = new Event<>(all -> context -> all.forEach(l -> l.onLast(context)));

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface Last {
        void onLast(WorldRenderContext context);
    }
}
