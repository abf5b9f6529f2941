// Stand-in for Cloth Config's ClothConfigScreen: draws every category and "option: value" line; saveAll saves.
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class ClothConfigScreen extends class_437 {
    private final class_437 parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ClothConfigScreen(class_437 parent, class_2561 title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    public List<ConfigCategory> getCategories() { return categories; }

    public void saveAll(boolean openOtherScreens) {
        for (ConfigCategory category : categories) category.getEntries().forEach(AbstractConfigListEntry::save);
        if (savingRunnable != null) savingRunnable.run();
        if (openOtherScreens) field_22787.method_1507(parent);
    }

    /**
     * Draws plain text lines only, where Cloth Config draws interactive entry widgets in a
     * scrolling list.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 8, 0xFFFFFFFF);
        int y = 24;
        for (ConfigCategory category : categories) {
            context.method_27535(field_22793, category.getCategoryKey(), 10, y, 0xFFFFFF55);
            y += 12;
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                context.method_27535(field_22793, class_2561.method_43473().method_10852(entry.getFieldName())
                        .method_27693(": ").method_10852(entry.getDisplayedValue()), 20, y, 0xFFFFFFFF);
                y += 12;
            }
        }
    }

    /**
     * Returns to the parent at once, while Cloth Config first asks to confirm when there are
     * unsaved edits.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
