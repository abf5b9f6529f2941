// Stand-in for Minecraft's RenderTickCounter (the host gives one as a lambda).
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
