/*
 * Passes each command string to LogEvents at the head of the hooked method, before that method's
 * own code runs.
 */
package com.dalretor.voicesubtitles.mixin;

import com.dalretor.voicesubtitles.LogEvents;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notes every command the player sends.
 */
@Mixin(class_634.class)
public class ChatCommandMixin {

    /**
     * Not cancellable, so the command still goes on as normal.
     */
    @Inject(method = "method_45730", at = @At("HEAD"))
    private void voice_subtitles$noteCommand(String command, CallbackInfo info) {

        LogEvents.onCommandSent(command);
    }
}
