// Stand-in for Minecraft's InputUtil (only its key Type).
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /** InputUtil.Type. */
    public enum class_307 {
        field_1668 // KEYSYM
    }
}
