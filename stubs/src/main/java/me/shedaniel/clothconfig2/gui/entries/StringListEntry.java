// Stand-in for Cloth Config's StringListEntry.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

public class StringListEntry extends AbstractConfigListEntry<String> {
    public StringListEntry(class_2561 fieldName, String value) {
        super(fieldName, value);
    }
}
