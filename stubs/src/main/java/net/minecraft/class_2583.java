// Stand-in for Minecraft's Style (net.minecraft.text.Style): colour and text decorations.
package net.minecraft;

public record class_2583(class_5251 color, boolean bold, boolean italic, boolean underlined) {
    public static final class_2583 field_24360 = new class_2583(null, false, false, false);

    public class_5251 method_10973() { return color; }

    public class_2583 method_36139(int rgb) {
        return new class_2583(new class_5251(rgb & 0xFFFFFF), bold, italic, underlined);
    }

    /** Applies a colour or a decoration, as formatted(..) does. */
    public class_2583 withFormatting(class_124 f) {
        if (f.colorValue != null) return method_36139(f.colorValue);
        return new class_2583(color, bold || f == class_124.field_1067, italic || f == class_124.field_1056,
                underlined || f == class_124.field_1073);
    }
}
