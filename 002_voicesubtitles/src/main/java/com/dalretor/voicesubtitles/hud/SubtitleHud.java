package com.dalretor.voicesubtitles.hud;

import com.dalretor.voicesubtitles.Captions;
import com.dalretor.voicesubtitles.NameResolver;
import com.dalretor.voicesubtitles.SpeakerColors;
import com.dalretor.voicesubtitles.SpeakerDirection;
import com.dalretor.voicesubtitles.SubtitleFeed;
import com.dalretor.voicesubtitles.TextColorizer;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1068;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_8685;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

/**
 * Draws the live subtitle list onscreen.
 *
 * Each row: optional direction arrow, optional player head, then "name: text".
 */
public final class SubtitleHud {
	private static final int HEAD_SIZE = 8;
	private static final int HEAD_GAP = 4;
	private static final int ARROW_GAP = 3;
	private static final int PADDING = 4;
	private static final int LINE_GAP = 3;
	private static final int TEXT_HEIGHT = 9;
	private static final int CHAT_OFFSET = 14;
	private static final float TRANSLATION_ALPHA = 0.72f;

	/** Upper bounds of the edge offset while the feed sits against a cinema bar. */
	private static final int CINEMA_BOTTOM_OFFSET = 8;
	private static final int CINEMA_TOP_OFFSET = 8;

	private SubtitleHud() {
	}

	/** Draws the feed while the interface is hidden, by F1 or by cinema mode. */
	public static void renderWhileHidden(class_332 context, class_9779 tickCounter) {
		class_310 client = class_310.method_1551();

		// Cinema mode hides the interface through its own flag, looked up by name.
		boolean cinema = CinemaCompat.hidingHud();

		// With neither F1 nor cinema mode active, the regular HUD path draws the feed, so nothing
		// is done here.
		if (!client.field_1690.field_1842 && !cinema) return;
		// Hidden by F1 with hideWithHud on: the feed goes with the interface.
		if (client.field_1690.field_1842 && VoiceSubtitlesConfig.get().hideWithHud && !cinema) return;

		// Hidden by F1 alone: draw at the usual place.
		if (!cinema) {
			render(context, tickCounter);
			return;
		}

		// Push the feed off the cinema bar at the edge it is anchored to.
		VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
		boolean top = cfg.feedAnchor == VoiceSubtitlesConfig.Anchor.TOP;
		int bar = CinemaCompat.barHeight(context);

		context.method_51448().pushMatrix();
		// Moves the feed down past the top bar or up past the bottom bar, depending on the anchor.
		context.method_51448().translate(0.0f, top ? bar : -bar);
		// The configured offset is capped at 8 so the feed hugs the bar instead of floating far
		// from it.
		render(context, tickCounter, top
				? Math.min(cfg.topOffset, CINEMA_TOP_OFFSET) : Math.min(cfg.bottomOffset, CINEMA_BOTTOM_OFFSET));
		context.method_51448().popMatrix();
	}

	/** The normal case, using the configured edge offset. */
	public static void render(class_332 context, class_9779 tickCounter) {
		VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
		render(context, tickCounter, cfg.feedAnchor == VoiceSubtitlesConfig.Anchor.TOP
				? cfg.topOffset : cfg.bottomOffset);
	}

	private static void render(class_332 context, class_9779 tickCounter, int edgeOffset) {
		VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
		if (!cfg.enabled) return;

		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) return;

		// The F1 rules. When the player turned the interface off, hideWithHud
		// decides whether the whole caption goes with it.
		if (client.field_1690.field_1842 && cfg.hideWithHud && !CinemaCompat.hidingHud()) return;

		List<SubtitleFeed.Line> lines = SubtitleFeed.all();
		class_327 textRenderer = client.field_1772;
		boolean fromTop = cfg.feedAnchor == VoiceSubtitlesConfig.Anchor.TOP;

		// The progress bar is drawn before scaling, in GUI pixels. With a top anchor it still sits
		// at the bottom, using bottomOffset.
		int loadingHeight = ProgressOverlay.render(context, textRenderer,
				context.method_51421() / 2, context.method_51443() - (fromTop ? cfg.bottomOffset : edgeOffset));

