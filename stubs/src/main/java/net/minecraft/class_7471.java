// Stand-in for Minecraft's SignedMessage (carried by chat events; no signatures here).
package net.minecraft;

public class class_7471 {
}
