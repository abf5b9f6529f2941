// Stand-in for Minecraft's TextContent (net.minecraft.text.TextContent).
package net.minecraft;

public interface class_7417 {
    /** The content as plain text (stand-in only). */
    String asString();
}
