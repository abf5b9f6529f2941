// Stand-in for Fabric API's HudElementRegistry: the HUD elements in drawing order; InGameHud (class_329) draws them.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(class_2960 id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Host: the registered elements, in drawing order. */
    public static Map<class_2960, HudElement> elements() {
        return Collections.unmodifiableMap(ELEMENTS);
    }

    /** Host: draws every element. */
    public static void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : ELEMENTS.values()) element.render(context, tickCounter);
    }
}
