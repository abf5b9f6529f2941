// Stand-in for Cloth Config's AbstractConfigListEntry: one option with its value (host sets it with setValue), default,
// save consumer, tooltip and how its value reads.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;

public abstract class AbstractConfigListEntry<T> {
    private final class_2561 fieldName;
    private T value;
    private T defaultValue;
    private Consumer<T> saveConsumer;
    private class_2561[] tooltip = new class_2561[0];
    private Function<T, class_2561> display = v -> class_2561.method_43470(String.valueOf(v));

    protected AbstractConfigListEntry(class_2561 fieldName, T value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    /** Called by the builders. */
    public void setup(T defaultValue, Consumer<T> saveConsumer, class_2561[] tooltip, Function<T, class_2561> display) {
        this.defaultValue = defaultValue;
        this.saveConsumer = saveConsumer;
        if (tooltip != null) this.tooltip = tooltip;
        if (display != null) this.display = display;
    }

    public class_2561 getFieldName() { return fieldName; }
    public T getValue() { return value; }
    public void setValue(T value) { this.value = value; }
    public T getDefaultValue() { return defaultValue; }
    public class_2561[] getTooltip() { return tooltip; }
    public class_2561 getDisplayedValue() { return display.apply(value); }

    public void save() {
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
