package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.UUID;

import net.minecraft.class_310;

/**
 * Simple Voice Chat client plugin: receives decoded audio from nearby players / the
 * player's own mic and feeds it to the speaker tracker, the subtitle feed and
 * {@link com.dalretor.voicesubtitles.speech.SpeechRecognition}.
 */
public class VoicechatSubtitlePlugin implements VoicechatPlugin {

    /**
     * The same value as VoiceSubtitles.MOD_ID.
     */
    public static final String PLUGIN_ID = "voice_subtitles";

    /** Local player's id, captured on world join for self-subtitles. */
    private static volatile UUID selfId;

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public void initialize(VoicechatApi api) {
        VoiceSubtitles.LOGGER.info("Simple Voice Chat plugin initialised");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Other players' (and nearby entities') voice audio.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::onEntitySound);
        // Sounds not tied to an entity or the local player (locational / static groups).
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class, this::onOtherSound);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, this::onOtherSound);
        // The local player's own microphone audio (for self-subtitles).
        registration.registerEvent(ClientSoundEvent.class, this::onOwnSound);
        // Drop stale speakers / lines when the connection drops.
        registration.registerEvent(ClientVoicechatConnectionEvent.class, this::onConnection);
    }

    private void onEntitySound(ClientReceiveSoundEvent.EntitySound event) {
        UUID id = event.getEntityId();
        // Frames without an entity id are dropped.
        if (id == null) return;
        accept(id, event.getRawAudio(), event.isWhispering(), event.getDistance());
    }

    /**
     * -1f stands for "no distance" wherever proximity does not apply.
     */
    private void onOtherSound(ClientReceiveSoundEvent event) {
        UUID id = event.getId();
        if (id == null) return;
        // Group/static sounds carry no proximity.
        accept(id, event.getRawAudio(), false, -1f);
    }

    private void onOwnSound(ClientSoundEvent event) {
        // Read once into a local so the null check and the use see the same value.
        UUID id = selfId;
        if (id == null) return;
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // Checked on every frame, so a change of showSelf takes effect at once.
        if (!cfg.showSelf) return;
        // Own mic audio: proximity is not applicable.
        accept(id, event.getRawAudio(), event.isWhispering(), -1f);
    }

    private void onConnection(ClientVoicechatConnectionEvent event) {
        // Only a lost connection clears the state; connecting changes nothing.
        if (!event.isConnected()) {
            SpeakerTracker.clear();
            SubtitleFeed.clear();
        }
    }

    /**
     * Routes one decoded voice frame into the trackers. Empty audio means the speaker
     * has gone quiet, which ends their utterance.
     */
    static void accept(UUID speaker, short[] audio, boolean whisper, float distance) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // When disabled, frames are dropped before anything runs, empty end-of-speech frames
        // included.
        if (!cfg.enabled || !cfg.voiceEnabled()) {
            return;
        }

        // null and zero-length audio both mean silence.
        if (audio == null || audio.length == 0) {
            SpeechRecognition.end(speaker);
            // Close the line here only when recognition is not ready.
            if (SpeechRecognition.state() != SpeechRecognition.State.READY) {
                SubtitleFeed.close(speaker);
            }
            return;
        }

        // The tracker sees the frame first, then the feed, then recognition.
        SpeakerTracker.onAudioFrame(speaker, audio, whisper, distance);

        // Start or extend this speaker's line.
        SubtitleFeed.onAudio(speaker, whisper);

        SpeechRecognition.feed(speaker, audio);
    }

    /** Called on world join with the local player's UUID. */
    public static void setSelfId(UUID id) {
        // selfId is volatile because the audio handlers read it and may run on a thread other than
        // the one making this call.
        selfId = id;
    }

    public static UUID selfId() {
        // Falls back when no join has set the id; the result is null while field_1724 is null.
        UUID id = selfId;
        if (id != null) return id;
        // Fall back to the game's player UUID.
        class_310 mc = class_310.method_1551();
        return mc.field_1724 == null ? null : mc.field_1724.method_5667();
    }
}
