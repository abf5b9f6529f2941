// Stand-in for Cloth Config's SelectorBuilder: one of a fixed array of values.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.SelectorListEntry;
import net.minecraft.class_2561;

public class SelectorBuilder<T> extends FieldBuilder<T, SelectorListEntry<T>, SelectorBuilder<T>> {
    private final T[] values;

    public SelectorBuilder(class_2561 fieldName, T[] values, T value) {
        super(fieldName, value);
        this.values = values;
    }

    public SelectorBuilder<T> setNameProvider(Function<T, class_2561> nameProvider) {
        this.display = nameProvider;
        return this;
    }

    @Override
    public SelectorListEntry<T> build() { return finish(new SelectorListEntry<>(fieldName, values, value)); }
}
