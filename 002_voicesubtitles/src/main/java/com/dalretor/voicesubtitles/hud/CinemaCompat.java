package com.dalretor.voicesubtitles.hud;

import com.dalretor.voicesubtitles.VoiceSubtitles;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_332;

/**
 * Soft integration with Absolute Cinema Camera. When it is installed, asks the
 * mod whether cinema mode hides its overlays, and how many pixels its black
 * bars eat at the top and the bottom of the screen.
 *
 * The entry points are resolved once by name, so this class imports nothing
 * from that mod: without it the lookup fails and every query answers "no
 * cinema".
 */
final class CinemaCompat {
	private static final String MOD_ID = "absolutecinema";
	private static final String OVERLAY = "com.dalretor.absolutecinema.render.CinemaOverlay";

	/** Set once the lookup has been attempted. */
	private static boolean resolved;

	private static Method hidingHud;
	private static Method barHeight;

	private CinemaCompat() {
	}

	/** Whether cinema mode is switching off its overlays right now. */
	static boolean hidingHud() {
		// The lookup happens on first use rather than at class load, so the mod list is read only
		// once the game is running.
		resolve();
		if (hidingHud == null) return false;
		try {
			// A null or non-Boolean result throws here and lands in the catch, which turns the
			// hook off for good.
			return (Boolean) hidingHud.invoke(null);
		} catch (Throwable ignored) {
			// A misbehaving hook must not take the subtitles down with it.
			hidingHud = null;
			return false;
		}
	}

	/** Height of each black bar in GUI pixels, or 0 without cinema mode. */
	static int barHeight(class_332 context) {
		if (barHeight == null) return 0;
		try {
			return (Integer) barHeight.invoke(null, context);
		} catch (Throwable ignored) {
			// Cleared after the first failure so a broken hook costs one exception, not one per
			// frame.
			barHeight = null;
			return 0;
		}
	}

	private static synchronized void resolve() {
		if (resolved) return;
		// Set before the lookup, so a failed lookup is never retried.
		resolved = true;

		if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) return;

		try {
			Class<?> overlay = Class.forName(OVERLAY);
			hidingHud = overlay.getMethod("shouldHideHud");
			barHeight = overlay.getMethod("barHeight", class_332.class);
			VoiceSubtitles.LOGGER.info("Absolute Cinema Camera found; subtitles will stay visible in cinema mode");
		} catch (Throwable t) {
			VoiceSubtitles.LOGGER.warn("Absolute Cinema Camera is installed but its overlay could not be read; "
					+ "subtitles will hide with the interface in cinema mode", t);
			hidingHud = null;
			barHeight = null;
		}
	}
}
