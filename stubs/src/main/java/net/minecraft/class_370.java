// Stand-in for Minecraft's SystemToast: a two-line toast.
package net.minecraft;

public record class_370(class_9037 type, class_2561 title, class_2561 description) implements class_368 {
    /**
     * toString joins title and description for the printed toast line; Minecraft's SystemToast
     * does not define one.
     */
    @Override
    public String toString() { return title.getString() + " / " + description.getString(); }

    /** SystemToast.Type. */
    public static final class class_9037 {
        public static final class_9037 field_47588 = new class_9037();
    }
}
