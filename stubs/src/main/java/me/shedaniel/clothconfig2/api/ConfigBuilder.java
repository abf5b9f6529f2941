// Stand-in for Cloth Config's ConfigBuilder: collects categories and builds a ClothConfigScreen.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ConfigBuilder {
    private class_437 parent;
    private class_2561 title = class_2561.method_43471("text.cloth-config.config");
    private Runnable savingRunnable;
    private final List<ConfigCategory> categories = new ArrayList<>();

    public static ConfigBuilder create() { return new ConfigBuilder(); }

    public ConfigBuilder setParentScreen(class_437 parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(class_2561 title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    /**
     * These three setters ignore their argument, unlike Cloth Config, where they change the
     * screen's background and layout.
     */
    public ConfigBuilder setTransparentBackground(boolean transparent) { return this; }

    public ConfigBuilder setGlobalized(boolean globalized) { return this; }

    public ConfigBuilder setGlobalizedExpanded(boolean expanded) { return this; }

    public ConfigEntryBuilder entryBuilder() { return new ConfigEntryBuilder(); }

    public ConfigCategory getOrCreateCategory(class_2561 key) {
        for (ConfigCategory category : categories) {
            if (category.getCategoryKey().getString().equals(key.getString())) return category;
        }
        ConfigCategory category = new ConfigCategory(key);
        categories.add(category);
        return category;
    }

    public class_437 build() {
        return new ClothConfigScreen(parent, title, categories, savingRunnable);
    }
}
