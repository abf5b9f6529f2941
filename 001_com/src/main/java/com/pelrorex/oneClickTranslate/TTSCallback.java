package com.pelrorex.oneClickTranslate;

import com.k2fsa.sherpa.onnx.GeneratedAudio;

/**
 * onTTSFile follows onTTSCompletion, or is replaced by onTTSError if copying the saved file fails.
 */
public interface TTSCallback {
    /** Callback return the GeneratedAudio chunk */
    void onChunk(GeneratedAudio chunk);

    /** Callback for errors */
    void onTTSError(Throwable error);

    /** Callback when the entire stream is finished */
    void onTTSCompletion();

    /** Callback when the TTS wav request is finished */
    void onTTSFile();
}
