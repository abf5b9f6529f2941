// Stand-in for Minecraft's OrderedText (net.minecraft.text.OrderedText): one wrapped row, ready to draw.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    /** The row as plain text (stand-in only). */
    String asString();
}
