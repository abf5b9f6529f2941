package com.dalretor.voicesubtitles.config;

import java.lang.ref.WeakReference;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Marks the config screen instance we created, so it can later be recognized
 * as ours while it is the currently open screen.
 */
public final class ConfigScreenMarker {

    // WeakReference so we never pin a Screen.
    private static WeakReference<class_437> ours = new WeakReference<>(null);

    /**
     * Holds only static state and is never instantiated.
     */
    private ConfigScreenMarker() {}

    /** Marks the given screen as ours and returns it. */
    public static <T extends class_437> T mark(T screen) {
        // Replaces any earlier mark, so at most one screen is marked at a time.
        ours = new WeakReference<>(screen);
        return screen;
    }

    /** True only if {@code screen} is the config screen we marked AND it is the
     *  currently open client screen — i.e. a stale marker is impossible. */
    public static boolean isOurs(class_437 screen) {
        // Both checks are needed: the marker can outlive its screen while still reachable, so the
        // identity match alone would accept a screen that is no longer the one held in field_1755.
        class_437 marked = ours.get();
        return marked != null && marked == screen
                && class_310.method_1551().field_1755 == screen;
    }
}
