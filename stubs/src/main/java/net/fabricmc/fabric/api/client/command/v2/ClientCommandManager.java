// Stand-in for Fabric API's ClientCommandManager: builders, plus the dispatcher that runs client commands the player sends.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ClientCommandManager {
    private static CommandDispatcher<FabricClientCommandSource> active;

    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The dispatcher, built on first use by firing ClientCommandRegistrationCallback. */
    public static synchronized CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        if (active == null) {
            active = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(active, null);
        }
        return active;
    }

    /** Host: forget the dispatcher so the next use registers the commands again. */
    public static synchronized void refreshDispatcher() {
        active = null;
    }

    /** The source client commands run with: feedback lands in the stand-in client's chat. */
    public static FabricClientCommandSource source() {
        return new FabricClientCommandSource() {
            public void sendFeedback(class_2561 message) { getClient().addChatMessage(message); }
            public class_310 getClient() { return class_310.method_1551(); }
        };
    }

    /**
     * Runs a command (without the slash) when its first word is a client command, as Fabric does before the
     * command would go to the server. Syntax errors are shown in the chat. Returns whether it was a client command.
     */
    public static boolean executeCommand(String command) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = getActiveDispatcher();
        if (dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        FabricClientCommandSource source = source();
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        }
        return true;
    }
}
