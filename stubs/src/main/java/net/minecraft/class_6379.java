// Stand-in for Minecraft's Selectable (focusable / narratable element).
package net.minecraft;

public interface class_6379 {
}
