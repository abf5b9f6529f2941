package com.dalretor.voicesubtitles;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live per-speaker voice state, written as audio frames arrive and read by the
 * HUD, so everything here is thread-safe.
 */
public final class SpeakerTracker {

    /** A speaker still counts as talking for this long after their last frame. */
    private static final long TALK_HOLD_MS = 300;
    /** Gain applied to the frame loudness for display. */
    private static final float VOLUME_GAIN = 6f;

    /**
     * Each field is volatile on its own, but a frame's fields are not published together. A reader
     * may see one frame's volume next to another frame's whisper flag.
     */
    private static final class State {
        volatile long lastAudioAt;
        /** 0–1 loudness of the latest frame, clamped after gain. */
        volatile float volume;
        volatile boolean whispering;
        /** Last audible distance for this speaker; -1 before the first frame. */
        volatile float audibleDistance = -1f;
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private SpeakerTracker() {
    }

    /** Records a decoded frame for {@code id}. */
    public static void onAudioFrame(UUID id, short[] audio, boolean whisper, float audibleDistance) {
        // Concurrent first frames for one speaker share a single State.
        State state = STATES.computeIfAbsent(id, uuid -> new State());
        state.lastAudioAt = System.currentTimeMillis();
        state.volume = loudness(audio);
        state.whispering = whisper;
        state.audibleDistance = audibleDistance;
    }

    /** Whether a frame arrived recently enough to call the speaker talking. */
    public static boolean isTalking(UUID id) {
        State state = STATES.get(id);
        // With a 300 ms hold, a frame 250 ms ago counts as talking and one 300 ms ago does not.
        return state != null && System.currentTimeMillis() - state.lastAudioAt < TALK_HOLD_MS;
    }

    /** Current loudness as a 0–1 fraction; 0 for unknown speakers. */
    public static float volumeOf(UUID id) {
        State state = STATES.get(id);
        return state == null ? 0f : state.volume;
    }

    public static boolean isWhispering(UUID id) {
        State state = STATES.get(id);
        return state != null && state.whispering;
    }

    /** Last audible distance, or {@code null} before the first frame. */
    public static Float audibleDistanceOf(UUID id) {
        State state = STATES.get(id);
        return state == null || state.audibleDistance < 0 ? null : state.audibleDistance;
    }

    /** Drops state for speakers who have not sent a frame in a minute. */
    public static void prune() {
        long cutoff = System.currentTimeMillis() - 60_000;
        // A speaker removed here gets a fresh State on their next frame.
        STATES.entrySet().removeIf(entry -> entry.getValue().lastAudioAt < cutoff);
    }

    public static void clear() {
        STATES.clear();
    }

    /** Normalised RMS level (0–1) of one 16-bit frame, boosted for display. */
    private static float loudness(short[] audio) {
        if (audio == null || audio.length == 0) {
            return 0f;
        }
        // RMS over the frame.
        double sum = 0;
        for (short sample : audio) {
            // Each sample is squared and summed in double.
            sum += (double) sample * sample;
        }
        // Full scale is 32768, so an RMS of 3277 gives 0.1, and the ×6 gain makes that 0.6. Any
        // RMS above about 5461 (1/6 of full scale) clamps to 1.
        double rms = Math.sqrt(sum / audio.length) / 32768.0;
        return (float) Math.min(1.0, rms * VOLUME_GAIN);
    }
}
