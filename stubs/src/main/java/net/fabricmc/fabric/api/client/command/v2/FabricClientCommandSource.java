// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command; feedback goes to the chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);

    default void sendError(class_2561 message) {
        sendFeedback(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }

    class_310 getClient();
}
