/*
 * Sends chat and voice lines through Translation end to end, using a tiny ru-en model that
 * writeModel puts in the model folder and ONNX Runtime runs. Class setup starts the client mod
 * with speech off, installs the en speech model for its natives, writes the model, and waits for
 * tab-list names to arrive. Before each test, languages, modes, switches and the feed are reset.
 * Results are awaited with TestHost.tickUntil or a CompletableFuture and read from the line,
 * SubtitleLog, the HUD's drawn strings and the toasts. The download test points Archives at a
 * loopback socket that hangs up, and the Unigram test reuses the written tokenizer.
 */
package com.dalretor.voicesubtitles.translate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalretor.voicesubtitles.SubtitleFeed;
import com.dalretor.voicesubtitles.SubtitleLog;
import com.dalretor.voicesubtitles.TestHost;
import com.dalretor.voicesubtitles.VoiceSubtitlesClient;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig.TranslationMode;
import com.dalretor.voicesubtitles.speech.Archives;
import com.dalretor.voicesubtitles.speech.DownloadState;
import com.dalretor.voicesubtitles.speech.SpeechModels;
import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Translation from a received line to its subtitle, run on ONNX Runtime with a tiny ru-en Marian-shaped model. */
public class TranslationTest {

    /** The tiny model's vocabulary; it puts {@link #WORDS} into English and copies every other token. */
    private static final String[] VOCAB = {"</s>", "<unk>", "▁привет", "▁мир", "▁hello", "▁world", "▁X", "1", "2",
            ",", ":", "▁hel", "lo", "<pad>"};
    /**
     * Source id to output id: 2 (▁привет) to 4 (▁hello) and 3 (▁мир) to 5 (▁world); the logit
     * table writeModel builds sends every other id to itself.
     */
    private static final Map<Integer, Integer> WORDS = Map.of(2, 4, 3, 5);

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    private static class_310 client;
    /**
     * The config singleton shared by all tests; settings() resets the fields these tests depend
     * on.
     */
    private static VoiceSubtitlesConfig cfg;
    /**
     * Folder of the ru-en model, whose tokenizer.json also serves the Unigram test.
     */
    private static Path ruEn;

    @BeforeClass
    public static void startMod() throws Exception {
        client = TestHost.client(HOME.getRoot().toPath());
        cfg = VoiceSubtitlesConfig.get();
        // Speech is switched off before the mod starts, so it starts without speech recognition.
        cfg.speechEnabled = false;
        new VoiceSubtitlesClient().onInitializeClient();
        TestHost.install(SpeechModels.byId("en")); // ONNX Runtime comes with the speech engine's natives
        // between picks the ru-en catalogue entry and pathOf gives its folder, which writeModel
        // then fills in place.
        ruEn = TranslationModels.pathOf(TranslationModels.between("ru", "en"));
        writeModel(ruEn);
        TestHost.tickUntil(() -> false, 700); // the tab list's names reach the translator
    }

    @Before
    public void settings() {
        // Both languages are en, so ru text is the text that needs translating.
        cfg.myLanguage = cfg.defaultSpokenLanguage = "en";
        cfg.speakerLanguages.clear();
        cfg.translationMode = TranslationMode.AUTO;
        cfg.mode = VoiceSubtitlesConfig.Mode.VOICE_AND_CHAT;
        // Every chat-side switch starts on; single tests turn some of them off.
        cfg.translateChat = cfg.keepLog = cfg.logChat = cfg.showOriginal = cfg.autoDownloadTranslation = true;
        cfg.typewriter = false;
        cfg.lineLifetimeMs = cfg.maxLifetimeMs = 30_000; // loading the model may take longer than a line lives
        SubtitleFeed.clear();
    }

