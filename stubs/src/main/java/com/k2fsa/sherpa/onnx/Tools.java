// Stands in for the sherpa-onnx Java API: the Debian programs its work is handed on to
// (pocketsphinx_continuous, flite), 16-bit WAV files and a growing sample buffer.
package com.k2fsa.sherpa.onnx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Tools {

    static final int RATE = 16000;

    /** RMS below this counts as silence. */
    static final float QUIET = 0.01f;

    private Tools() {}

    /** Samples collected so far, as a growing array. */
    static final class Samples {
        float[] data = new float[RATE];
        int size;

        void add(float[] more) {
            if (size + more.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + more.length));
            System.arraycopy(more, 0, data, size, more.length);
            size += more.length;
        }

        void clear() { size = 0; }
    }

    /** Linear resampling to 16 kHz. */
    static float[] to16k(float[] samples, int rate) {
        if (rate == RATE || rate <= 0 || samples.length == 0) return samples;
        int n = (int) ((long) samples.length * RATE / rate);
        float[] out = new float[n];
        double step = (double) rate / RATE;
        for (int i = 0; i < n; i++) {
            double pos = i * step;
            int j = (int) pos;
            float a = samples[j], b = j + 1 < samples.length ? samples[j + 1] : a;
            out[i] = (float) (a + (b - a) * (pos - j));
        }
        return out;
    }

    static boolean quiet(float[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += samples[i] * samples[i];
        return to <= from || Math.sqrt(sum / (to - from)) < QUIET;
    }

    /** How many samples of silence end the buffer, in 10 ms steps. */
    static int trailingSilence(Samples s) {
        int end = s.size;
        while (end >= 160 && quiet(s.data, end - 160, end)) end -= 160;
        return s.size - end;
    }

    /** The words pocketsphinx_continuous hears in the first {@code count} 16 kHz samples. */
    static String recognize(float[] samples, int count) {
        if (count == 0) return "";
        File wav = temp();
        try {
            writeWav(samples, count, RATE, wav);
            return String.join(" ", run("pocketsphinx_continuous", "-infile", wav.getPath())).trim();
        } finally {
            wav.delete();
        }
    }

    /** Runs a program and returns the non-blank lines it prints. */
    static List<String> run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) if (!line.isBlank()) lines.add(line.trim());
            }
            if (p.waitFor() != 0) throw new IllegalStateException(command[0] + " exited with " + p.exitValue());
            return lines;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(command[0] + " interrupted", e);
        }
    }

    static File temp() {
        try {
            return File.createTempFile("sherpa-", ".wav");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes mono 16-bit PCM. */
    static void writeWav(float[] samples, int count, int rate, File file) {
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * count).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * count);
        for (int i = 0; i < count; i++) b.putShort((short) Math.round(Math.max(-1f, Math.min(1f, samples[i])) * 32767));
        try {
            Files.write(file.toPath(), b.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads mono 16-bit PCM. */
    static GeneratedAudio readWav(File file) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int rate = RATE;
            b.position(12);
            while (b.remaining() >= 8) {
                byte[] id = new byte[4];
                b.get(id);
                int length = b.getInt();
                String name = new String(id, StandardCharsets.US_ASCII);
                if (name.equals("fmt ")) rate = b.getInt(b.position() + 4);
                if (name.equals("data")) {
                    float[] samples = new float[Math.min(length, b.remaining()) / 2];
                    for (int i = 0; i < samples.length; i++) samples[i] = b.getShort() / 32768f;
                    return new GeneratedAudio(samples, rate);
                }
                b.position(b.position() + length);
            }
            return new GeneratedAudio(new float[0], rate);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
