// Stand-in for Minecraft's Util (net.minecraft.util.Util): the host OS, whose open() prints what it would open.
package net.minecraft;

import java.net.URI;
import java.util.Locale;

public final class class_156 {
    private class_156() {
    }

    public static class_158 method_668() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return os.contains("win") ? class_158.field_1133 : os.contains("mac") ? class_158.field_1137 : class_158.OTHER;
    }

    /** Util.OperatingSystem. */
    public enum class_158 {
        field_1133, // WINDOWS
        field_1137, // OSX
        OTHER;

        public void method_673(URI uri) {
            System.out.println("[os] open " + uri);
        }
    }
}
