// Stand-in for Cloth Config's EnumSelectorBuilder.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.EnumListEntry;
import net.minecraft.class_2561;

public class EnumSelectorBuilder<T extends Enum<?>> extends FieldBuilder<T, EnumListEntry<T>, EnumSelectorBuilder<T>> {
    public EnumSelectorBuilder(class_2561 fieldName, T value) {
        super(fieldName, value);
    }

    @SuppressWarnings("rawtypes")
    public EnumSelectorBuilder<T> setEnumNameProvider(Function<Enum, class_2561> enumNameProvider) {
        this.display = enumNameProvider::apply;
        return this;
    }

    @Override
    public EnumListEntry<T> build() { return finish(new EnumListEntry<>(fieldName, value)); }
}
