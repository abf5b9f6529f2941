package com.dalretor.voicesubtitles;

import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/** Bearing of a voice speaker relative to the local player, for the HUD direction arrow. */
public final class SpeakerDirection {

    /** Compass arrows from straight ahead, clockwise in 45° steps. */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /** Widest of the arrows in {@link #ARROWS}, for sizing the slot. */
    public static final String WIDEST = "↗";

    private SpeakerDirection() {
    }

    /**
     * The compass arrow pointing from the local player towards the speaker, or
     * {@code null} when there is no player, the speaker is not loaded, is the
     * local player, or stands right beside us.
     */
    public static String arrowFor(UUID speaker) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return null;
        }
        class_1657 target = NameResolver.playerOf(speaker);
        if (target == null || target == client.field_1724) {
            return null;
        }
        class_243 toSpeaker = target.method_19538().method_1020(client.field_1724.method_19538());
        if (toSpeaker.method_37268() < 0.5) {
            return null; // directly beside us — nothing to point at
        }
        // Minecraft yaw: 0° = south (+Z), clockwise (+90° = west, −X).
        double bearing = Math.toDegrees(Math.atan2(-toSpeaker.field_1352, toSpeaker.field_1350));
        double relative = class_3532.method_15338(bearing - client.field_1724.method_36454());
        // Rounds to the nearest 45° sector, and floorMod folds negative results into 0–7. For
        // example, -90° gives -2, which maps to index 6 ("←"), and ±180° both map to 4 ("↓").
        int octant = Math.floorMod((int) Math.round(relative / 45.0), ARROWS.length);
        return ARROWS[octant];
    }
}
