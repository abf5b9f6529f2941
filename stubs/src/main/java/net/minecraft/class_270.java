// Stand-in for Minecraft's AbstractTeam.
package net.minecraft;

public abstract class class_270 {
}
