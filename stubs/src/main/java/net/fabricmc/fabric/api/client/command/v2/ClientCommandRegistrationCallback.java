// Stand-in for Fabric API's ClientCommandRegistrationCallback; fired when ClientCommandManager builds its dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_7157;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(all -> (dispatcher, access) ->
            all.forEach(l -> l.register(dispatcher, access)));

    /**
     * ClientCommandManager fires this with a null registry access, whereas Fabric passes a real
     * one.
     */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess);
}
