// Stand-in for Cloth Config's SelectorListEntry.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

public class SelectorListEntry<T> extends AbstractConfigListEntry<T> {
    private final T[] values;

    public SelectorListEntry(class_2561 fieldName, T[] values, T value) {
        super(fieldName, value);
        this.values = values;
    }

    public T[] getValues() { return values; }
}
