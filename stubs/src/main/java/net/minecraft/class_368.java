// Stand-in for Minecraft's Toast.
package net.minecraft;

public interface class_368 {
}
