// Stand-in for Minecraft's KeyBinding: the host presses it (press()); wasPressed consumes one press.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final String category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
    }

    public String getTranslationKey() { return translationKey; }

    public String getCategory() { return category; }

    /** Host: one key press. */
    public void press() { timesPressed++; }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
