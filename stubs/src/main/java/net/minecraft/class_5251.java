// Stand-in for Minecraft's TextColor (net.minecraft.text.TextColor).
package net.minecraft;

public record class_5251(int rgb) {
}