		// Checked after the progress bar, so loading progress shows even with no lines.
		if (lines.isEmpty()) return;

		float scale = cfg.textScalePercent / 100f;
		// Sizes are worked out in scaled units because the matrix is scaled by the same factor
		// below. A 480-pixel screen at 150% becomes 320.
		int screenWidth = (int) (context.method_51421() / scale);
		int screenHeight = (int) (context.method_51443() / scale);
		int headOffset = cfg.showHead ? HEAD_SIZE + HEAD_GAP : 0;
		int arrowOffset = cfg.showDirection ? textRenderer.method_1727("↗") + ARROW_GAP : 0;
		// The slider is a share of the screen, not a fixed number of pixels.
		int maxTotalWidth = screenWidth * cfg.maxWidthPercent / 100;
		// Text never wraps narrower than 60 pixels, even when the arrow, head and padding eat the
		// whole share.
		int maxTextWidth = Math.max(60, maxTotalWidth - headOffset - arrowOffset - PADDING * 2);
		long now = System.currentTimeMillis();

		// Only the lines whose placement puts them in the feed.
		List<Caption> captions = new ArrayList<>(lines.size());
		for (SubtitleFeed.Line line : lines) {
			if (!cfg.placementOf(line.source == SubtitleFeed.Source.CHAT).inFeed()) continue;
			Caption caption = build(line, cfg, textRenderer, maxTextWidth, now);
			if (caption != null) captions.add(caption);
		}
		if (captions.isEmpty()) return;

		if (captions.size() > cfg.maxLines) {
			// Keeps the newest captions, which come last in the feed.
			captions = captions.subList(captions.size() - cfg.maxLines, captions.size());
		}

		// When anchored from the bottom, the block grows upwards from here.
		int bottom = screenHeight - edgeOffset - Math.round(loadingHeight / scale);
		// The chat box draws right here, so it gets out of the way.
		if (client.field_1755 instanceof class_408) {
			bottom -= CHAT_OFFSET;
		}

		int start = edgeOffset + PADDING;

		context.method_51448().pushMatrix();
		context.method_51448().scale(scale, scale);

		int y = fromTop ? start : bottom;
		for (int step = 0; step < captions.size(); step++) {
			// From the bottom the newest caption is drawn first, so it sits lowest and older ones
			// stack above it.
			Caption caption = captions.get(fromTop ? step : captions.size() - 1 - step);
			int blockHeight = (caption.rows.size() + caption.translation.size()) * TEXT_HEIGHT;
			int blockWidth = arrowOffset + headOffset + caption.width;
			int top = fromTop ? y : y - blockHeight;

			int x = switch (cfg.feedAlignment) {
				case LEFT -> 12;
				case CENTER -> (screenWidth - blockWidth) / 2;
				case RIGHT -> screenWidth - blockWidth - PADDING * 2 - PADDING;
			};

			drawCaption(context, textRenderer, caption, x, top, blockWidth, blockHeight, arrowOffset, headOffset, cfg);

			// Next block: one line gap plus the plate padding on both sides.
			if (fromTop) {
				y = top + blockHeight + LINE_GAP + PADDING * 2;
				// Stops once the next block would start past the screen edge. The block just drawn
				// may still overflow.
				if (y > screenHeight) break;
			} else {
				y = top - LINE_GAP - PADDING * 2;
				if (y < 0) break;
			}
		}

