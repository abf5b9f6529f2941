package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.gui.LivePreview;
import com.dalretor.voicesubtitles.hud.OverHeadSubtitles;
import com.dalretor.voicesubtitles.hud.ProgressOverlay;
import com.dalretor.voicesubtitles.hud.SubtitleHud;
import com.dalretor.voicesubtitles.speech.BundledAssets;
import com.dalretor.voicesubtitles.speech.CrashGuard;
import com.dalretor.voicesubtitles.speech.DownloadState;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;
import com.dalretor.voicesubtitles.translate.Translation;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_310;

public class VoiceSubtitlesClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		// Load the config eagerly.
		VoiceSubtitlesConfig.get();

		// Set up crash handling before the rest of the mod.
		CrashGuard.init();

		// Draw the subtitle feed as the last HUD element.
		HudElementRegistry.addLast(VoiceSubtitles.id("subtitle_feed"), SubtitleHud::render);

		// Set up after the config and CrashGuard, which both come first in this method.
		OverHeadSubtitles.init();
		ChatSubtitles.register();

		// Per-tick updates.
		ClientTickEvents.END_CLIENT_TICK.register(this::tick);

		// Both joining and leaving clear the feed and the tracker, so lines from one server never
		// carry into the next.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// Remember the local player's UUID so self-subtitles attach to us.
			if (client.field_1724 != null) {
				VoicechatSubtitlePlugin.setSelfId(client.field_1724.method_5667());
			}
			SubtitleFeed.clear();
			SpeakerTracker.clear();
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			SubtitleFeed.clear();
			SpeakerTracker.clear();
			// Write whatever is still pending.
			SubtitleLog.flush();
		});

		// Flush the log before the game closes.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			SubtitleFeed.clear();
			SubtitleLog.flush();
		});

		// Prune the stored log and load what is kept.
		SubtitleLog.init();

		LogEvents.register();

		SubtitleCommands.register();

		Keybinds.register();

		// Menus are not drawn through the HUD, so the download bar is painted onto the screen itself.
		registerMenuProgress();

		VoiceSubtitles.LOGGER.info("Voice Subtitles ready");
	}

	/**
	 * Paint the download bar onto screens while no world is loaded and a download is active.
	 */
	private void registerMenuProgress() {
		// AFTER_INIT fires for every screen, and afterRender() attaches to that screen alone, so
		// each new screen gets its own listener.
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
				ScreenEvents.afterRender(screen)
						.register((scr, context, mouseX, mouseY, tickDelta) -> {
					// Only when field_1687 is null; the bar is centred 12 pixels above the bottom
					// edge.
					if (client.field_1687 == null && DownloadState.isActive()) {
						ProgressOverlay.render(context, client.field_1772,
								context.method_51421() / 2,
								context.method_51443() - 12);
					}
				}));
	}

	/**
	 * Instance state, so the assets are installed once per client instance.
	 */
	private boolean speechStarted;

	private void tick(class_310 client) {
		// Waits until field_1690 is non-null, then starts at most once.
		if (!speechStarted && client.field_1690 != null) {
			speechStarted = true;
			// Install the bundled assets once, then start speech recognition.
			BundledAssets.installThen(
					SpeechRecognition::init);
		}
		SubtitleFeed.tick();
		DistanceFade.tick();
		LivePreview.tick(client);
		Keybinds.tick(client);
		SubtitlePreview.tick(client);
		Translation.tick(client);

		// Periodic housekeeping: roughly every 5 seconds.
		if (client.field_1687 != null && client.field_1687.method_8510() % 100L == 0L) {
			SpeakerTracker.prune();
			SpeechRecognition.tick();
		}
	}
}
