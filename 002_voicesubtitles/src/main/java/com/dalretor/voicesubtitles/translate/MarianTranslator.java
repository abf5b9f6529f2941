package com.dalretor.voicesubtitles.translate;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An OPUS-MT model running on ONNX Runtime.
 *
 * <p>The model directory holds {@code encoder.onnx}, a merged {@code decoder.onnx}
 * whose boolean {@code use_cache_branch} input switches its key/value cache on after
 * the first step, and {@code tokenizer.json}.</p>
 */
final class MarianTranslator implements AutoCloseable {

    /** Caps on source and translation length, in tokens. */
    private static final int MAX_SOURCE_TOKENS = 256;
    private static final int MAX_TARGET_TOKENS = 256;

    private final OrtEnvironment env;
    private final OrtSession encoder;
    private final OrtSession decoder;

    private final Unigram tokenizer;

    private final int layers;
    private final int heads;
    private final int headDim;
    private final long decoderStart;
    private final long eos;

    private MarianTranslator(OrtEnvironment env, OrtSession encoder, OrtSession decoder,
                             Unigram tokenizer, int layers, int heads, int headDim,
                             long decoderStart, long eos) {
        this.env = env;
        this.encoder = encoder;
        this.decoder = decoder;
        this.tokenizer = tokenizer;
        this.layers = layers;
        this.heads = heads;
        this.headDim = headDim;
        this.decoderStart = decoderStart;
        this.eos = eos;
    }

    /* ----- Loading ----- */

    static MarianTranslator load(Path directory) throws OrtException, IOException {
        OrtEnvironment env = OrtEnvironment.getEnvironment();

        OrtSession.SessionOptions options = new OrtSession.SessionOptions();

        /* One thread each, inside and between operators. */
        options.setIntraOpNumThreads(1);
        options.setInterOpNumThreads(1);
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);

        OrtSession encoder = env.createSession(directory.resolve("encoder.onnx").toString(), options);
        OrtSession decoder = env.createSession(directory.resolve("decoder.onnx").toString(), options);
        options.close(); // the sessions are made; the options can go

        Unigram tokenizer = Unigram.read(directory.resolve("tokenizer.json"));

        /* Geometry comes from the graph itself: the layer count from the self-attention
         * cache inputs, the head count and size from the first one's shape. */
        int layers = 0;
        for (String name : decoder.getInputNames()) {
            // One match per layer: "past_key_values.N.decoder.key". The encoder-side and value
            // inputs are not counted.
            if (name.startsWith("past_key_values.") && name.endsWith(".decoder.key")) layers++;
        }
        if (layers == 0) {
            throw new IOException("The decoder in " + directory
                    + " has no key/value cache inputs");
        }

        long[] shape = ((TensorInfo) decoder.getInputInfo()
                .get("past_key_values.0.decoder.key")
                .getInfo()).getShape();
        // The shape is read as [batch, heads, past length, head size], with indices 1 and 3 taken
        // from layer 0.
        int heads = (int) shape[1];
        int headDim = (int) shape[3];

        long[] special = readSpecialTokens(directory.resolve("generation_config.json"), tokenizer);

        VoiceSubtitles.LOGGER.info("Translation model at {} loaded: {} layers, {} heads of {}, "
                        + "vocabulary {}", directory.getFileName(), layers, heads, headDim, tokenizer.size());

