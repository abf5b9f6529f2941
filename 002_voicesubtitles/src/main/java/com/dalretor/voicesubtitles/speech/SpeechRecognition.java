/*
 * Turns each speaker's voice audio into subtitle lines. Each speaker's frames go to a recogniser
 * session bound to a per-language model slot. Slots live in a shared map keyed by language, load
 * their engine on a daemon thread and move through the State values; init, reload, tick and
 * shutdown decide which slots exist. feed and end push 48 kHz frames or an end marker into the
 * speaker's session queue. Each session's worker resamples to 16 kHz, feeds the engine stream
 * (holding audio while the engine loads), writes partial and final text into SubtitleFeed lines
 * and requests translation, then removes itself from the shared map when it ends.
 */
package com.dalretor.voicesubtitles.speech;

import com.dalretor.voicesubtitles.SubtitleFeed;
import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.translate.Languages;
import com.dalretor.voicesubtitles.translate.Translation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

public final class SpeechRecognition {


    /**
     * Serves both as the overall status and as each slot's status; DISABLED also marks a closed
     * slot, which the loader thread checks before storing its engine.
     */
    public enum State { DISABLED, NO_MODEL, LOADING, READY, FAILED }


    /**
     * Frames per session queue; offer drops a frame without waiting once all 100 places are taken.
     */
    private static final int QUEUE_CAPACITY = 100;

    // Upper bound on 16 kHz samples held back while the model is still loading.
    private static final int PENDING_SAMPLES = 160_000;

    /**
     * End-of-speech marker, recognised by its zero length; feed returns early on empty input, so
     * only end() queues it.
     */
    private static final short[] END_OF_SPEECH = new short[0];

    /**
     * Checked only when the worker's 100 ms poll times out, so a pause settles roughly 650 to 750
     * ms after the last frame.
     */
    private static final long SILENCE_SETTLE_MS = 650;

    /**
     * After this much time with no offered frame the worker leaves its loop, ending the session
     * and closing its stream.
     */
    private static final long IDLE_TIMEOUT_MS = 15_000;

    /**
     * Slots other than the default spoken language unused for this long are unloaded by tick;
     * ensure refreshes lastUsedAt on each feed.
     */
    private static final long IDLE_UNLOAD_MS = 300_000;

    /**
     * One session per speaker, counted against maxRecognizers.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private static final Map<String, Slot> SLOTS = new ConcurrentHashMap<>();

    /**
     * One engine per language code with its load status; fields are volatile because the game
     * thread, session workers and the loader thread all read them.
     */
    private static final class Slot {
        final String language;

        volatile String modelId;

        volatile SpeechEngine engine;

        volatile State state = State.NO_MODEL;

        volatile String failure = "";

        /**
         * Start of the current load, used by loadProgress, loadElapsedSeconds and the remembered
         * load time.
         */
        volatile long loadStartedAt;

        volatile long lastUsedAt = System.currentTimeMillis();

        Slot(String language) { this.language = language; }

        /**
         * Synchronized with the loader's block, so a slot closed mid-load is seen as DISABLED
         * there and the new engine is closed instead of stored.
         */
        synchronized void close() {
            SpeechEngine e = engine;
            engine = null;
            state = State.DISABLED;
            if (e != null) try { e.close(); } catch (Throwable ignored) { }
        }
    }


    private SpeechRecognition() { }


    /**
     * Reflects only the slot for the default spoken language.
     */
    public static State state() {
        if (!VoiceSubtitlesConfig.get().speechEnabled) return State.DISABLED;
        Slot s = SLOTS.get(Languages.defaultSpoken());
        return s == null ? State.NO_MODEL : s.state;
    }

    /**
     * A loading slot's non-empty failure takes precedence over the default slot's message.
     */
    public static String failure() {
        Slot loading = anyLoading();
        if (loading != null && !loading.failure.isEmpty()) return loading.failure;
        Slot s = SLOTS.get(Languages.defaultSpoken());
        return s == null ? "" : s.failure;
    }

