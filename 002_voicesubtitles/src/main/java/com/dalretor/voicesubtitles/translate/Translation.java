package com.dalretor.voicesubtitles.translate;

import com.dalretor.voicesubtitles.NameResolver;
import com.dalretor.voicesubtitles.SubtitleFeed;
import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.speech.CrashGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Keeps the translation models in memory and runs the translations, one at a time
 * on a low-priority worker thread.
 *
 * <p>Only the models that are actually being used are loaded. Unless the mode is
 * ALWAYS, they leave memory again when nobody has needed them for a while.
 */
public final class Translation {

    /** Once the queue holds this many jobs, the oldest are dropped. */
    private static final int QUEUE_LIMIT = 32;
    private static final int CACHE_SIZE = 512;

    /** After this long without a translation a model leaves memory, unless the mode is ALWAYS. */
    private static final long IDLE_UNLOAD_MS = 5 * 60_000;

    private static final String NAME_MARK = "X";

    private static final LinkedBlockingQueue<Job> QUEUE = new LinkedBlockingQueue<>();
    private static final Map<String, Loaded> MODELS = new ConcurrentHashMap<>();

    private static final Map<String, String> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > CACHE_SIZE;
                }
            });

    /** Player names Marian must never translate, refreshed from the tab list. */
    private static volatile List<String> names = List.of();

    private static volatile Thread worker;
    private static volatile String failure = "";

    /** How many times a job waits for its model before it gives up. */
    private static final int LOAD_ATTEMPTS = 30;

    private Translation() {
    }

    private record Job(String text, TranslationModels.Entry model, Consumer<String> sink, int attempt) {
    }

    /** A model that is in use or being loaded. */
    private static final class Loaded {
        final TranslationModels.Entry entry;
        /** {@code null} while the model is loading, or after loading failed. */
        volatile MarianTranslator translator;
        /** Some thread is already loading it; do not start a second one. */
        volatile boolean loading;
        volatile long lastUsedAt = System.currentTimeMillis();

        Loaded(TranslationModels.Entry entry) {
            this.entry = entry;
        }
    }

    /** Why the last translation or model load failed. */
    public static String failure() {
        return failure;
    }

    /** Whether at least one model is loaded and working. */
    public static boolean isReady() {
        for (Loaded loaded : MODELS.values()) {
            if (loaded.translator != null) {
                return true;
            }
        }
        return false;
    }

    /** Translates a spoken {@code line} from the language it was recognised in. */
    public static void request(SubtitleFeed.Line line) {
        if (line == null || line.text().isBlank()) {
            return;
        }
        into(line, line.text(), Languages.translationFor(line.spokenLanguage));
    }

    /** Translates a typed message, detecting its language from the words. */
    public static void requestChat(SubtitleFeed.Line line) {
        if (line == null || line.text().isBlank()) {
            return;
        }
        String spoken = languageOf(line.text());
        if (spoken == null) {
            return;
        }
        line.spokenLanguage = spoken;
        into(line, line.text(), Languages.translationFor(spoken));
    }

    /**
     * Translates {@code text} from its detected language and hands the result to
     * {@code whenDone}, or an empty string when there is nothing to translate it with.
     */
    public static void ofText(String text, Consumer<String> whenDone) {
        if (text == null || text.isBlank()) {
            whenDone.accept("");
            return;
        }
        String spoken = languageOf(text);
        TranslationModels.Entry model = spoken == null ? null : Languages.translationFor(spoken);
        if (model == null) {
            whenDone.accept("");
            return;
        }
        submit(text, model, whenDone);
    }

    private static void into(SubtitleFeed.Line line, String text, TranslationModels.Entry model) {
        if (model == null) {
            return;
        }

        line.translating = true;
        submit(text, model, translation -> {
            if (!translation.isEmpty()) {
                line.translation = translation;
            }
            line.translating = false;
        });
    }

    private static void submit(String text, TranslationModels.Entry model, Consumer<String> sink) {
        String cached = CACHE.get(key(model, text));
        if (cached != null) {
            sink.accept(cached);
            return;
        }

        start();
        while (QUEUE.size() >= QUEUE_LIMIT) {
            Job dropped = QUEUE.poll();
            if (dropped == null) {
                break;
            }
            dropped.sink().accept("");
        }
        QUEUE.offer(new Job(text, model, sink, 0));
    }

    /** Whether the job's model is loaded; tries to load it if it is not. */
    private static boolean ready(Job job) {
        try {
            return translatorFor(job.model()) != null;
        } catch (Throwable t) {
            failure = t.getClass().getSimpleName() + ": " + t.getMessage();
            VoiceSubtitles.LOGGER.error("Could not load the {} translation", job.model().id(), t);
            return false;
        }
    }

    /** The language typed text is most likely written in, or {@code null} for none. */
    private static String languageOf(String text) {
        return Languages.foreignIn(protectNames(text).text());
    }

    private static synchronized void start() {
        if (worker != null) {
            return;
        }
        Thread thread = new Thread(Translation::run, "voice-subtitles-translator");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        worker = thread;
    }

    private static void run() {
        while (true) {
            Job job;
            try {
                job = QUEUE.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (job == null) {
                continue;
            }

            if (!ready(job)) {
                // An installed model that is still loading gets a few seconds
                // before the job gives up.
                if (job.attempt() < LOAD_ATTEMPTS && TranslationModels.isInstalled(job.model())) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    QUEUE.offer(new Job(job.text(), job.model(), job.sink(), job.attempt() + 1));
                    continue;
                }
                job.sink().accept("");
                continue;
            }

            String translated = "";
            try {
                translated = translate(job);
            } catch (Throwable t) {
                failure = t.getClass().getSimpleName() + ": " + t.getMessage();
                VoiceSubtitles.LOGGER.error("Could not translate a line", t);
            }
            try {
                job.sink().accept(translated);
            } catch (Throwable t) {
                VoiceSubtitles.LOGGER.error("Could not deliver a translation", t);
            }
        }
    }

    private static String translate(Job job) throws Exception {
        MarianTranslator translator = translatorFor(job.model());
        if (translator == null) {
            return "";
        }

        Protected guarded = protectNames(job.text());
        String translated = restoreNames(translator.translate(guarded.text()), guarded);
        if (translated.isBlank()) {
            return "";
        }

        CACHE.put(key(job.model(), job.text()), translated);
        return translated;
    }

    /** The cache keys on the pair, not just the text: the same text in two directions is two entries. */
    private static String key(TranslationModels.Entry model, String text) {
        return model.id() + " " + text;
    }

    /**
     * Loads a model the first time it is wanted.
     *
     * <p>It never waits for the download: a missing model starts one, if allowed,
     * and returns {@code null}.
     */
    private static MarianTranslator translatorFor(TranslationModels.Entry entry) throws Exception {
        Loaded loaded = MODELS.computeIfAbsent(entry.id(), id -> new Loaded(entry));
        loaded.lastUsedAt = System.currentTimeMillis();

        if (loaded.translator != null) {
            return loaded.translator;
        }
        if (loaded.loading) {
            return null;
        }

        String tag = "translate:" + entry.id();
        if (CrashGuard.isSuspect(tag)) {
            failure = "this translation took the game down last time; /vsub model repair fetches it again";
            return null;
        }

        if (!TranslationModels.isInstalled(entry)) {
            if (VoiceSubtitlesConfig.get().autoDownloadTranslation) {
                TranslationDownload.startOnce(entry);
            }
            return null;
        }

        if (!OrtNatives.load()) {
            failure = OrtNatives.failure();
            return null;
        }

        synchronized (loaded) {
            if (loaded.loading || loaded.translator != null) {
                return loaded.translator;
            }
            loaded.loading = true;
        }
        try {
            long began = System.currentTimeMillis();

            // Marks the load, so a crash during it is remembered on the next start.
            CrashGuard.begin(tag);
            loaded.translator = MarianTranslator.load(TranslationModels.pathOf(entry));
            CrashGuard.end();
            if (MODELS.get(entry.id()) != loaded) {
                // Switched off while it loaded: the entry left MODELS before it had a translator to close.
                loaded.translator.close();
                return null;
            }

            VoiceSubtitles.LOGGER.info("Translation {} ready in {} ms",
                    entry.id(), System.currentTimeMillis() - began);
            failure = "";
            return loaded.translator;
        } finally {
            CrashGuard.end();
            loaded.loading = false;
        }
    }

    /** Bracketed prefixes, masked as a whole like names. */
    private static final Pattern BRACKETED = Pattern.compile("\\(\\([^()]{1,60}\\)\\)|\\[[^\\[\\]]{1,40}]");

    record Protected(String text, List<String> taken) {
    }

    /**
     * Replaces bracketed prefixes and player names with numbered marks Marian
     * leaves alone, so they can be put back after translating.
     */
    static Protected protectNames(String text) {
        List<String> taken = new ArrayList<>();
        String out = text;

        // Text that already holds a mark followed by a digit is left alone, so its
        // marks cannot be confused with ours.
        if (text.matches(".*\\b[Xx\u0425\u0445]\\d.*")) {
            return new Protected(text, taken);
        }

        StringBuilder masked = new StringBuilder();
        Matcher matcher = BRACKETED.matcher(out);
        while (matcher.find()) {
            taken.add(matcher.group());
            matcher.appendReplacement(masked, NAME_MARK + taken.size());
        }
        matcher.appendTail(masked);
        out = masked.toString();

        for (String name : names) {
            if (name.length() < 3 || !out.contains(name)) {
                continue;
            }
            taken.add(name);
            out = out.replace(name, NAME_MARK + taken.size());
        }
        return new Protected(out, taken);
    }

    /**
     * Puts the masked text back, whichever spelling of the mark the translation
     * came back with: Latin or Cyrillic, upper or lower case.
     */
    static String restoreNames(String text, Protected guarded) {
        String out = text;
        // Highest index first, or X1 would match inside X10.
        for (int i = guarded.taken().size(); i >= 1; i--) {
            String name = guarded.taken().get(i - 1);
            for (String letter : new String[] {"X", "x", "\u0425", "\u0445"}) {
                out = out.replace(letter + i, name);
            }
        }
        return out.trim();
    }

    private static int nameRefreshTicks;

    /** Refreshes player names and, unless the mode is ALWAYS, unloads idle models. */
    public static void tick(class_310 client) {
        refreshNames(client);

        if (VoiceSubtitlesConfig.get().translationMode == VoiceSubtitlesConfig.TranslationMode.ALWAYS) {
            return;
        }

        long now = System.currentTimeMillis();
        for (Loaded loaded : MODELS.values()) {
            if (loaded.translator != null && now - loaded.lastUsedAt > IDLE_UNLOAD_MS) {
                VoiceSubtitles.LOGGER.info("Letting go of the {} translation; nobody has needed it for a while",
                        loaded.entry.id());
                MODELS.remove(loaded.entry.id(), loaded);
                loaded.translator.close();
            }
        }
    }

    /** Runs every ten ticks: names change far more slowly than lines are spoken. */
    private static void refreshNames(class_310 client) {
        if (++nameRefreshTicks < 10) {
            return;
        }
        nameRefreshTicks = 0;

        class_634 handler = client.method_1562();
        if (handler == null) {
            names = List.of();
            return;
        }

        List<String> found = new ArrayList<>();
        for (class_640 entry : handler.method_2880()) {
            UUID id = entry.method_2966().getId();

            add(found, entry.method_2966().getName());
            add(found, NameResolver.nameOf(id).getString());
            if (entry.method_2971() != null) {
                add(found, entry.method_2971().getString());
            }
        }

        // Longest first, so a shorter name is not masked inside a longer one.
        found.sort((a, b) -> b.length() - a.length());
        names = List.copyOf(found);
    }

    private static void add(List<String> into, String name) {
        if (name == null) {
            return;
        }
        String cleaned = name.replaceAll("§[0-9A-Fa-fK-Ok-oRr]", "").trim();
        if (cleaned.length() >= 3 && !into.contains(cleaned)) {
            into.add(cleaned);
        }

        // The part after a short bracketed prefix is a name of its own too.
        int closing = cleaned.indexOf(']');
        if (closing > 0 && closing < 10) {
            String bare = cleaned.substring(closing + 1).trim();
            if (bare.length() >= 3 && !into.contains(bare)) {
                into.add(bare);
            }
        }
    }

    /**
     * Unloads every model and clears the queue and cache when translation is
     * switched off; otherwise loads the expected models ahead of time.
     */
    public static void reload() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (!cfg.translationMode.translates()) {
            for (Loaded loaded : MODELS.values()) {
                MODELS.remove(loaded.entry.id(), loaded);
                if (loaded.translator != null) {
                    loaded.translator.close();
                }
            }
            QUEUE.clear();
            CACHE.clear();
            return;
        }
        warmUp();
    }

    /** Loads the models for the expected languages ahead of time, off the main thread. */
    public static void warmUp() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (!cfg.translationMode.translates()) {
            return;
        }
        for (String language : Languages.expected()) {
            TranslationModels.Entry entry = Languages.translationFor(language);
            if (entry == null) {
                continue;
            }
            start();
            Thread thread = new Thread(() -> {
                try {
                    translatorFor(entry);
                } catch (Throwable t) {
                    VoiceSubtitles.LOGGER.error("Could not load the {} translation", entry.id(), t);
                }
            }, "voice-subtitles-translation-loader");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
