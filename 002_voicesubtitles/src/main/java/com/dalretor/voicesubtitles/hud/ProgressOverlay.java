/*
 * Draws a label above a thin progress bar, centred on the given x and ending at the given bottom
 * y, and returns the height it took so the caller can stack other content above it. A running
 * download is checked first. Only when there is none does model loading show. describe turns the
 * download snapshot's flags into a translatable message. draw lays out a dark panel, the label, a
 * grey track, and either a proportional fill or a sliding block when the fraction is negative.
 */
package com.dalretor.voicesubtitles.hud;

import com.dalretor.voicesubtitles.speech.DownloadState;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9848;

/**
 * The slim progress bar shown while the model loads and while its files
 * download.
 */
public final class ProgressOverlay {
	private static final int BAR_WIDTH = 160;
	private static final int BAR_HEIGHT = 3;
	private static final int GAP = 3;
	private static final int TEXT_HEIGHT = 9;

	private ProgressOverlay() {
	}

	/**
	 * @param centerX    the center of the screen, in GUI pixels
	 * @param maxBottomY where the bar ends
	 * @return the height this overlay occupies, 0 when nothing is happening
	 */
	public static int render(class_332 context, class_327 textRenderer, int centerX, int maxBottomY) {
		DownloadState.Snapshot download = DownloadState.snapshot();

		// A running download takes precedence over model loading.
		if (download != null) {
			return draw(context, textRenderer, centerX, maxBottomY, describe(download), download.fraction());
		}

		if (SpeechRecognition.state() == SpeechRecognition.State.LOADING) {
			String model = SpeechRecognition.currentModelId();
			float pct = SpeechRecognition.loadProgress();
			// A negative progress means no percentage is known, so the label shows elapsed seconds
			// instead, and draw slides a block rather than filling the bar.
			class_2561 label = pct < 0
					? class_2561.method_43469("voice_subtitles.loading.elapsed",
					model, SpeechRecognition.loadElapsedSeconds())
					: class_2561.method_43469("voice_subtitles.loading.percent",
					model, Math.round(pct * 100));
			return draw(context, textRenderer, centerX, maxBottomY, label, pct);
		}

		return 0;
	}

	private static class_2561 describe(DownloadState.Snapshot download) {
		String read = megabytes(download.read());

		if (download.unpacking()) {
			return class_2561.method_43469("voice_subtitles.bundle.progress",
					read, megabytes(download.total()), download.percent());
		}
		if (download.installing()) {
			return class_2561.method_43469("voice_subtitles.download.installing",
					download.label(), read);
		}
		// A total of zero or less is treated as an unknown size, so the label leaves out the total
		// and the percentage.
		if (download.total() <= 0) {
			return class_2561.method_43469("voice_subtitles.download.unknown",
					download.label(), read);
		}

		String total = megabytes(download.total());
		long eta = download.secondsLeft();

		// The time left is only shown once the download has run for three seconds.
		if (eta < 0 || download.elapsedMillis() < 3_000) {
			// A negative time left also falls back to this form without the time left.
			return class_2561.method_43469("voice_subtitles.download.progress",
					download.label(), read, total, download.percent());
		}
		return class_2561.method_43469("voice_subtitles.download.progress_eta",
				download.label(), read, total, download.percent(), time(eta));
	}

	private static String megabytes(long bytes) {
		// Divides by 1024 twice and keeps one decimal, so 1572864 bytes gives "1.5". The decimal
		// separator follows the default locale.
		return String.format("%.1f", bytes / 1024f / 1024f);
	}

	private static class_2561 time(long seconds) {
		if (seconds < 60) return class_2561.method_43469("voice_subtitles.time.seconds", seconds);
		// Rounds to the nearest minute: 89 seconds gives 119 / 60 = 1 minute, while 90 seconds
		// gives 2.
		return class_2561.method_43469("voice_subtitles.time.minutes", (seconds + 30) / 60);
	}

	private static int draw(class_332 context, class_327 textRenderer, int centerX, int maxBottomY,
							class_2561 label, float fraction) {
		int textWidth = textRenderer.method_27525(label);
		int panelWidth = Math.max(textWidth, BAR_WIDTH);
		int panelLeft = centerX - panelWidth / 2;
		// With maxBottomY at 200, the text starts at 200 - 9 - 3 - 3 = 185 and the track covers
		// 197 to 200.
		int textY = maxBottomY - TEXT_HEIGHT - GAP - BAR_HEIGHT;

		// The panel reaches 4 pixels past the wider of text and bar, 3 above the text and 1 below
		// the bar.
		context.method_25294(panelLeft - 4, textY - 3, panelLeft + panelWidth + 4, maxBottomY + 1,
				class_9848.method_61324(150, 0, 0, 0));
		context.method_27535(textRenderer, label, centerX - textWidth / 2, textY, 0xFFE0C070);

		int barLeft = centerX - BAR_WIDTH / 2;
		int track = maxBottomY - BAR_HEIGHT;

		context.method_25294(barLeft, track, barLeft + BAR_WIDTH, maxBottomY, class_9848.method_61324(160, 40, 40, 40));

		if (fraction < 0) {
			// No known total: slide a block across the track instead.
			int block = 32;
			// The block moves one pixel every 12 ms over offsets 0 to 127, so it crosses in about
			// 1.5 seconds and then jumps back to the start.
			int offset = (int) ((System.currentTimeMillis() / 12) % (BAR_WIDTH - block));
			context.method_25294(barLeft + offset, track, barLeft + offset + block, maxBottomY,
					class_9848.method_61324(220, 224, 192, 112));
		} else {
			// The fraction is capped at 1 and at least one pixel is filled, so 0 shows 1 pixel and
			// 0.5 shows 80.
			int filled = Math.max(1, Math.round(BAR_WIDTH * Math.min(1f, fraction)));
			context.method_25294(barLeft, track, barLeft + filled, maxBottomY,
					class_9848.method_61324(220, 224, 192, 112));
		}

		// Space the overlay takes up, padding included.
		return 21;
	}
}