    public static int activeRecognizers() { return SESSIONS.size(); }

    public static String currentModelId() {
        Slot slot = anyLoading();
        if (slot == null) slot = SLOTS.get(Languages.defaultSpoken());
        return slot == null ? null : slot.modelId;
    }

    /**
     * Estimates progress from the remembered load time: 3000 ms elapsed of an expected 6000 ms
     * gives 0.5. Capped at 0.97 so it never shows complete before READY; -1 means nothing is
     * loading or no time is recorded.
     */
    public static float loadProgress() {
        Slot s = anyLoading();
        if (s == null) return -1f;
        long elapsed = System.currentTimeMillis() - s.loadStartedAt;
        Integer expected = VoiceSubtitlesConfig.get().modelLoadMillis.get(s.modelId);
        if (expected == null || expected <= 0) return -1f;
        return Math.min(0.97f, (float) elapsed / expected);
    }

    public static long loadElapsedSeconds() {
        Slot s = anyLoading();
        return s == null ? 0 : (System.currentTimeMillis() - s.loadStartedAt) / 1000;
    }

    /**
     * Prefers the default language's slot, then the first loading slot in the map's iteration
     * order.
     */
    private static Slot anyLoading() {
        Slot primary = SLOTS.get(Languages.defaultSpoken());
        if (primary != null && primary.state == State.LOADING) return primary;
        for (Slot s : SLOTS.values()) if (s.state == State.LOADING) return s;
        return null;
    }


    /**
     * In ALWAYS translation mode every expected language is loaded up front; otherwise only the
     * default one. Download callbacks also call this to retry once files arrive.
     */
    public static void init() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (!cfg.speechEnabled) return;

