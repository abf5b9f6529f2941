// Stand-in for Minecraft's TextFieldWidget: text (host types with method_1852), limit, change listener, placeholder.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    public void method_1852(String text) {
        // No text predicate or cursor is kept, so any text is accepted, whereas Minecraft's field
        // ignores text that its predicate rejects and moves the cursor to the end.
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    public String method_1882() { return text; }

    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        if (text.isEmpty() && placeholder != null) context.method_27535(font, placeholder, x + 4, y + (height - 8) / 2, 0xFF707070);
        else context.method_25303(font, text, x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
    }
}
