package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.gui.ConfigScreenFactory;
import com.dalretor.voicesubtitles.gui.SubtitleLogScreen;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Keys for what the mod already offers elsewhere: the log screen, the settings
 * and the preview line. Unbound until the player picks a key in Controls.
 */
public final class Keybinds {

    private static final String CATEGORY = "key.categories.voice_subtitles";
    /** GLFW's "no key". */
    private static final int UNBOUND = -1;

    private static class_304 openLog;
    private static class_304 openSettings;
    private static class_304 preview;

    private Keybinds() {
    }

    public static void register() {
        openLog = key("open_log");
        openSettings = key("open_settings");
        preview = key("preview");
    }

    /** Runs the action of every key pressed since the last tick. */
    public static void tick(class_310 client) {
        if (openLog == null) {
            return;
        }
        while (openLog.method_1436()) {
            client.method_1507(new SubtitleLogScreen(client.field_1755));
        }
        while (openSettings.method_1436()) {
            client.method_1507(ConfigScreenFactory.create(client.field_1755));
        }
        while (preview.method_1436()) {
            SubtitlePreview.start();
        }
    }

    private static class_304 key(String name) {
        return KeyBindingHelper.registerKeyBinding(new class_304("key.voice_subtitles." + name,
                class_3675.class_307.field_1668, UNBOUND, CATEGORY));
    }
}
