// Stand-in for Minecraft's DefaultSkinHelper: Steve or Alex, picked by the UUID.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    private class_1068() {
    }

    public static class_8685 method_4648(UUID id) {
        String skin = (id.hashCode() & 1) == 0 ? "steve" : "alex";
        return new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/wide/" + skin + ".png"));
    }
}