        return new MarianTranslator(env, encoder, decoder, tokenizer, layers, heads, headDim,
                special[0], special[1]);
    }

    /**
     * The tokens generation starts and stops with: the ids in {@code generation_config.json}
     * when it has them, otherwise the vocabulary's {@code <pad>} and {@code </s>}.
     */
    private static long[] readSpecialTokens(Path generationConfig, Unigram tokenizer) {
        long start = tokenizer.idOf("<pad>");
        long end = tokenizer.idOf("</s>");

        try {
            if (Files.isRegularFile(generationConfig)) {
                JsonObject json = JsonParser.parseString(Files.readString(generationConfig))
                        .getAsJsonObject();
                if (json.has("decoder_start_token_id")) start = json.get("decoder_start_token_id").getAsLong();
                if (json.has("eos_token_id")) end = json.get("eos_token_id").getAsLong();
            }
        } catch (Exception e) {
            VoiceSubtitles.LOGGER.warn("Could not read {}; going with the vocabulary's own tokens",
                    generationConfig, e);
        }
        // A negative id from either source is clamped to 0.
        return new long[]{Math.max(start, 0), Math.max(end, 0)};
    }

    /* ----- Translation ----- */

    /**
     * Translate a line of finished speech, which can be several sentences. Each
     * sentence is translated on its own and the pieces are joined with spaces.
     */
    synchronized String translate(String text) throws OrtException {
        List<String> sentences = sentences(text);

        // With zero or one sentence the text goes to the model unsplit, including empty text.
        if (sentences.size() < 2) {
            return translateOne(text);
        }

        StringBuilder out = new StringBuilder();
        for (String sentence : sentences) {
            String piece = translateOne(sentence);
            // Blank pieces are skipped so they add no double spaces.
            if (piece.isBlank()) continue; // it came out as nothing
            if (out.length() > 0) out.append(' ');
            out.append(piece);
        }
        return out.toString();
    }

    /* ----- Splitting for the model's sake ----- */

    /** Punctuation that stays with the sentence it ends: terminal marks, quotes, brackets. */
    private static final String CLOSERS = ".!?\u2026\"'\u00bb)]\u201d";

    /** A cap on how many pieces the translator may be handed; every piece costs an encoder run. */
    private static final int MAX_SENTENCES = 12;

    /**
     * Split a line into the sentences it contains: a terminal mark, the closers after
     * it, then whitespace. A number or a single letter before the mark is not a boundary.
     */
    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int length = text.length();

        for (int i = 0; i < length; i++) {
            current.append(text.charAt(i));
            // Only these four marks can start a boundary. Quotes and brackets alone never end a
            // sentence.
            if (".!?…".indexOf(text.charAt(i)) < 0) continue;

            /* The closers after a terminal mark stay attached to the sentence it ends. */
            int end = i + 1;
            while (end < length && CLOSERS.indexOf(text.charAt(end)) >= 0) {
                current.append(text.charAt(end));
                end++;
            }
            // The loop's i++ then resumes just past the closers.
            i = end - 1;

            if (end >= length || !Character.isWhitespace(text.charAt(end))) continue; // "s.g.", "3.14"
            // "page 12. Next" and "J. Smith" are not split, because "12" is all digits and "J" a
            // single letter. "Mr. Smith" is split, since "Mr" has two letters.
            if (!ends(current)) continue; // a name, or a number, not a sentence having ended

            out.add(current.toString().trim());
            current.setLength(0);

            /* Past the cap, the rest of the line goes as one piece. */
            if (out.size() >= MAX_SENTENCES) {
                // After twelve splits the remainder goes as a thirteenth piece, so at most 13
                // pieces come back.
                String rest = text.substring(end).trim();
                if (!rest.isEmpty()) out.add(rest);
                return out;
            }
        }

        String tail = current.toString().trim();
        if (tail.isEmpty()) return out;

        /* A tail without letters is not a sentence of its own; it joins the last one. */
        if (out.isEmpty() || hasLetters(tail)) {
            out.add(tail);
        } else {
            out.set(out.size() - 1, out.get(out.size() - 1) + " " + tail);
        }
        return out;
    }

    private static boolean hasLetters(String text) {
        for (int i = 0; i < text.length(); i++) if (Character.isLetter(text.charAt(i))) return true;
        return false;
    }

    /** Is the word before the trailing punctuation one that can end a sentence? */
    private static boolean ends(CharSequence sentence) {
        int last = sentence.length() - 1;
        while (last >= 0 && CLOSERS.indexOf(sentence.charAt(last)) >= 0) last--;
        // A run made only of closers, such as a lone "...", is not a boundary and stays with the
        // following text.
        if (last < 0) return false;

        int start = last;
        while (start >= 0 && Character.isLetterOrDigit(sentence.charAt(start))) start--;

        String word = sentence.subSequence(start + 1, last + 1).toString();
        // The char before the marks is neither a letter nor a digit, e.g. "wait -!", so the
        // sentence counts as ended.
        if (word.isEmpty()) return true; // nothing but punctuation

        boolean number = true;
        for (int i = 0; i < word.length(); i++) number &= Character.isDigit(word.charAt(i));
        /* All digits is a number, and a single letter is an initial: neither ends a sentence. */
        return !number && word.length() > 1;
    }

    private String translateOne(String text) throws OrtException {
        long[] source = source(text);

        /* Nothing but the end-of-sentence token is no input at all. */
        if (source.length <= 1) return "";

        long[] ones = new long[source.length];
        // A single unpadded sequence, so every position is attended.
        Arrays.fill(ones, 1);
        long[] shape = {1, source.length};

        try (OnnxTensor sourceIds = OnnxTensor.createTensor(env, LongBuffer.wrap(source), shape);
             OnnxTensor mask = OnnxTensor.createTensor(env, LongBuffer.wrap(ones), shape);
             OrtSession.Result encoded = encoder.run(Map.of("input_ids", sourceIds, "attention_mask", mask))) {

            OnnxTensor hidden = (OnnxTensor) encoded.get("last_hidden_state")
                    .orElseThrow(() -> new OrtException("The encoder produced no last_hidden_state"));

            return decode(hidden, mask, source.length);
        }
    }

    /**
     * The source ids: the text's tokens, cut to {@link #MAX_SOURCE_TOKENS}, ended with
     * the end-of-sentence token.
     */
    private long[] source(String text) {
        long[] tokens = tokenizer.encode(text);
        int length = Math.min(tokens.length, MAX_SOURCE_TOKENS);

        // copyOf truncates and leaves one spare slot for the end token. For example, 300 tokens
        // become 256 plus the end token, 257 ids.
        long[] source = Arrays.copyOf(tokens, length + 1);
        source[length] = eos;
        return source;
    }

    /* ----- The decoder loop ----- */

    /**
     * Greedy decoding.
     *
     * <p>One decoder graph serves both phases by way of its boolean input: on the
     * first step the cache branch is off and every past key/value input gets a
     * zero-length tensor; after that the self-attention cache comes from the previous
     * step and the cross-attention one from the copies kept after the first.</p>
     */
    private String decode(OnnxTensor hidden, OnnxTensor mask, int sourceLength) throws OrtException {
        List<Integer> produced = new ArrayList<>();
        List<OnnxTensor> ours = new ArrayList<>();
        OrtSession.Result previous = null;

        /* The two values of the cache switch and the zero-length cache, created once
         * per decode and closed at the end. */
        OnnxTensor fromScratch = OnnxTensor.createTensor(env, new boolean[]{false});
        OnnxTensor carryOn = OnnxTensor.createTensor(env, new boolean[]{true});
        ours.add(fromScratch);
        ours.add(carryOn);

        OnnxTensor emptyCache = OnnxTensor.createTensor(env,
                FloatBuffer.allocate(0), new long[]{1, heads, 0, headDim});
        ours.add(emptyCache);

        /* Cross-attention keys and values depend on the source alone, so our own copies
         * are kept for the whole decode. */
        Map<String, OnnxTensor> crossAttention = new LinkedHashMap<>();

        try {
            long token = decoderStart;

            /* Headroom over the source lets the model paraphrase upward, without letting
             * a model that has fallen into repeating itself run forever. */
            int limit = Math.min(MAX_TARGET_TOKENS, sourceLength * 2 + 16);

            for (int step = 0; step < limit; step++) {
                OnnxTensor stepIds = OnnxTensor.createTensor(env, LongBuffer.wrap(new long[]{token}),
                        new long[]{1, 1});

                Map<String, OnnxTensor> inputs = new LinkedHashMap<>();
                inputs.put("input_ids", stepIds);
                inputs.put("encoder_attention_mask", mask);
                inputs.put("encoder_hidden_states", hidden);
                // Only the first step has no previous result, so it alone runs with the cache
                // branch off.
                inputs.put("use_cache_branch", previous == null ? fromScratch : carryOn);

                for (int layer = 0; layer < layers; layer++) {
                    for (String half : new String[]{"key", "value"}) {
                        String decoderSide = layer + ".decoder." + half;
                        String encoderSide = layer + ".encoder." + half;

                        inputs.put("past_key_values." + decoderSide,
                                previous == null ? emptyCache : cacheOf(previous, "present." + decoderSide));
                        inputs.put("past_key_values." + encoderSide,
                                previous == null ? emptyCache : crossAttention.get(encoderSide));
                    }
                }

                OrtSession.Result current = decoder.run(inputs);
                stepIds.close();

                if (previous == null) {
                    // The first result's cross-attention tensors are copied before any result is
                    // closed. After that, each previous result is closed only once the current run
                    // no longer needs it.
                    keepCrossAttention(current, crossAttention, ours);
                } else {
                    previous.close();
                }
                previous = current;

                token = likeliest(current);
                // The end token stops decoding and is never added to the output.
                if (token == eos) break;

                produced.add((int) token);

                // A loop caught by looping() ends decoding with the repeated tokens kept.
                if (looping(produced)) break;
            }

            return tokenizer.decode(produced).trim();
        } finally {
            // Closes the last result and every tensor in ours, including the cross-attention
            // copies, even when a run throws.
            if (previous != null) previous.close();
            for (OnnxTensor tensor : ours) tensor.close();
        }
    }

    /**
     * Keep the encoder-side keys and values past the end of the first step's results.
     * Cloned because a result's tensors belong to the results and will not outlive them.
     */
    private void keepCrossAttention(OrtSession.Result first, Map<String, OnnxTensor> into,
                                    List<OnnxTensor> ours) throws OrtException {
        for (int layer = 0; layer < layers; layer++) {
            for (String half : new String[]{"key", "value"}) {
                String tail = layer + ".encoder." + half;

                OnnxTensor source = cacheOf(first, "present." + tail);
                FloatBuffer from = source.getFloatBuffer();

                FloatBuffer copy = FloatBuffer.allocate(from.remaining());
                copy.put(from);
                // Rewound so createTensor reads the copy from its start.
                copy.rewind();

                OnnxTensor own = OnnxTensor.createTensor(env, copy, source.getInfo().getShape());
                into.put(tail, own);
                ours.add(own);
            }
        }
    }

    private static OnnxTensor cacheOf(OrtSession.Result result, String name) throws OrtException {
        Optional<OnnxValue> value = result.get(name);
        if (value.isEmpty()) throw new OrtException("The decoder produced no " + name);
        return (OnnxTensor) value.get();
    }

    /** The most likely next token: {@code [batch=1, length=1, vocabulary]} flattened. */
    private static long likeliest(OrtSession.Result result) throws OrtException {
        FloatBuffer logits = ((OnnxTensor) result.get("logits")
                .orElseThrow(() -> new OrtException("The decoder produced no logits")))
                .getFloatBuffer();

        int best = 0;
        float bestScore = Float.NEGATIVE_INFINITY;
        int n = logits.remaining();
        // A plain argmax over the whole buffer. This is right only because batch and length are
        // both 1. On a tie the first index wins.
        for (int i = 0; i < n; i++) {
            float score = logits.get(i);
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /**
     * Once at least twelve tokens are out, do the last four repeat the four before them?
     */
    private static boolean looping(List<Integer> produced) {
        int n = produced.size();
        // Needs at least twelve tokens. For example, "a b c d a b c d" at the end of 12 or more
        // tokens counts as looping.
        if (n < 12) return false;

        for (int i = 0; i < 4; i++) {
            // Compares positions n-1..n-4 with n-5..n-8 one by one. A single difference means no
            // loop.
            if (!produced.get(n - 1 - i).equals(produced.get(n - 5 - i))) return false;
        }
        return true;
    }

    @Override
    public synchronized void close() {
        // The sessions are closed separately, so an exception from the encoder still lets the
        // decoder close.
        try { encoder.close(); } catch (Exception ignored) {}
        try { decoder.close(); } catch (Exception ignored) {}
    }
}
