// Stands in for the sherpa-onnx Java API: speech synthesis, handed on to Debian's flite. The speaker id picks a
// flite voice (slt, kal16, awb, rms at 16 kHz; kal at 8 kHz); speed sets flite's duration_stretch to 1/speed.
package com.k2fsa.sherpa.onnx;

import java.io.File;

public class OfflineTts {
    private static final String[] VOICES = {"slt", "kal16", "awb", "rms", "kal"};

    public int sid;
    public float speed = 1f;

    public OfflineTts(OfflineTtsConfig config, Object assetManager) {
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        String voice = VOICES[Math.floorMod(sid, VOICES.length)];
        if (text.isBlank()) return new GeneratedAudio(new float[0], voice.equals("kal") ? 8000 : 16000);
        File wav = Tools.temp();
        try {
            Tools.run("flite", "-voice", voice, "--setf", "duration_stretch=" + (speed > 0 ? 1 / speed : 1),
                    "-t", text, "-o", wav.getPath());
            return Tools.readWav(wav);
        } finally {
            wav.delete();
        }
    }

    /** flite has no Japanese; the text is spoken as it is. */
    public GeneratedAudio generateJapanese(String text, int sid, float speed) {
        return generate(text, sid, speed);
    }

    public int sampleRate() {
        return VOICES[Math.floorMod(sid, VOICES.length)].equals("kal") ? 8000 : 16000;
    }

    public void release() {
    }
}
