// Stand-in for Minecraft's MessageType (only its Parameters, carried by chat events).
package net.minecraft;

public final class class_2556 {
    private class_2556() {
    }

    /** MessageType.Parameters. */
    public static class class_7602 {
    }
}
