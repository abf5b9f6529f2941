// Stand-in for Minecraft's PlayerListEntry: one tab-list row (profile, display name, team, skin).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    public class_2561 displayName;
    public class_268 team;
    public class_8685 skin;

    public class_640(GameProfile profile) {
        this.profile = profile;
        // The skin is the default one chosen from the UUID, whereas Minecraft loads the profile's
        // own skin when it is available.
        this.skin = class_1068.method_4648(profile.getId());
    }

    public GameProfile method_2966() { return profile; }

    public class_2561 method_2971() { return displayName; }

    public class_268 method_2955() { return team; }

    public class_8685 method_52810() { return skin; }
}
