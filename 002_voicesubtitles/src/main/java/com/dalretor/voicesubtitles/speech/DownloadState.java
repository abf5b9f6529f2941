package com.dalretor.voicesubtitles.speech;

import net.minecraft.class_2561;

/**
 * What is being downloaded or unpacked right now, for the progress bar.
 *
 * <p>Written by the download threads, read by the HUD and the menu screens.
 */
public final class DownloadState {

    /** One look at the download, as {@code ProgressOverlay} draws it. */
    public record Snapshot(class_2561 label, long read, long total, boolean unpacking, boolean installing,
                           long elapsedMillis) {

        /** How far along, from 0 to 1, or -1 while that cannot be told. */
        public float fraction() {
            return total > 0 && !installing ? Math.min(1f, (float) read / total) : -1f;
        }

        public int percent() {
            return total > 0 ? (int) Math.min(100, read * 100 / total) : 0;
        }

        /** Seconds to go at the rate so far, or -1 while that cannot be told. */
        public long secondsLeft() {
            if (read <= 0 || total <= 0 || read >= total || elapsedMillis <= 0) return -1;
            return (total - read) * elapsedMillis / read / 1000;
        }
    }

    private static volatile Snapshot current;
    private static volatile long startedAt;

    private DownloadState() {}

    /** A download starts; its size is not known yet. */
    public static void begin(class_2561 label) {
        startedAt = System.currentTimeMillis();
        current = new Snapshot(label, 0, -1, false, false, 0);
    }

    /** Bundled files are being copied out, {@code total} bytes in all. */
    public static void unpacking(class_2561 label, long total) {
        startedAt = System.currentTimeMillis();
        current = new Snapshot(label, 0, total, true, false, 0);
    }

    /** The bytes are in; what is left is unpacking and moving them into place. */
    public static synchronized void installing() {
        Snapshot now = current;
        if (now != null) current = new Snapshot(now.label(), now.read(), now.total(), now.unpacking(), true, elapsed());
    }

    /** Progress so far; {@code total} is -1 when unknown. Fits {@link Archives.Progress}. */
    public static synchronized void update(long read, long total) {
        Snapshot now = current;
        if (now != null) current = new Snapshot(now.label(), read, total, now.unpacking(), now.installing(), elapsed());
    }

    public static void end() {
        current = null;
    }

    public static boolean isActive() {
        return current != null;
    }

    /** The download as it stands, or {@code null} when none is running. */
    public static Snapshot snapshot() {
        Snapshot now = current;
        return now == null ? null
                : new Snapshot(now.label(), now.read(), now.total(), now.unpacking(), now.installing(), elapsed());
    }

    private static long elapsed() {
        return System.currentTimeMillis() - startedAt;
    }
}
