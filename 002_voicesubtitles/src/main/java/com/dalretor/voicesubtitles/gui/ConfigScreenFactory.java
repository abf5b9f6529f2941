package com.dalretor.voicesubtitles.gui;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Opens the settings: the Cloth Config screen when Cloth Config is installed,
 * the vanilla fallback screen otherwise.
 */
public final class ConfigScreenFactory {

    private static final String CLOTH_CONFIG = "cloth-config";

    private ConfigScreenFactory() {
    }

    public static class_437 create(@Nullable class_437 parent) {
        // Cloth Config's screen is only used when the cloth-config mod is loaded. Otherwise the
        // fallback below is built.
        if (isClothPresent()) {
            return ClothConfigScreens.build(parent);
        }
        FallbackConfigScreen screen = new FallbackConfigScreen(parent);
        // The fallback screen edits the config itself and saves it on closing.
        LivePreview.start(screen, null);
        return screen;
    }

    public static boolean isClothPresent() {
        // This is decided by the mod id, not by looking for a class, and it is checked on every
        // call.
        return FabricLoader.getInstance().isModLoaded(CLOTH_CONFIG);
    }
}
