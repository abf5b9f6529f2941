// Stand-in for Fabric API's WorldRenderContext: what a world-render listener gets.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_9779;

public interface WorldRenderContext {
    class_4587 matrixStack();

    class_4597 consumers();

    class_4184 camera();

    class_9779 tickCounter();

    /** Host: a context over the given parts. */
    static WorldRenderContext of(class_4587 matrices, class_4597 consumers, class_4184 camera, class_9779 tickCounter) {
        return new WorldRenderContext() {
            public class_4587 matrixStack() { return matrices; }
            public class_4597 consumers() { return consumers; }
            public class_4184 camera() { return camera; }
            public class_9779 tickCounter() { return tickCounter; }
        };
    }
}
