// Stand-in for Minecraft's ButtonWidget: a click (or onPress) runs its press action.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    /**
     * Takes no narration supplier, unlike Minecraft's constructor, so buttons built here carry no
     * narration.
     */
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25306() { onPress.onPress(this); }

    @Override
    public void method_25348(double mouseX, double mouseY) { method_25306(); }

    /** ButtonWidget.PressAction. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** ButtonWidget.Builder. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress); }
    }
}
