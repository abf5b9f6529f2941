package com.dalretor.voicesubtitles.hud;

import com.dalretor.voicesubtitles.Captions;
import com.dalretor.voicesubtitles.NameResolver;
import com.dalretor.voicesubtitles.SpeakerColors;
import com.dalretor.voicesubtitles.SubtitleFeed;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_9848;

import org.joml.Matrix4f;

/**
 * Speech bubbles floating above players' heads, drawn at the end of the world
 * render. The text wraps over several rows.
 */
public final class OverHeadSubtitles {
	private OverHeadSubtitles() {
	}

	/** Text scale in world units per pixel of the font. */
	private static final float TEXT_SCALE = 0.025f;

	/** Fullbright light. The bubble should not go dark in a cave. */
	private static final int FULL_BRIGHT = 0xF000F0;

	/** Vertical pitch between two rows, in font pixels. */
	private static final int LINE_HEIGHT = 10;

	public static void init() {
		WorldRenderEvents.LAST.register(OverHeadSubtitles::render);
	}

	private static void render(WorldRenderContext context) {
		VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
		if (!cfg.enabled) return;
		if (!cfg.voicePlacement.overHead() && !cfg.chatPlacement.overHead()) return;

		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || client.field_1724 == null) return;
		if (client.field_1690.field_1842 && cfg.hideWithHud) return;

		class_4587 matrices = context.matrixStack();
		if (matrices == null) return;

		// Fall back to the shared immediate buffer when the context has none.
		class_4597 consumers = context.consumers();
		if (consumers == null) consumers = client.method_22940().method_23000();
		if (consumers == null) return;

		class_4184 camera = context.camera();
		class_243 cameraPos = camera.method_19326();
		float tickDelta = context.tickCounter().method_60637(false);
		boolean firstPerson = client.field_1690.method_31044().method_31034();

		class_327 textRenderer = client.field_1772;
		long now = System.currentTimeMillis();
		int drawn = 0;

		for (class_1657 player : client.field_1687.method_18456()) {
			boolean self = player == client.field_1724;
			if (self && firstPerson) continue;
			if (player.method_5756(client.field_1724)) continue;

			// Only lines whose placement floats over the head.
			SubtitleFeed.Line line = SubtitleFeed.lastLineOf(player.method_5667(),
					l -> cfg.placementOf(l.source == SubtitleFeed.Source.CHAT).overHead());
			if (line == null) continue;

			int alpha = Captions.alphaOf(line, now);
			// Lines faded to an alpha of 4 or less are skipped.
			if (alpha <= 4) continue;

			int color = cfg.colorSpeech ? SpeakerColors.colorOf(line.speaker) : 0xFFFFFF;

			// Optional name, then the caption or its translation.
			class_5250 text = class_2561.method_43473();
			if (cfg.overHeadShowName) {
				text.method_10852(NameResolver.nameOf(line.speaker).method_27661())
						.method_10852(class_2561.method_43470(": "));
			}
			text.method_10852(class_2561.method_43470(line.translated() ? line.translation()
					: Captions.bodyOf(line, now)));

			List<class_5481> rows = textRenderer.method_1728(text, cfg.overHeadWidth);
			if (rows.isEmpty()) continue;

			// Keep only the last rows, where the newest words are.
			if (rows.size() > cfg.overHeadMaxRows) {
				// A view over the newest rows. For example, 7 rows with a limit of 3 keeps rows 4
				// to 6.
				rows = rows.subList(rows.size() - cfg.overHeadMaxRows, rows.size());
			}

			class_243 pos = player.method_30950(tickDelta);
			// overHeadHeight is in hundredths of a block above the top of the player's box, so 50
			// lifts the anchor half a block.
			double anchorY = pos.field_1351 + player.method_17682() + cfg.overHeadHeight / 100.0;

			// The offset is taken from the camera position because the matrix stack here starts at
			// the camera.
			class_243 offset = new class_243(pos.field_1352 - cameraPos.field_1352, anchorY - cameraPos.field_1351,
					pos.field_1350 - cameraPos.field_1350);
			draw(matrices, consumers, camera, textRenderer, rows, offset, class_9848.method_61330(alpha, color), alpha,
					cfg.overHeadThroughWalls, cfg.overHeadScalePercent / 100.0f,
					cfg.overHeadBackground / 100.0f);
			drawn++;
		}

		// Flush the batched text once, and only when something was drawn.
		if (drawn > 0 && consumers instanceof class_4597.class_4598 immediate) {
			immediate.method_22993();
		}
	}

	private static void draw(class_4587 matrices, class_4597 consumers, class_4184 camera, class_327 textRenderer, List<class_5481> rows,
							 class_243 offset, int color, int alpha, boolean throughWalls, float scale, float backgroundOpacity) {
		matrices.method_22903();
		matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);

		// Face the camera, yaw and pitch alike.
		matrices.method_22907(camera.method_23767());
		// Y is negated because font rows grow downward while world Y grows upward.
		matrices.method_22905(TEXT_SCALE * scale, -TEXT_SCALE * scale, TEXT_SCALE * scale);

		Matrix4f matrix = matrices.method_23760().method_23761();
		class_327.class_6415 layer = throughWalls ? class_327.class_6415.field_33994 : class_327.class_6415.field_33993;

		// Anchor the block so that its last row sits just above the player's head.
		int top = -rows.size() * LINE_HEIGHT;

		// Translucent plate behind the rows, faded with the text.
		int background = class_9848.method_61324(Math.round(backgroundOpacity * alpha), 0, 0, 0);

		for (int i = 0; i < rows.size(); i++) {
			class_5481 row = rows.get(i);
			// Each row is centred on its own width around the anchor.
			float x = -textRenderer.method_30880(row) / 2.0f;
			textRenderer.method_22942(row, x, top + i * LINE_HEIGHT, color, false, matrix,
					consumers, layer, background, FULL_BRIGHT);
		}

		matrices.method_22909();
	}
}
