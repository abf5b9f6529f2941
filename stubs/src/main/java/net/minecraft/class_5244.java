// Stand-in for Minecraft's ScreenTexts (net.minecraft.screen.ScreenTexts).
package net.minecraft;

public final class class_5244 {
    /**
     * These are literal English texts, whereas Minecraft's ScreenTexts are translatable texts
     * resolved through the language files.
     */
    public static final class_2561 field_24332 = class_2561.method_43470("ON");
    public static final class_2561 field_24333 = class_2561.method_43470("OFF");
    public static final class_2561 field_24334 = class_2561.method_43470("Done");

    private class_5244() {
    }
}
