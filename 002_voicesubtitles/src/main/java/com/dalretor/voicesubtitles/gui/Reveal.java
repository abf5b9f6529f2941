package com.dalretor.voicesubtitles.gui;

import com.dalretor.voicesubtitles.VoiceSubtitles;

import java.nio.file.Path;

import net.minecraft.class_156;

/** "Show in file manager". */
final class Reveal {

    private Reveal() {
    }

    static void inFileManager(Path file) {
        Path absolute = file.toAbsolutePath();
        try {
            // Select the file where the platform supports selection.
            String[] command = switch (class_156.method_668()) {
                // cmd.exe runs explorer with /select, and the path is quoted so that paths with
                // spaces survive.
                case field_1133 -> new String[]{"cmd.exe", "/c", "explorer.exe /select,\"" + absolute + "\""};
                case field_1137 -> new String[]{"open", "-R", absolute.toString()};
                default -> null;
            };
            if (command != null) {
                // The process isn't waited on or checked, so only a launch failure leads to
                // opening the folder instead.
                new ProcessBuilder(command).start();
                return;
            }
        } catch (Exception e) {
            VoiceSubtitles.LOGGER.warn("Could not show {} in the file manager", absolute, e);
        }
        // Otherwise, or if that failed, open the containing folder.
        class_156.method_668().method_673(absolute.getParent().toUri());
    }
}
