// Stand-in for Simple Voice Chat's ClientVoicechatConnectionEvent.
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatConnectionEvent extends Event {
    boolean isConnected();
}
