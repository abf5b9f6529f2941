/*
 * Static, stateless helpers used across the SDK: JSON config loading, recursive deletion, a
 * connectivity check, language-pair keys, joining float chunks and saving them as 16-bit mono WAV,
 * dotted-version comparison, zip extraction and comma-list parsing. None of the methods calls
 * another, so each can be used on its own.
 */
package com.pelrorex.oneClickTranslate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class commonUtils {

    /**
     * Reads a JSON file into a map; numbers come back as Double
     */
    public static Map<String, Object> loadConfig(String path) throws IOException {
        String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // The TypeToken keeps the generic Map type at runtime; nested objects come back as maps,
        // so callers cast down, as md5Of in ModelServiceTest does. When Gson yields null, as for
        // an empty file, an empty map is returned instead.
        Map<String, Object> config = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
        return config != null ? config : new HashMap<>();
    }

    /**
     * Deletes a folder with everything in it, or a single file
     */
    public static boolean deleteDirectory(File dir) {
        // listFiles returns null for a plain file or an unreadable folder, so those go straight to
        // their own delete.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a folder that still has content;
                // a child that stays makes the final delete fail, so the result still shows it.
                deleteDirectory(child);
            }
        }
        return dir.delete();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // getActiveNetworkInfo is null when there is no default network, and a network that isn't
        // connected also gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "from-to" key of a language pair
     */
    public static String getLangPairKey(Pair<String, String> langPair) {
        // The pair ("en", "es") gives "en-es".
        return langPair.first + "-" + langPair.second;
    }

    public static float[] mergeFloatList(List<float[]> chunks) {
        // The first pass sums the lengths so the result is allocated once, and the second copies
        // each chunk after the previous one: {1, 2} and {3} give {1, 2, 3}, and an empty list
        // gives an empty array.
        int total = 0;
        for (float[] chunk : chunks) {
            total += chunk.length;
        }
        float[] merged = new float[total];
        int offset = 0;
        for (float[] chunk : chunks) {
            System.arraycopy(chunk, 0, merged, offset, chunk.length);
            offset += chunk.length;
        }
        return merged;
    }

    /**
     * Writes samples in [-1, 1] as a 16-bit mono PCM wav file
     */
    public static void saveAsWav(float[] samples, File file, int sampleRate) throws IOException {
        int dataSize = samples.length * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // DataOutputStream writes big-endian, but WAV fields are little-endian, hence every
            // reverseBytes. The RIFF size counts all bytes after its own 8, that is the 36
            // remaining header bytes plus the data, for a 44-byte header in all.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataSize));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, the sample rate, a byte rate
            // of sampleRate * 2, 2 bytes per frame and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(sampleRate));
            out.writeInt(Integer.reverseBytes(sampleRate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataSize));
            byte[] pcm = new byte[dataSize];
            for (int i = 0; i < samples.length; i++) {
                // Clamping first makes loud input saturate instead of wrapping; 0.5 scales to
                // 16383 (0x3FFF) and -1 to -32767 (0x8001).
                int v = (int) (Math.max(-1f, Math.min(1f, samples[i])) * 32767);
                // Low byte first: 16383 is stored as 0xFF, 0x3F and -32767 as 0x01, 0x80, since
                // the shift keeps the sign.
                pcm[2 * i] = (byte) v;
                pcm[2 * i + 1] = (byte) (v >> 8);
            }
            out.write(pcm);
        }
    }

    /**
     * Compares dotted version strings, e.g. "1.10" >= "1.4"
     */
    public static boolean isSDKVersionGreaterOrEqual(String version, String minVersion) {
        String[] a = version.split("\\.");
        String[] b = minVersion.split("\\.");
        // A missing part counts as 0: "1" against "1.0" runs out equal and returns true. A part
        // that isn't a plain integer throws NumberFormatException.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return true;
    }

    /**
     * Extracts zipFile into destDir; returns the path of the extracted top folder, or null on failure
     */
    public static String unzipFile(File zipFile, File destDir) {
        String topName = null;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (topName == null) {
                    // Only the first entry names the folder returned: "asr-en/config.json" gives
                    // "asr-en".
                    topName = entry.getName().split("/")[0];
                }
                File out = new File(destDir, entry.getName());
                // Each entry must resolve below destDir; the appended separator keeps a sibling
                // such as "dest2" from matching "dest". A failing entry ends the whole extraction
                // with null.
                if (!out.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("zip entry outside " + destDir + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An archive may list a file before, or without, its folder.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int read;
                    // read returns -1 at the end of the current entry, so each loop copies one
                    // entry.
                    while ((read = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O error yields null, and files already extracted stay in destDir.
            return null;
        }
        // An archive with no entries leaves topName null and also gives null.
        return topName != null ? new File(destDir, topName).getAbsolutePath() : null;
    }

    /**
     * "zh,en" to a list the caller can add to
     */
    public static List<String> parseList(String value) {
        // " zh, ,en" gives [zh, en]; an ArrayList is returned so the caller may add to it.
        List<String> list = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) list.add(item.trim());
        }
        return list;
    }
}