		context.method_51448().popMatrix();
	}

	private static void drawCaption(class_332 context, class_327 textRenderer, Caption caption,
									int x, int top, int blockWidth, int blockHeight,
									int arrowOffset, int headOffset, VoiceSubtitlesConfig cfg) {
		// The plate fades together with the caption.
		int alpha = caption.alpha;

		// Background opacity times caption alpha. For example, 60% at alpha 128 gives 77.
		int plateAlpha = Math.round((cfg.backgroundOpacity / 100f) * 255f * (alpha / 255f));
		if (plateAlpha > 2) {
			// The plate extends PADDING around the block. The bottom edge is one pixel shorter
			// than the top margin.
			context.method_25294(x - PADDING, top - PADDING, x + blockWidth + PADDING, top + blockHeight + PADDING - 1,
					class_9848.method_61324(plateAlpha, 0, 0, 0));
		}

		if (caption.arrow != null) {
			// The arrow has no color of its own, so it takes on the speaker's.
			context.method_25303(textRenderer, caption.arrow, x, top,
					class_9848.method_61330(alpha, caption.color));
		}

		if (cfg.showHead && caption.skin != null) {
			class_7532.method_44443(context, caption.skin, x + arrowOffset, top, HEAD_SIZE,
					class_9848.method_61324(alpha, 255, 255, 255));
		}

		int textX = x + arrowOffset + headOffset;

		int rowY = top;
		for (class_5481 row : caption.rows) {
			context.method_35720(textRenderer, row, textX, rowY, class_9848.method_61330(alpha, 0xFFFFFF));
			rowY += TEXT_HEIGHT;
		}

		// The translation goes last and quieter, so the eye finds the spoken
		// text first and the understandable text second.
		int translationAlpha = Math.round(alpha * TRANSLATION_ALPHA);
		for (class_5481 row : caption.translation) {
			context.method_35720(textRenderer, row, textX, rowY, class_9848.method_61330(translationAlpha, 0xFFFFFF));
			rowY += TEXT_HEIGHT;
		}
	}

	private static Caption build(SubtitleFeed.Line line, VoiceSubtitlesConfig cfg, class_327 textRenderer,
								 int maxTextWidth, long now) {
		int alpha = Captions.alphaOf(line, now);
		if (alpha <= 4) return null;

		int color = SpeakerColors.colorOf(line.speaker);
		class_5250 name = cfg.colorNames
				? TextColorizer.colorize(NameResolver.nameOf(line.speaker), color, cfg.keepServerNameStyle)
				: NameResolver.nameOf(line.speaker).method_27661();

		// The body takes the speaker colour only when the setting asks for it.
		int bodyColor = cfg.colorSpeech ? color : 0xFFFFFF;
		// When showOriginal is off, the translation takes the place of the spoken text.
		boolean replace = line.translated() && !cfg.showOriginal;
		String spoken = replace ? line.translation() : Captions.bodyOf(line, now);
		class_5250 full = class_2561.method_43473().method_10852(name)
				.method_10852(class_2561.method_43470(": ").method_27694(style -> style.method_36139(bodyColor)))
				.method_10852(class_2561.method_43470(spoken).method_27694(style -> style.method_36139(bodyColor)));

		List<class_5481> rows = textRenderer.method_1728(full, maxTextWidth);

		// The caption width is the widest row across both the spoken and the translated rows.
		int width = 0;
		for (class_5481 row : rows) {
			width = Math.max(width, textRenderer.method_30880(row));
		}

		// When the translation replaces the body, it already is that body
		// and rendering it a second time would say the line twice.
		List<class_5481> translation = List.of();
		if (line.translated() && !replace) {
			translation = textRenderer.method_1728(
					class_2561.method_43470(line.translation()).method_27694(style -> style.method_36139(0xFFFFFF)),
					maxTextWidth);
			for (class_5481 row : translation) {
				width = Math.max(width, textRenderer.method_30880(row));
			}
		}

		String arrow = cfg.showDirection ? SpeakerDirection.arrowFor(line.speaker) : null;
		return new Caption(rows, translation, width, alpha, skinOf(line, cfg), arrow, color);
	}

	/** The speaker's skin for the head, or null when heads are off. */
	private static class_8685 skinOf(SubtitleFeed.Line line, VoiceSubtitlesConfig cfg) {
		if (!cfg.showHead) return null;
		class_640 entry = NameResolver.entryOf(line.speaker);
		// Tab-list entries supply the speaker's actual skin.
		if (entry != null) return entry.method_52810();
		// Not in the tab list: fall back to the default skin for the UUID.
		return class_1068.method_4648(line.speaker);
	}

	/** A caption with everything already measured; drawing does no parsing. */
	private record Caption(List<class_5481> rows, List<class_5481> translation, int width, int alpha,
						   class_8685 skin, String arrow, int color) {
	}
}
