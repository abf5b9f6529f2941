// Stand-in for Simple Voice Chat's ClientSoundEvent: the local player's own microphone audio.
package de.maxhenkel.voicechat.api.events;

public interface ClientSoundEvent extends Event {
    short[] getRawAudio();

    boolean isWhispering();
}
