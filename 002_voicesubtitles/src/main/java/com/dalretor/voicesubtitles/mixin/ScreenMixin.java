/*
 * Cancels two background-drawing methods whenever ConfigScreenMarker reports the screen as the
 * mod's own, while other screens draw them unchanged.
 */
package com.dalretor.voicesubtitles.mixin;

import com.dalretor.voicesubtitles.config.ConfigScreenMarker;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the background blur and darkening off our own config screen, so the world behind it stays visible.
 */
@Mixin(class_437.class)
public abstract class ScreenMixin {

    @Inject(method = "method_57734", at = @At("HEAD"), cancellable = true)
    private void voiceSubtitles$noBlur(class_332 context, CallbackInfo ci) {

        // The cast through Object lets the mixin treat itself as the target screen type, which the
        // compiler would otherwise reject.
        if (ConfigScreenMarker.isOurs((class_437) (Object) this)) ci.cancel();
    }

    /**
     * The full descriptor pins this to the overload that takes only the draw context.
     */
    @Inject(method = "method_57735(Lnet/minecraft/class_332;)V", at = @At("HEAD"), cancellable = true)
    private void voiceSubtitles$noDarkening(class_332 context, CallbackInfo ci) {

        if (ConfigScreenMarker.isOurs((class_437) (Object) this)) ci.cancel();
    }
}
