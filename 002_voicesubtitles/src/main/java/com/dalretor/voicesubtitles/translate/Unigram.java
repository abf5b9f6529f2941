/*
 * Loads a SentencePiece Unigram vocabulary from a tokenizer.json, keeping each piece's text and
 * score, a piece-to-id map and the ids of special added tokens. It then turns text into ids and
 * ids back into text. encode applies NFKC normalisation, splits the text on whitespace and runs a
 * Viterbi search over each marked word. decode joins the pieces and turns markers back into
 * spaces.
 */
package com.dalretor.voicesubtitles.translate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SentencePiece Unigram tokenizer of a Marian model, read from the
 * {@code tokenizer.json} that comes with it: the vocabulary with each piece's
 * log-probability, words marked with a leading {@code "▁"}.
 */
final class Unigram {

    private static final String WORD = "\u2581";

    private final String[] pieces;
    private final float[] scores;
    private final Map<String, Integer> ids = new HashMap<>();
    private final Set<Integer> special = new HashSet<>();
    private final int unknown;
    private final float unknownScore;
    /**
     * The length in chars of the longest piece. viterbi tries no substring longer than this from
     * any position.
     */
    private int longest;

    private Unigram(JsonObject json) throws IOException {
        JsonObject model = json.getAsJsonObject("model");
        if (model == null || !model.has("vocab")) throw new IOException("No Unigram vocabulary in tokenizer.json");

        JsonArray vocab = model.getAsJsonArray("vocab");
        pieces = new String[vocab.size()];
        scores = new float[vocab.size()];
        float lowest = 0;
        for (int i = 0; i < pieces.length; i++) {
            JsonArray entry = vocab.get(i).getAsJsonArray();
            pieces[i] = entry.get(0).getAsString();
            scores[i] = entry.get(1).getAsFloat();
            // When a piece appears twice, the map keeps the first index.
            ids.putIfAbsent(pieces[i], i);
            longest = Math.max(longest, pieces[i].length());
            lowest = Math.min(lowest, scores[i]);
        }
        JsonElement unk = model.get("unk_id");
        // Without unk_id the id of "<unk>" is used, which is -1 when the vocabulary lacks it.
        unknown = unk == null || unk.isJsonNull() ? idOf("<unk>") : unk.getAsInt();
        // lowest starts at 0, so this is at most -10 and always below every piece's score. For
        // example, a lowest score of -15.2 gives -25.2 per unknown step.
        unknownScore = lowest - 10;

        JsonArray added = json.getAsJsonArray("added_tokens");
        if (added != null) {
            for (JsonElement element : added) {
                JsonObject token = element.getAsJsonObject();
                // These ids are never chosen by viterbi and are dropped by decode.
                if (token.has("special") && token.get("special").getAsBoolean()) special.add(token.get("id").getAsInt());
            }
        }
    }

    static Unigram read(Path file) throws IOException {
        try {
            return new Unigram(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
        } catch (RuntimeException e) {
            throw new IOException("Could not read " + file + ": " + e.getMessage(), e);
        }
    }

    int size() {
        return pieces.length;
    }

    /** The id of a piece, or -1 when the vocabulary lacks it. */
    int idOf(String piece) {
        Integer id = ids.get(piece);
        return id == null ? -1 : id;
    }

    /** Each word, prefixed with the word marker, cut into its likeliest pieces. */
    long[] encode(String text) {
        List<Integer> out = new ArrayList<>();
        // Empty or blank text splits into one empty word, which is skipped, so the result is an
        // empty array.
        for (String word : Normalizer.normalize(text, Normalizer.Form.NFKC).trim().split("\\s+")) {
            if (!word.isEmpty()) viterbi(WORD + word, out);
        }
        return out.stream().mapToLong(Integer::longValue).toArray();
    }

    /** The best-scoring cut of {@code word}; unknown characters run together into one unknown token. */
    private void viterbi(String word, List<Integer> out) {
        int n = word.length();
        // best[i] is the top total score for the first i chars; from and token hold the last step
        // that reached i.
        float[] best = new float[n + 1];
        int[] from = new int[n + 1];
        int[] token = new int[n + 1];
        Arrays.fill(best, Float.NEGATIVE_INFINITY);
        best[0] = 0;

        for (int start = 0; start < n; start++) {
            if (best[start] == Float.NEGATIVE_INFINITY) continue;
            for (int end = start + 1; end <= Math.min(n, start + longest); end++) {
                Integer id = ids.get(word.substring(start, end));
                if (id != null && !special.contains(id) && best[start] + scores[id] > best[end]) {
                    best[end] = best[start] + scores[id];
                    from[end] = start;
                    token[end] = id;
                }
            }
            // The unknown step covers one whole code point, so surrogate pairs stay together. It
            // is always tried, so every code-point boundary, and n, is reached.
            int end = start + Character.charCount(word.codePointAt(start));
            if (best[start] + unknownScore > best[end]) {
                best[end] = best[start] + unknownScore;
                from[end] = start;
                token[end] = -1;
            }
        }

        List<Integer> cut = new ArrayList<>();
        for (int end = n; end > 0; end = from[end]) {
            int id = token[end] < 0 ? unknown : token[end];
            // The cut is gathered back to front, so an unknown whose following id was also unknown
            // is dropped. For example, "▁x" followed by two unknown chars gives [▁x id, unknown].
            if (id == unknown && !cut.isEmpty() && cut.get(cut.size() - 1) == unknown) continue;
            cut.add(id);
        }
        for (int i = cut.size() - 1; i >= 0; i--) out.add(cut.get(i));
    }

    /** The text of the ids, special tokens left out, word markers back to spaces. */
    String decode(List<Integer> tokens) {
        StringBuilder text = new StringBuilder();
        for (int id : tokens) {
            // Negative, out-of-range and special ids are skipped.
            if (id >= 0 && id < pieces.length && !special.contains(id)) text.append(pieces[id]);
        }
        String out = text.toString().replace(WORD, " ");
        // Only the single space left by the first word's marker is removed.
        return out.startsWith(" ") ? out.substring(1) : out;
    }
}
