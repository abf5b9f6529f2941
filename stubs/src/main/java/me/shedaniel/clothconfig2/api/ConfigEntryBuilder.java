// Stand-in for Cloth Config's ConfigEntryBuilder: starts the field builders the mod uses.
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder;
import me.shedaniel.clothconfig2.impl.builders.EnumSelectorBuilder;
import me.shedaniel.clothconfig2.impl.builders.IntSliderBuilder;
import me.shedaniel.clothconfig2.impl.builders.SelectorBuilder;
import me.shedaniel.clothconfig2.impl.builders.StringFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextDescriptionBuilder;
import net.minecraft.class_2561;

public class ConfigEntryBuilder {
    public BooleanToggleBuilder startBooleanToggle(class_2561 fieldName, boolean value) {
        return new BooleanToggleBuilder(fieldName, value);
    }

    public IntSliderBuilder startIntSlider(class_2561 fieldName, int value, int min, int max) {
        return new IntSliderBuilder(fieldName, value, min, max);
    }

    public StringFieldBuilder startStrField(class_2561 fieldName, String value) {
        return new StringFieldBuilder(fieldName, value);
    }

    public <T extends Enum<?>> EnumSelectorBuilder<T> startEnumSelector(class_2561 fieldName, Class<T> type, T value) {
        // The enum class is not passed on, unlike Cloth Config, which lists its constants as the
        // choices.
        return new EnumSelectorBuilder<>(fieldName, value);
    }

    public <T> SelectorBuilder<T> startSelector(class_2561 fieldName, T[] values, T value) {
        return new SelectorBuilder<>(fieldName, values, value);
    }

    public TextDescriptionBuilder startTextDescription(class_2561 text) {
        return new TextDescriptionBuilder(text);
    }
}
