package com.dalretor.voicesubtitles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals conversation-log lines so that an edited, moved or inserted line shows.
 *
 * <p>A sealed line is the plain line followed by a tab, the previous line's
 * fingerprint and its own: an HMAC-SHA256 over the previous fingerprint and the
 * plain line, keyed with a secret kept beside the log and made on first use.
 * The line itself stays readable by hand.
 */
final class LogSeal {

    private static final String KEY_FILE = "seal.key";
    private static final Pattern SEALED = Pattern.compile("^(.*)\tseal:((?:[0-9a-f]{64})?):([0-9a-f]{64})$",
            Pattern.DOTALL);
    private static final HexFormat HEX = HexFormat.of();
    private static final Map<Path, byte[]> KEYS = new HashMap<>();

    private LogSeal() {}

    /** A line ready to be written, and the fingerprint the next line chains to. */
    record Sealed(String line, String fingerprint) {
    }

    /** An opened line: the plain line, the fingerprint it follows and its own. */
    record Opened(String plain, String previous, String fingerprint) {
    }

    /** Seals {@code plain} after the line whose fingerprint is {@code previous} ("" for the first). */
    static Sealed seal(Path directory, String plain, String previous) throws IOException, GeneralSecurityException {
        String fingerprint = fingerprint(key(directory), previous, plain);
        return new Sealed(plain + "\tseal:" + previous + ":" + fingerprint, fingerprint);
    }

    static boolean isSealed(String line) {
        return SEALED.matcher(line).matches();
    }

    /** Opens a sealed line, or returns {@code null} when it was altered. */
    static Opened open(Path directory, String line) throws IOException, GeneralSecurityException {
        Matcher m = SEALED.matcher(line);
        if (!m.matches()) {
            return null;
        }
        String expected = fingerprint(key(directory), m.group(2), m.group(1));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                m.group(3).getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        return new Opened(m.group(1), m.group(2), m.group(3));
    }

    private static String fingerprint(byte[] key, String previous, String plain) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(previous.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) '\n');
        return HEX.formatHex(mac.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** The log's key, read from beside it, or made and stored there the first time. */
    private static synchronized byte[] key(Path directory) throws IOException {
        Path file = directory.resolve(KEY_FILE).toAbsolutePath();
        byte[] key = KEYS.get(file);
        boolean stored = Files.isRegularFile(file);
        if (key != null && stored) return key;
        if (stored) {
            key = Files.readAllBytes(file);
        } else {
            key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.createDirectories(directory);
            Files.write(file, key);
        }
        KEYS.put(file, key);
        return key;
    }
}
