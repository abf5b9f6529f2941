// Stand-in for Minecraft's PlayerSkinDrawer: records the head it would draw.
package net.minecraft;

public final class class_7532 {
    private class_7532() {
    }

    public static void method_44443(class_332 context, class_8685 skin, int x, int y, int size, int color) {
        context.record(String.format("head %s at %d,%d size %d #%08X", skin.texture(), x, y, size, color));
    }
}
