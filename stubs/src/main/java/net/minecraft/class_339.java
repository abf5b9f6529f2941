// Stand-in for Minecraft's ClickableWidget: bounds, label, tooltip; draws its label; a click inside calls onClick.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private class_2561 message;
    private class_7919 tooltip;
    public boolean active = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public void method_25358(int width) { this.width = width; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public void method_25355(class_2561 message) { this.message = message; }
    public class_2561 method_25369() { return message; }
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }
    public class_7919 getTooltip() { return tooltip; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // There is no visibility check and no click sound here, whereas Minecraft's widget also
        // requires it to be visible and plays a sound before calling onClick.
        if (!active || button != 0 || !method_25405(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    public void method_25348(double mouseX, double mouseY) {
    }
}