    @Test
    public void russianChatIsTranslatedOntoItsLineIntoTheLogAndShownWithOrWithoutTheOriginal() throws Exception {
        // chat fires the CHAT event as TestHost.ALEX and returns that speaker's latest feed line.
        SubtitleFeed.Line line = chat("<Alex> привет мир");
        assertTrue(TestHost.tickUntil(() -> line.translated() && !chats().isEmpty(), 30_000));
        // The line keeps the text without the name and is tagged ru, while the log entry below
        // keeps the message as it was received.
        assertEquals(List.of("привет мир", "ru", "hello world"), List.of(line.text(), line.spokenLanguage,
                line.translation()));
        SubtitleLog.Entry entry = chats().get(0);
        assertEquals(List.of("<Alex> привет мир", "hello world"), List.of(entry.text(), entry.translation()));

        // With showOriginal on, the HUD draws the original and then the translation; with it off,
        // only the translation appears after the name.
        assertEquals(List.of("Alex: привет мир", "hello world"), hud());
        cfg.showOriginal = false;
        assertEquals(List.of("Alex: hello world"), hud());

        // With translateChat off, a new line is neither translating nor translated, and its log
        // entry has an empty translation.
        cfg.translateChat = false;
        SubtitleFeed.Line kept = chat("<Alex> мир привет");
        assertFalse(kept.translating || kept.translated());
        assertEquals(List.of("<Alex> мир привет", ""), List.of(chats().get(1).text(), chats().get(1).translation()));
    }

    @Test
    public void aNamedSpeakersVoiceLineIsTranslatedInAutoButNotInRecognizeOnly() throws Exception {
        // TestHost.ALEX is marked as a ru speaker, which voice() copies onto each line.
        Languages.set(TestHost.ALEX, "ru");
        cfg.translationMode = TranslationMode.RECOGNIZE_ONLY;
        SubtitleFeed.Line routed = voice(TestHost.ALEX, "привет мир");
        assertEquals("ru", routed.spokenLanguage);
        // RECOGNIZE_ONLY tags the line ru but asks for no translation.
        assertFalse(routed.translating || routed.translated());

        cfg.translationMode = TranslationMode.AUTO;
        SubtitleFeed.Line alex = voice(TestHost.ALEX, "привет мир");
        SubtitleFeed.Line me = voice(TestHost.ME, "hello world");
        assertTrue(TestHost.tickUntil(() -> !alex.translating, 30_000));
        assertEquals("hello world", alex.translation());
        // TestHost.ME speaks en, which is also myLanguage, so that line is never sent for
        // translation.
        assertFalse(me.translating || me.translated());
    }

    @Test
    public void namesAndBracketedPrefixesComeThroughUntranslated() throws Exception {
        // VOCAB has no pieces for [, ], V, I, P or A, and unknown characters are dropped (see the
        // ? case below), so the prefix and name survive only by being kept out of the model's
        // input.
        assertEquals("[VIP] Alex: hello world", translated("[VIP] Alex: привет мир"));
    }

    @Test
    public void theCacheAnswersARepeatAtOnceWithoutTheModel() throws Exception {
        // The first call runs the model and fills the cache for this exact text.
        assertEquals("hello world", translated("привет мир"));
        List<String> answer = new CopyOnWriteArrayList<>();
        Translation.ofText("привет мир", answer::add);
        assertEquals(List.of("hello world"), answer); // there before ofText returned: no worker, no model run
    }

