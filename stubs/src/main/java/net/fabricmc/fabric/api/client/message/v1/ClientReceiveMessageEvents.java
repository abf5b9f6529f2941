// Stand-in for Fabric API's ClientReceiveMessageEvents; the host fires CHAT and GAME through invoker().
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

public final class ClientReceiveMessageEvents {
    public static final Event<Chat> CHAT = new Event<>(all -> (message, signed, sender, params, at) ->
            all.forEach(l -> l.onReceiveChatMessage(message, signed, sender, params, at)));
    public static final Event<Game> GAME = new Event<>(all -> (message, overlay) ->
            all.forEach(l -> l.onReceiveGameMessage(message, overlay)));

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender,
                                  class_2556.class_7602 params, Instant receptionTimestamp);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
