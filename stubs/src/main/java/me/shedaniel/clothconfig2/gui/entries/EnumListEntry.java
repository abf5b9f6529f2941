// Stand-in for Cloth Config's EnumListEntry.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

public class EnumListEntry<T extends Enum<?>> extends AbstractConfigListEntry<T> {
    public EnumListEntry(class_2561 fieldName, T value) {
        super(fieldName, value);
    }
}
