// Stand-in for Minecraft's SliderWidget: value 0..1 set by a click along it (or setValue).
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    /** Host: moves the slider, applying and relabelling as a drag would. */
    public void setValue(double value) {
        double clamped = Math.max(0.0, Math.min(1.0, value));
        if (clamped != field_22753) {
            field_22753 = clamped;
            method_25344();
        }
        method_25346();
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValue((mouseX - x) / width);
    }
}
