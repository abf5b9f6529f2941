// Stand-in for Minecraft's InGameHud: render draws the registered HUD elements unless the HUD is hidden (F1).
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public class class_329 {
    public void method_1753(class_332 context, class_9779 tickCounter) {
        class_315 options = class_310.method_1551().field_1690;
        if (options == null || !options.field_1842) HudElementRegistry.render(context, tickCounter);
    }
}