        if (VoiceSubtitlesConfig.get().translationMode == VoiceSubtitlesConfig.TranslationMode.ALWAYS) {
            for (String language : Languages.expected()) ensure(language);
            Translation.warmUp();
        } else {
            ensure(Languages.defaultSpoken());
        }
    }

    /**
     * A slot is kept only if its language is still expected, its model id is unchanged and it has
     * not failed; every other slot is unloaded, closing its sessions, and init then loads what is
     * missing. FAILED slots are retried only by this path.
     */
    public static void reload() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (!cfg.speechEnabled) { shutdown(); return; }

        Set<String> wanted = Languages.expected();
        for (Slot slot : SLOTS.values()) {
            String nowWants = modelIdFor(slot.language, cfg);
            if (wanted.contains(slot.language) && nowWants != null && nowWants.equals(slot.modelId)
                    && slot.state != State.FAILED) continue;
            unload(slot);
        }
        init();
        Translation.reload();
    }

    /**
     * Does nothing in ALWAYS mode; the default language and NO_MODEL slots are never unloaded
     * here.
     */
    public static void tick() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();

        if (cfg.translationMode == VoiceSubtitlesConfig.TranslationMode.ALWAYS) return;
        long now = System.currentTimeMillis();
        String primary = Languages.defaultSpoken();
        for (Slot slot : SLOTS.values()) {
            if (slot.language.equals(primary) || slot.state == State.NO_MODEL) continue;
            if (now - slot.lastUsedAt > IDLE_UNLOAD_MS) {
                VoiceSubtitles.LOGGER.info("Letting go of the {} model; nobody has spoken it for a while", slot.language);
                unload(slot);
            }
        }
    }

    /**
     * Closes every session and slot and empties both maps, so a later ensure builds fresh slots.
     */
    public static void shutdown() {
        for (Session s : SESSIONS.values()) s.close();
        SESSIONS.clear();
        for (Slot slot : SLOTS.values()) slot.close();
        SLOTS.clear();
    }

    private static void unload(Slot slot) {
        // The two-argument remove leaves a newer slot for the same language in place.
        SLOTS.remove(slot.language, slot);

        // Sessions on this slot are interrupted; their workers close their own streams.
        for (Session s : SESSIONS.values()) if (s.slot == slot) s.close();
        slot.close();
    }

    /**
     * Creates the slot on first use. READY, LOADING and FAILED slots are returned untouched, so
     * failure sticks until reload; a NO_MODEL slot rechecks installation and downloads on every
     * call.
     */
    private static Slot ensure(String language) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (!cfg.speechEnabled) return null;

        Slot slot = SLOTS.computeIfAbsent(language, Slot::new);
        slot.lastUsedAt = System.currentTimeMillis();
        if (slot.state == State.READY || slot.state == State.LOADING || slot.state == State.FAILED) return slot;

        startLoading(slot, cfg);
        return slot;
    }

    /**
     * The default language uses the configured or resolved model; any other language uses its
     * catalogue default, or null when that id is not in the catalogue.
     */
    private static String modelIdFor(String language, VoiceSubtitlesConfig cfg) {
        if (language.equals(Languages.defaultSpoken())) return resolveModelId(cfg);

        String id = SpeechModels.defaultFor(language);
        return SpeechModels.byId(id) == null ? null : id;
    }

    /**
     * Runs the checks in order: model id, catalogue entry, crash guard, installed files, native
     * libraries, and only then the loader thread. Each early exit sets NO_MODEL (retried by
     * ensure) or FAILED (held until reload).
     */
    private static void startLoading(Slot slot, VoiceSubtitlesConfig cfg) {
        String id = modelIdFor(slot.language, cfg);
        if (id == null) {
            slot.state = State.NO_MODEL;
            slot.failure = "no model in the catalogue for " + slot.language;
            return;
        }
        SpeechModels.Entry entry = SpeechModels.byId(id);
        if (entry == null) { slot.state = State.NO_MODEL; return; }

        slot.modelId = id;
        String tag = "model:" + entry.id();

        // A model that crashed the game while loading last time is not tried again automatically.
        if (CrashGuard.isSuspect(tag)) {
          slot.state = State.FAILED;
          slot.failure = "this model took the game down last time; /vsub model repair fetches it again";
          VoiceSubtitles.LOGGER.warn("Model '{}' is being left alone after it took the game down. "
            + "Run /vsub model repair to throw it away and fetch it again.", entry.id());
          return;
        }

        if (!SpeechModels.isInstalled(entry)) {
            slot.state = State.NO_MODEL;
            // init runs ensure again once the download finishes.
            if (cfg.autoDownloadModel) ModelDownload.startOnce(entry, SpeechRecognition::init);
            return;
        }
        if (!nativesReady(slot, entry, cfg)) return;

        slot.state = State.LOADING;
        slot.loadStartedAt = System.currentTimeMillis();

        // Loads off the calling thread on a daemon thread named after the language, so a slow load
        // cannot block the game or keep the JVM alive.
        Thread loader = new Thread(() -> {
          try {

            // The guard brackets only engine construction; end is also called in the catch, so a
            // thrown error is recorded as a failure, not as a crash.
            CrashGuard.begin(tag);
            SpeechEngine engine = switch (entry.engine()) {
              case SHERPA_STREAMING -> SherpaEngine.load(entry);
              case SHERPA_OFFLINE   -> SherpaOfflineEngine.load(entry);
              case VOSK             -> VoskEngine.load(entry);
            };
            CrashGuard.end();

            synchronized (slot) {
              // A slot let go of while this loaded keeps no engine: it is closed here.
              if (slot.state == State.DISABLED) { engine.close(); return; }
              slot.engine = engine;
              slot.state = State.READY;
            }
            // Measured from loadStartedAt and folded into the remembered average that loadProgress
            // uses.
            long took = System.currentTimeMillis() - slot.loadStartedAt;
            rememberLoadTime(entry.id(), took);
            VoiceSubtitles.LOGGER.info("Speech model '{}' loaded in {} ms", entry.id(), took);
          } catch (Throwable t) {

            CrashGuard.end();
            slot.failure = t.getClass().getSimpleName() + ": " + t.getMessage();
            slot.state = State.FAILED;
            VoiceSubtitles.LOGGER.error("Could not load the speech model", t);
          }
        }, "voice-subtitles-model-loader-" + slot.language);
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Vosk models need the Vosk natives; others need the sherpa-onnx build for this machine. A
     * missing build or failed library load sets FAILED, and absent files set NO_MODEL and may
     * start a download.
     */
    private static boolean nativesReady(Slot slot, SpeechModels.Entry entry, VoiceSubtitlesConfig cfg) {
        if (entry.engine() == SpeechModels.Engine.VOSK) return voskReady(slot, cfg);

        SherpaNatives.Build build = SherpaNatives.buildForThisMachine();
        if (build == null) {
            slot.state = State.FAILED;
            slot.failure = "sherpa-onnx has no build for this platform; pick a Vosk model instead";
            return false;
        }
        if (!SherpaNatives.isInstalled(build)) {
            slot.state = State.NO_MODEL;
            if (cfg.autoDownloadModel) ModelDownload.startNativesOnce(build, SpeechRecognition::init);
            return false;
        }
        if (!SherpaNatives.load()) {
            slot.state = State.FAILED;
            slot.failure = SherpaNatives.failure();
            return false;
        }
        return true;
    }

    private static boolean voskReady(Slot slot, VoiceSubtitlesConfig cfg) {
        if (!VoskNatives.isSupported()) {
            slot.state = State.FAILED;
            slot.failure = "Vosk has no build for this platform; pick a sherpa-onnx model instead";
            return false;
        }
        if (!VoskNatives.isInstalled()) {
            slot.state = State.NO_MODEL;
            if (cfg.autoDownloadModel) ModelDownload.startVoskNativesOnce(SpeechRecognition::init);
            return false;
        }
        if (!VoskNatives.load()) {
            slot.state = State.FAILED;
            slot.failure = VoskNatives.failure();
            return false;
        }
        return true;
    }

    /**
     * Returns null while that field of the client instance is null, which leaves the default slot
     * as NO_MODEL. A configured id is kept if its part before the first hyphen equals the language
     * code, so "de-small" stays for "de"; otherwise the catalogue default for that code (or "en"
     * when the code has no catalogue entry) is chosen and saved.
     */
    public static String resolveModelId(VoiceSubtitlesConfig cfg) {
        if (class_310.method_1551().field_1690 == null) return null;

        String code = Languages.defaultSpoken();

        if (cfg.modelId != null && !cfg.modelId.isBlank()) {

            // Model ids start with their language code.
            if (cfg.modelId.split("-")[0].equals(code)) return cfg.modelId;
            VoiceSubtitles.LOGGER.info("Model '{}' is not for {}; switching to the one that is", cfg.modelId, code);
        }
        String chosen = SpeechModels.byId(code) != null ? SpeechModels.defaultFor(code) : "en";
        cfg.modelId = chosen;
        VoiceSubtitlesConfig.save();
        VoiceSubtitles.LOGGER.info("Speech model for {} is now '{}'", code, chosen);
        return chosen;
    }

    /**
     * Keeps a running average weighted towards the newest load: a previous 4000 ms and a new 6000
     * ms store 5000.
     */
    private static void rememberLoadTime(String id, long millis) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        Integer previous = cfg.modelLoadMillis.get(id);

        int value = previous == null ? (int) millis : (int) ((previous + millis) / 2);
        cfg.modelLoadMillis.put(id, value);
        VoiceSubtitlesConfig.save();
    }


    /**
     * The frame is cloned because the worker thread reads it later. A LOADING slot still gets a
     * session, so its audio is held until the engine is ready.
     */
    public static void feed(UUID speaker, short[] audio48k) {
        if (audio48k == null || audio48k.length == 0) return;
        if (!VoiceSubtitlesConfig.get().speechEnabled) return;

        Slot slot = ensure(Languages.spokenBy(speaker));
        if (slot == null || slot.state == State.FAILED || slot.state == State.NO_MODEL) return;

        Session session = sessionFor(speaker, slot);
        if (session != null) session.offer(audio48k.clone());
    }

    /**
     * Only queues the marker for an existing session; never creates one.
     */
    public static void end(UUID speaker) {
        Session session = SESSIONS.get(speaker);
        if (session != null) session.offer(END_OF_SPEECH);
    }

    /**
     * Returns the speaker's session for this slot, replacing one bound to another slot when the
     * speaker's language changed. Returns null at maxRecognizers, so that frame is dropped.
     */
    private static Session sessionFor(UUID speaker, Slot slot) {
        Session existing = SESSIONS.get(speaker);
        if (existing != null) {
            if (existing.slot == slot) return existing;

            existing.close();
            SESSIONS.remove(speaker, existing);
        }

        int limit = VoiceSubtitlesConfig.get().maxRecognizers;
        if (SESSIONS.size() >= limit) return null;

        Session fresh = new Session(speaker, slot);
        Session raced = SESSIONS.putIfAbsent(speaker, fresh);
        // Another thread registered a session for this speaker first; the spare one is stopped and
        // the winner returned.
        if (raced != null) { fresh.close(); return raced; }
        return fresh;
    }


    /**
     * Per-speaker recogniser on its own low-priority daemon worker. stream, pending, line and
     * lastSettled are touched only by the worker thread; offer and close only touch the queue and
     * volatile fields.
     */
    private static final class Session {
        private final UUID speaker;
        final Slot slot;
        private final Resampler resampler = new Resampler();

        private final BlockingQueue<short[]> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);

        private final Thread worker;

        private volatile boolean closed;

        private volatile long lastAudioAt = System.currentTimeMillis();

        /**
         * Set once audio reaches the stream without a final result, so silence or exit will call
         * settle.
         */
        private volatile boolean unsettled;

        /**
         * Last final text, compared by isSameAgain to skip a repeat.
         */
        private String lastSettled = "";

        private SpeechEngine.Stream stream;

        private final Deque<short[]> pending = new ArrayDeque<>();

        private int pendingSamples;

        /**
         * The line for the current utterance; null between utterances so the next text opens a new
         * line.
         */
        private SubtitleFeed.Line line;

        Session(UUID speaker, Slot slot) {
            this.speaker = speaker;
            this.slot = slot;
            this.worker = new Thread(this::run, "voice-subtitles-asr-" + speaker);
            this.worker.setDaemon(true);
            this.worker.setPriority(Thread.MIN_PRIORITY);
            this.worker.start();
        }

        /**
         * Also records the time when the queue is full and the frame is dropped, and the end
         * marker counts as audio too.
         */
        void offer(short[] frame) {
            lastAudioAt = System.currentTimeMillis();
            queue.offer(frame);
        }

        /**
         * The interrupt wakes the worker from its poll; cleanup happens in run's finally block.
         */
        void close() {
            closed = true;
            worker.interrupt();
        }



        private void run() {
            try {
                while (!closed) {
                    // The 100 ms timeout lets the loop check silence and the idle limit while no
                    // audio arrives.
                    short[] frame = queue.poll(100, TimeUnit.MILLISECONDS);

                    if (frame == null) {
                        long silence = System.currentTimeMillis() - lastAudioAt;

                        if (unsettled && silence > SILENCE_SETTLE_MS) settle();
                        if (silence > IDLE_TIMEOUT_MS) break;
                        continue;
                    }
                    if (frame.length == 0) { settle(); continue; }

                    short[] audio16k = resampler.process(frame);
                    consume(audio16k);
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that the exception cleared.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                VoiceSubtitles.LOGGER.error("Recogniser for {} stopped", speaker, t);
            } finally {
                // Flushes unfinished text, releases the line, and removes this session only if it
                // is still the mapped one before closing its stream.
                if (unsettled) { try { settle(); } catch (Throwable ignored) { } }
                SubtitleFeed.release(line);
                line = null;
                SESSIONS.remove(speaker, this);
                if (stream != null) try { stream.close(); } catch (Throwable ignored) { }
            }
        }

        /**
         * Opens the stream once the slot has an engine; null while it loads, so audio is held. If
         * open throws, the session closes; an engine returning null leaves stream null and the
         * next call tries again.
         */
        private SpeechEngine.Stream stream() {
            if (stream != null) return stream;
            SpeechEngine engine = slot.engine;
            if (engine == null) return null;

            try {
                stream = engine.open();
            } catch (Throwable t) {
                VoiceSubtitles.LOGGER.error("Could not start a recogniser for {}", speaker, t);
                closed = true;
            }
            return stream;
        }

        /**
         * Held audio is fed first to keep order. A non-null result from accept ends the utterance:
         * blank closes and releases the line, otherwise it is written as final and sent for
         * translation. Without one, a non-blank partial updates the line when showPartial is on.
         */
        private void consume(short[] audio16k) {
            SpeechEngine.Stream open = stream();
            if (open == null) { hold(audio16k); return; }

            drainPending(open);
            unsettled = true;

            String finished = open.accept(audio16k);
            if (finished != null) {
                unsettled = false;
                lastSettled = finished;
                if (finished.isBlank()) {

                    SubtitleFeed.close(line);
                    SubtitleFeed.release(line);
                } else {
                    SubtitleFeed.Line target = lineToWriteTo();
                    SubtitleFeed.setText(target, finished, true);
                    Translation.request(target);
                }
                line = null;
            } else if (VoiceSubtitlesConfig.get().showPartial) {
                String partial = open.partial();
                if (!partial.isBlank()) SubtitleFeed.setText(lineToWriteTo(), partial, false);
            }
        }

        // Buffers audio until the engine is ready, dropping the oldest frames past the limit.
        private void hold(short[] audio16k) {
            pending.addLast(audio16k);
            pendingSamples += audio16k.length;
            while (pendingSamples > PENDING_SAMPLES && !pending.isEmpty()) {
                pendingSamples -= pending.removeFirst().length;
            }

            // Opens the speaker's line if needed and passes it to keepAlive while audio is held.
            SubtitleFeed.keepAlive(lineToWriteTo());
        }

        /**
         * Feeds held frames in arrival order, ignoring accept's return values, and marks the
         * stream unsettled so a later settle flushes it.
         */
        private void drainPending(SpeechEngine.Stream open) {
            if (pending.isEmpty()) return;
            unsettled = true;
            while (!pending.isEmpty()) open.accept(pending.removeFirst());
            pendingSamples = 0;
        }

        /**
         * Opens the line lazily and tags it with the slot's language for translation.
         */
        private SubtitleFeed.Line lineToWriteTo() {
            if (line == null) {
                line = SubtitleFeed.openOrCreate(speaker);
                line.spokenLanguage = slot.language;
            }
            return line;
        }

        /**
         * Forces a final result from the stream, then resets the resampler so the next utterance
         * starts fresh. Blank text closes and releases the line.
         */
        private void settle() {
            SpeechEngine.Stream open = stream();
            if (open == null) return;

            drainPending(open);
            unsettled = false;

            String text = open.settle();

            resampler.reset();

            if (text.isBlank()) {
                SubtitleFeed.close(line);
                SubtitleFeed.release(line);
                line = null;
                return;
            }

            // Skip a final result that merely repeats the one just shown.
            if (line == null && isSameAgain(lastSettled, text)) {
                lastSettled = text;
                return;
            }

            SubtitleFeed.Line target = lineToWriteTo();
            SubtitleFeed.setText(target, text, true);
            Translation.request(target);
            lastSettled = text;
            line = null;
        }

        /**
         * Case-insensitive prefix match in either direction; an empty previous never matches.
         * Previous "hello there" and next "Hello" match because "hello there" starts with "hello".
         */
        private static boolean isSameAgain(String previous, String next) {
            String a = previous.trim().toLowerCase();
            String b = next.trim().toLowerCase();
            return !a.isEmpty() && (b.startsWith(a) || a.startsWith(b));
        }
    }
}
