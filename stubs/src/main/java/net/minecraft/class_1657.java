// Stand-in for Minecraft's PlayerEntity (with the Entity members the mod calls): profile, position, yaw, height, visibility.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class class_1657 {
    private final GameProfile profile;
    public class_243 pos = new class_243(0, 64, 0);
    public float yaw;
    public float height = 1.8f;
    public boolean invisible;

    public class_1657(GameProfile profile) {
        this.profile = profile;
    }

    public UUID method_5667() { return profile.getId(); }

    public GameProfile method_7334() { return profile; }

    public class_243 method_19538() { return pos; }

    /**
     * This ignores tickDelta and returns the current position, whereas Minecraft interpolates from
     * the previous tick's position.
     */
    public class_243 method_30950(float tickDelta) { return pos; }

    public float method_36454() { return yaw; }

    public float method_17682() { return height; }

    public boolean method_5756(class_1657 viewer) { return invisible; }

    public void method_7353(class_2561 message, boolean overlay) {
    }
}
