// Stand-in for Minecraft's ClientPlayerEntity: the local player; messages go to the client's chat.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_746(GameProfile profile) {
        super(profile);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) System.out.println("[ACTION BAR] " + message.getString());
        else class_310.method_1551().addChatMessage(message);
    }
}
