package com.dalretor.voicesubtitles.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Mod Menu integration: supplies the mod's config screen factory.
 */
public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Fully qualified because the simple name clashes with the imported Mod Menu
        // ConfigScreenFactory.
        return com.dalretor.voicesubtitles.gui.ConfigScreenFactory::create;
    }
}
