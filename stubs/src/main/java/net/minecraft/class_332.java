// Stand-in for Minecraft's DrawContext (net.minecraft.client.gui.DrawContext): records what would be drawn.
// drawn holds every string drawn; log holds every call with its transformed position and colour; print echoes log.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    public boolean print;
    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_51421() { return width; }

    public int method_51443() { return height; }

    public Matrix3x2fStack method_51448() { return matrices; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        record(String.format("fill %s-%s #%08X", at(x1, y1), at(x2, y2), color));
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        text(text, x, y, color);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        text(text.getString(), x, y, color);
    }

    public void method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        text(text.asString(), x, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        text(text.getString(), centerX - textRenderer.method_27525(text) / 2, y, color);
    }

    /**
     * No shadow is recorded, although the Minecraft methods that end here are the ones that draw
     * text with a shadow.
     */
    private void text(String text, int x, int y, int color) {
        drawn.add(text);
        record(String.format("text %s \"%s\" #%08X", at(x, y), text, color));
    }

    /** Records one drawing call (and prints it when print is set). */
    public void record(String call) {
        log.add(call);
        if (print) System.out.println("[draw] " + call);
    }

    private String at(float x, float y) {
        Vector2f p = matrices.transformPosition(x, y, new Vector2f());
        return Math.round(p.x) + "," + Math.round(p.y);
    }
}
