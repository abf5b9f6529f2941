// Stand-in for Minecraft's CommandRegistryAccess (handed to command registration; unused here).
package net.minecraft;

public interface class_7157 {
}
