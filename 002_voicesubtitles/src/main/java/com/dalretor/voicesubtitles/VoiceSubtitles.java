package com.dalretor.voicesubtitles;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod-wide constants: the mod id, the logger and identifier creation.
 */
public final class VoiceSubtitles {
    public static final String MOD_ID = "voice_subtitles";

    public static final Logger LOGGER = LoggerFactory.getLogger("Voice Subtitles");

    private VoiceSubtitles() {}

    /**
     * Every identifier takes MOD_ID as its namespace; id("subtitle_feed") pairs it with
     * "subtitle_feed".
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
