package com.dalretor.voicesubtitles.mixin;

import com.dalretor.voicesubtitles.hud.SubtitleHud;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the subtitles a chance to draw at the start of every HUD render, so they can show while the HUD is hidden.
 */
@Mixin(value = class_329.class, priority = 500)
public abstract class InGameHudMixin {

    /**
     * Only adds a call at HEAD and never cancels, so the usual HUD render still follows. Whether
     * anything draws is left to SubtitleHud.
     */
    @Inject(method = "method_1753", at = @At("HEAD"))
    private void voiceSubtitles$renderWhileHudHidden(class_332 context, class_9779 tickCounter, CallbackInfo ci) {

        SubtitleHud.renderWhileHidden(context, tickCounter);
    }
}
