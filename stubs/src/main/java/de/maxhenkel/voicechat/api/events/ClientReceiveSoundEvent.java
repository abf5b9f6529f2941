// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent: decoded audio (48 kHz mono) of someone else.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent extends Event {
    UUID getId();

    short[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        UUID getEntityId();

        boolean isWhispering();

        float getDistance();
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