    @Test
    public void switchingTranslationOffMidLineLetsThatLineFinish() throws Exception {
        // Each of the 12 sentences is 85 groups of привет мир мир followed by мир. and becomes
        // this piece. The period is not in VOCAB and drops out, and the pieces are joined by
        // single spaces.
        String piece = "hello world world ".repeat(85) + "world";
        CompletableFuture<String> result = new CompletableFuture<>();
        Translation.ofText(("привет мир мир ".repeat(85) + "мир. ").repeat(12), result::complete);
        assertTrue(TestHost.tickUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getMethodName().equals("translateOne")), 30_000)); // the model is at work
        // Switching to OFF and reloading while translateOne runs must still let all 12 sentences
        // of the text already started come back.
        cfg.translationMode = TranslationMode.OFF;
        Translation.reload();
        assertEquals(String.join(" ", Collections.nCopies(12, piece)), result.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void aMissingModelStartsOneDownloadAndABrokenOneIsGivenUpOnAfterItsAttempts() throws Exception {
        // With myLanguage ru, English text needs the en-ru model, which is not installed.
        cfg.myLanguage = "ru";
        TranslationModels.Entry enRu = TranslationModels.between("en", "ru");
        List<String> answers = new CopyOnWriteArrayList<>();
        client.method_1566().toasts.clear();
        // Archives is pointed at a loopback socket on a free port, and the 10 second timeout
        // bounds the accept below.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10_000);
            System.setProperty(Archives.BASE_PROPERTY, "http://127.0.0.1:" + server.getLocalPort());
            Translation.ofText("hello world", answers::add);
            Translation.ofText("hello hello world", answers::add);
            // Both requests are answered at once, with empty strings as checked below, while a
            // single download is active.
            assertTrue(TestHost.tickUntil(() -> answers.size() == 2 && DownloadState.isActive(), 10_000));
            server.accept().close(); // the download reached the server, which hangs up without an answer
        }
        // Exactly two toasts, one for downloading and one for failed, show that the two requests
        // shared one download.
        assertTrue(TestHost.tickUntil(() -> toasts().size() == 2, 30_000));
        assertEquals(List.of("", ""), answers);
        assertEquals(List.of(text("toast.voice_subtitles.translation.downloading"),
                text("toast.voice_subtitles.translation.failed")), toasts());
        assertFalse(TranslationModels.isInstalled(enRu));

        // The four expected files now exist but hold garbage, so loading is attempted and fails.
        for (String file : List.of("encoder.onnx", "decoder.onnx", "tokenizer.json", "generation_config.json")) {
            Files.writeString(TranslationModels.pathOf(enRu).resolve(file), "broken");
        }
        // The empty answer takes at least 30 × 200 = 6000 ms, so the model was tried repeatedly
        // before it was given up.
        long began = System.currentTimeMillis();
        assertEquals("", translated("hello world"));
        assertTrue(System.currentTimeMillis() - began >= 30 * 200);
        assertFalse(Translation.failure().isEmpty());
        // Giving up on a broken model adds no toast, so the count stays at two.
        assertEquals(2, toasts().size());
    }

    @Test
    public void unigramRoundTripsText() throws Exception {
        Unigram unigram = Unigram.read(ruEn.resolve("tokenizer.json"));
        for (String text : List.of("hello world, привет мир:", "X1 X2: hellolo")) {
            // Spaces are doubled and one is added in front, yet decoding gives back the text with
            // single spaces and none leading.
            assertEquals(text, unigram.decode(ids(unigram.encode(" " + text.replace(" ", "  ")))));
        }
        assertArrayEquals(new long[] {4, 12}, unigram.encode("hellolo")); // ▁hello + lo beats ▁hel + lo + lo
        assertEquals("hello", unigram.decode(ids(unigram.encode("hello?")))); // ? is unknown and not spelled
    }

    /** A finished voice line as recognition leaves it: in the language its speaker talks, then translated. */
    private static SubtitleFeed.Line voice(UUID speaker, String text) {
        // The language is set on the line before setText marks it finished, so Translation.request
        // sees both.
        SubtitleFeed.Line line = SubtitleFeed.openOrCreate(speaker);
        line.spokenLanguage = Languages.spokenBy(speaker);
        SubtitleFeed.setText(line, text, true);
        Translation.request(line);
        return line;
    }

    private static SubtitleFeed.Line chat(String message) {
        // Fires the CHAT event as a message from TestHost.ALEX, with the other arguments left
        // null.
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(class_2561.method_43470(message), null,
                new GameProfile(TestHost.ALEX, "Alex"), null, Instant.now());
        return SubtitleFeed.lastLineOf(TestHost.ALEX);
    }

    private static List<SubtitleLog.Entry> chats() {
        // Only the log entries whose source is CHAT, in log order.
        return SubtitleLog.entries().stream().filter(entry -> entry.source() == SubtitleFeed.Source.CHAT).toList();
    }

    private static String translated(String text) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Waits up to 30 seconds for the callback; if it never comes, get throws TimeoutException.
        Translation.ofText(text, result::complete);
        return result.get(30, TimeUnit.SECONDS);
    }

    private static List<String> hud() {
        // A 427 × 240 class_332 whose drawn list collects the strings the HUD draws; the lambda
        // returns 1f for every call.
        class_332 context = new class_332(427, 240);
        client.inGameHud.method_1753(context, ignored -> 1f);
        return context.drawn;
    }

    private static List<String> toasts() {
        // Reads each toast's title, casting it to class_370, so a toast of another type would fail
        // the cast.
        return client.method_1566().toasts.stream().map(toast -> ((class_370) toast).title().getString()).toList();
    }

    private static String text(String key) {
        return class_2561.method_43471(key).getString();
    }

    private static List<Integer> ids(long[] ids) {
        // decode is given integer ids, so each long from encode is narrowed to int.
        return Arrays.stream(ids).mapToObj(id -> (int) id).toList();
    }

    /* ----- The tiny model ----- */

    /**
     * Writes the model: the encoder hands on the source ids as its hidden states; the decoder keeps the ids it
     * was fed in its self-attention cache, takes the source id at that cache's length from the cross-attention
     * cache (made from the hidden states on the first step, carried after), and makes it a logit row of the table.
     */
    private static void writeModel(Path dir) throws Exception {
        Files.createDirectories(dir);
        StringBuilder vocab = new StringBuilder(), special = new StringBuilder();
        // Each piece is written as a [piece,-1] pair, so every piece scores the same. Every piece
        // starting with < (</s>, <unk> and <pad>) is also listed as a special added token.
        for (int i = 0; i < VOCAB.length; i++) {
            vocab.append(i == 0 ? "" : ",").append("[\"").append(VOCAB[i]).append("\",-1]");
            if (VOCAB[i].startsWith("<")) {
                special.append(special.length() == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"special\":true}");
            }
        }
        Files.writeString(dir.resolve("tokenizer.json"), "{\"model\":{\"type\":\"Unigram\",\"unk_id\":1,\"vocab\":["
                + vocab + "]},\"added_tokens\":[" + special + "]}");
        // Decoding starts from the last id, 13 (<pad>), and stops at id 0 (</s>).
        Files.writeString(dir.resolve("generation_config.json"),
                "{\"decoder_start_token_id\":" + (VOCAB.length - 1) + ",\"eos_token_id\":0}");

        // The encoder multiplies input_ids by the mask, casts to float and adds a trailing axis,
        // giving hidden states of shape [1, s, 1] that hold the ids.
        save(dir.resolve("encoder.onnx"), new Pb().s(2, "encoder")
                .m(11, value("input_ids", INT64, 1, "s")).m(11, value("attention_mask", INT64, 1, "s"))
                .m(1, node("Mul", "input_ids attention_mask", "kept"))
                .m(1, node("Cast", "kept", "ids", "to", FLOAT))
                .m(1, node("Unsqueeze", "ids two", "last_hidden_state"))
                .m(5, longs("two", 2))
                .m(12, value("last_hidden_state", FLOAT, 1, "s", 1)));

        int v = VOCAB.length;
        // A v × v float table with one 1 per row at column WORDS.get(i), or i itself. For example,
        // row 2 has its 1 at byte (2 × 14 + 4) × 4 = 128, so ▁привет scores highest as ▁hello.
        ByteBuffer table = ByteBuffer.allocate(v * v * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < v; i++) table.putFloat((i * v + WORDS.getOrDefault(i, i)) * 4, 1f);

        Pb decoder = new Pb().s(2, "decoder")
                .m(11, value("input_ids", INT64, 1, 1)).m(11, value("encoder_attention_mask", INT64, 1, "s"))
                .m(11, value("encoder_hidden_states", FLOAT, 1, "s", 1)).m(11, value("use_cache_branch", BOOL, 1))
                .m(1, node("Cast", "input_ids", "fed", "to", FLOAT))
                .m(1, node("Reshape", "fed one", "fed4"))
                .m(1, node("Shape", "past_key_values.0.decoder.key", "t", "start", 2, "end", 3))
                .m(1, node("If", "use_cache_branch", "present.0.encoder.key present.0.encoder.value",
                        "then_branch", branch("Identity", "past_key_values.0.encoder.key", "past_key_values.0.encoder.value"),
                        "else_branch", branch("Reshape", "encoder_hidden_states cross", "encoder_hidden_states cross")))
                .m(1, node("Gather", "present.0.encoder.key t", "source", "axis", 2))
                .m(1, node("Reshape", "source pair", "next"))
                .m(1, node("Cast", "next", "token", "to", INT64))
                .m(1, node("Gather", "table token", "logits"))
                .m(5, longs("one", 1, 1, 1, 1)).m(5, longs("cross", 1, 1, -1, 1)).m(5, longs("pair", 1, 1))
                .m(5, tensor("table", FLOAT, table, v, v))
                .m(12, value("logits", FLOAT, 1, 1, v));
        // Declares the four past_key_values inputs and present outputs with symbolic dims. Only
        // the decoder pair is built by Concat, which appends the fed id on axis 2; the encoder
        // pair comes out of the If node.
        for (String side : new String[] {"decoder", "encoder"}) {
            for (String half : new String[] {"key", "value"}) {
                String name = "0." + side + "." + half;
                decoder.m(11, value("past_key_values." + name, FLOAT, 1, 1, side, 1))
                        .m(12, value("present." + name, FLOAT, 1, 1, side + "+", 1));
                if (side.equals("decoder")) decoder.m(1, node("Concat", "past_key_values." + name + " fed4",
                        "present." + name, "axis", 2));
            }
        }
        save(dir.resolve("decoder.onnx"), decoder);
    }

    private static final int FLOAT = 1, INT64 = 7, BOOL = 9;

    /** A protobuf message written field by field: as much as ONNX's ModelProto needs. */
    private static final class Pb extends ByteArrayOutputStream {
        /**
         * A varint field: the key is the field number shifted left 3 with wire type 0, then the
         * value, so n(1, 8) writes 0x08 0x08.
         */
        Pb n(int field, long value) {
            varint(field << 3);
            varint(value);
            return this;
        }

        Pb s(int field, String text) {
            return b(field, text.getBytes(StandardCharsets.UTF_8));
        }

        Pb m(int field, Pb message) {
            return b(field, message.toByteArray());
        }

        /**
         * A length-delimited field: the key carries wire type 2, then the byte length as a varint,
         * then the bytes. s and m both end here, so a nested Pb goes in as its finished bytes, and
         * s(2, "decoder") starts 0x12 0x07.
         */
        Pb b(int field, byte[] bytes) {
            varint(field << 3 | 2);
            varint(bytes.length);
            writeBytes(bytes);
            return this;
        }

        /**
         * Writes seven bits at a time, low bits first, setting the high bit while more follow, so
         * 300 gives 0xAC 0x02. The unsigned shift ends the loop for a negative value after ten
         * bytes.
         */
        private void varint(long value) {
            for (; (value & ~0x7FL) != 0; value >>>= 7) write((int) (value & 0x7F | 0x80));
            write((int) value);
        }
    }

    private static void save(Path file, Pb graph) throws Exception {
        // The graph goes into the model as a nested message, with the other two fields written
        // around it as varint and nested parts.
        Files.write(file, new Pb().n(1, 8).m(7, graph).m(8, new Pb().n(2, 17)).toByteArray());
    }

    /** A node; attributes come in pairs of name and value, an int or a graph. */
    private static Pb node(String op, String inputs, String outputs, Object... attributes) {
        // Inputs and outputs are space-separated names, each written as its own repeated field; an
        // attribute's value is written as a graph when it is a Pb and as an int otherwise.
        Pb node = new Pb().s(4, op);
        for (String input : inputs.split(" ")) node.s(1, input);
        for (String output : outputs.split(" ")) node.s(2, output);
        for (int i = 0; i < attributes.length; i += 2) {
            Pb attribute = new Pb().s(1, (String) attributes[i]);
            node.m(5, attributes[i + 1] instanceof Pb graph ? attribute.m(6, graph).n(20, 5)
                    : attribute.n(3, (Integer) attributes[i + 1]).n(20, 2));
        }
        return node;
    }

    /** An If branch: {@code op} applied to each of the two inputs it is given, making its two outputs. */
    private static Pb branch(String op, String first, String second) {
        // Each input string feeds one op node. i names the node's output and is bumped inside the
        // value call, so the two outputs are op0 and op1, each declared as float [1, 1, e, 1] in
        // the order the If node lists them.
        Pb graph = new Pb().s(2, op);
        int i = 0;
        for (String inputs : new String[] {first, second}) {
            graph.m(1, node(op, inputs, op + i)).m(12, value(op + i++, FLOAT, 1, 1, "e", 1));
        }
        return graph;
    }

    /**
     * Describes a named input or output: its element type, and a shape whose dims are numbers or,
     * when given a String such as s, named symbolic dims.
     */
    private static Pb value(String name, int type, Object... dims) {
        Pb shape = new Pb();
        for (Object dim : dims) shape.m(1, dim instanceof String param ? new Pb().s(2, param) : new Pb().n(1, (Integer) dim));
        return new Pb().s(1, name).m(2, new Pb().m(1, new Pb().n(1, type).m(2, shape)));
    }

    /**
     * Packs the values little-endian, 8 bytes each, into a one-dimensional INT64 tensor of their
     * count, so longs("one", 1, 1, 1, 1) has shape [4].
     */
    private static Pb longs(String name, long... values) {
        ByteBuffer data = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) data.putLong(value);
        return tensor(name, INT64, data, values.length);
    }

    private static Pb tensor(String name, int type, ByteBuffer data, int... dims) {
        // The raw bytes go in as a single field, and each dim follows as its own repeated varint.
        Pb tensor = new Pb().s(8, name).n(2, type).b(9, data.array());
        for (int dim : dims) tensor.n(1, dim);
        return tensor;
    }
}
