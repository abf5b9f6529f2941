// Stand-in for Simple Voice Chat's plugin host: registers plugins and dispatches the client events the host makes here.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.Event;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class PluginManager {
    private record Listener<T extends Event>(Class<T> type, Consumer<T> consumer) {
        void offer(Event event) {
            if (type.isInstance(event)) consumer.accept(type.cast(event));
        }
    }

    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    public void register(VoicechatPlugin plugin) {
        // Plugins get an API object with no members, unlike Simple Voice Chat, which hands them
        // its working API.
        plugin.initialize(new VoicechatApi() { });
        plugin.registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent) {
                listeners.add(new Listener<>(type, onEvent));
            }
        });
    }

    public void dispatch(Event event) {
        for (Listener<?> listener : listeners) listener.offer(event);
    }

    public static ClientReceiveSoundEvent.EntitySound entitySound(UUID entity, short[] audio, boolean whispering, float distance) {
        return new ClientReceiveSoundEvent.EntitySound() {
            public UUID getId() { return entity; }
            public short[] getRawAudio() { return audio; }
            public UUID getEntityId() { return entity; }
            public boolean isWhispering() { return whispering; }
            public float getDistance() { return distance; }
        };
    }

    public static ClientReceiveSoundEvent.StaticSound staticSound(UUID id, short[] audio) {
        return new ClientReceiveSoundEvent.StaticSound() {
            public UUID getId() { return id; }
            public short[] getRawAudio() { return audio; }
        };
    }

    public static ClientSoundEvent ownSound(short[] audio, boolean whispering) {
        return new ClientSoundEvent() {
            public short[] getRawAudio() { return audio; }
            public boolean isWhispering() { return whispering; }
        };
    }

    public static ClientVoicechatConnectionEvent connection(boolean connected) {
        return () -> connected;
    }
}
