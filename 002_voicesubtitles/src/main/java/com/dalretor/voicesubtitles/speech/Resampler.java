package com.dalretor.voicesubtitles.speech;

import java.util.Arrays;

/**
 * Turns voice chat's 48 kHz audio into the 16 kHz the recognisers expect: a low-pass
 * filter against aliasing, then every third sample. The filter's history carries over
 * from one frame to the next, so one speaker's frames go through one instance.
 */
public final class Resampler {

    private static final int FACTOR = 3;

    /** Windowed-sinc low-pass at 7 kHz, below the new Nyquist of 8 kHz. */
    private static final float[] TAPS = lowPass(47, 7_000f / 48_000f);

    private final float[] ring = new float[TAPS.length];
    private int pos;
    private int phase;

    /** Filters and decimates one frame, continuing from the frames before it. */
    public short[] process(short[] in) {
        short[] out = new short[(in.length + phase) / FACTOR];
        int n = 0;
        for (short sample : in) {
            ring[pos] = sample;
            pos = (pos + 1) % ring.length;
            if (++phase < FACTOR) continue;
            phase = 0;

            float sum = 0;
            for (int k = 0, i = pos - 1; k < TAPS.length; k++, i--) {
                if (i < 0) i += ring.length;
                sum += TAPS[k] * ring[i];
            }
            out[n++] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sum)));
        }
        return out;
    }

    /** Forgets the history, between utterances. */
    public void reset() {
        Arrays.fill(ring, 0);
        pos = 0;
        phase = 0;
    }

    /** 16-bit little-endian PCM, as Vosk takes it. */
    public static byte[] toBytes(short[] pcm) {
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return bytes;
    }

    /** A Hamming-windowed sinc with unity gain at DC; {@code cutoff} in cycles per sample. */
    private static float[] lowPass(int length, float cutoff) {
        float[] taps = new float[length];
        double middle = (length - 1) / 2.0, total = 0;
        for (int i = 0; i < length; i++) {
            double x = i - middle;
            double sinc = x == 0 ? 2 * cutoff : Math.sin(2 * Math.PI * cutoff * x) / (Math.PI * x);
            taps[i] = (float) (sinc * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (length - 1))));
            total += taps[i];
        }
        for (int i = 0; i < length; i++) taps[i] /= (float) total;
        return taps;
    }
}
