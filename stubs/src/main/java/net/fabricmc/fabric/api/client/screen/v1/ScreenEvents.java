// Stand-in for Fabric API's ScreenEvents: AFTER_INIT fires when a screen is initialised (Screen.method_25423);
// a screen's afterRender event is fired by the host through invoker().
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(all -> (client, screen, width, height) ->
            all.forEach(l -> l.afterInit(client, screen, width, height)));
    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /**
     * The event stays with the screen, so its listeners build up over re-initialisation, whereas
     * Fabric resets a screen's events on each initialisation.
     */
    public static synchronized Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(all -> (scr, context, mouseX, mouseY, tickDelta) ->
                all.forEach(l -> l.afterRender(scr, context, mouseX, mouseY, tickDelta))));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
