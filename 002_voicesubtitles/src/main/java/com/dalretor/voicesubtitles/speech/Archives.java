package com.dalretor.voicesubtitles.speech;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Downloads, checksums and unpacks the files the mod fetches.
 */
public final class Archives {

    /**
     * A base URL such as {@code http://127.0.0.1:8080} that takes the place of the scheme and
     * host of every download, for a mirror or a local server. Unset, the real addresses are used.
     */
    public static final String BASE_PROPERTY = "voicesubtitles.downloadBase";

    /** Bytes so far and bytes in all, the latter -1 when unknown. */
    @FunctionalInterface
    public interface Progress {
        void update(long read, long total);
    }

    private Archives() {}

    /**
     * Fetches {@code url} into {@code target}. A target already partly there is continued
     * from where it stopped when the server allows ranges.
     */
    public static void download(String url, Path target, Progress progress) throws IOException {
        // Bytes already on disk decide whether a Range request is sent. A missing or non-regular
        // target starts from zero.
        long have = Files.isRegularFile(target) ? Files.size(target) : 0;

        HttpURLConnection http = (HttpURLConnection) URI.create(rebase(url)).toURL().openConnection();
        http.setConnectTimeout(15_000);
        http.setReadTimeout(30_000);
        http.setRequestProperty("User-Agent", "voice-subtitles");
        if (have > 0) http.setRequestProperty("Range", "bytes=" + have + "-");

        try {
            int code = http.getResponseCode();
            // Without have > 0, a 416 falls through to the error below.
            if (code == 416 && have > 0) { // the part we have is already all of it
                progress.update(have, have);
                return;
            }
            if (code != 200 && code != 206) throw new IOException("HTTP " + code + " for " + url);

            // A 200 despite a Range request means the server sent the whole file. It is rewritten
            // from the start and counting restarts at 0.
            boolean resume = code == 206;
            long read = resume ? have : 0;
            long length = http.getContentLengthLong();
            // On a 206, Content-Length covers only the rest, so the bytes kept are added. For
            // example, 40 MB kept + 60 MB sent = 100 MB total. No length gives -1.
            long total = length < 0 ? -1 : read + length;

            try (InputStream in = http.getInputStream();
                 OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                         resume ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buffer = new byte[65_536];
                // Reading stops at end of stream (-1).
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    progress.update(read, total);
                }
            }
            // This can only be checked when a length was given. The short file stays on disk, so
            // the next call resumes from it.
            if (total >= 0 && read < total) throw new IOException("The download of " + url + " ended early");
        } finally {
            // Runs on every path, including the early return on 416.
            http.disconnect();
        }
    }

    /** {@code url} with its scheme and host replaced by {@link #BASE_PROPERTY}, when that is set. */
    private static String rebase(String url) {
        String base = System.getProperty(BASE_PROPERTY, "");
        if (base.isBlank()) return url;
        URI uri = URI.create(url);
        return base.replaceAll("/+$", "") + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    /** The file's SHA-256, as lower-case hex. */
    public static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65_536];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only turns the checked exception
            // into the I/O failure callers already handle.
            throw new IOException(e);
        }
    }

    /**
     * Unpacks a {@code .zip} or {@code .tar.bz2} into {@code into}, replacing whatever was there.
     * An archive holding a single top folder has that folder's contents put in {@code into}.
     * Everything goes to a sibling first and is moved into place once whole.
     */
    public static void unpack(Path archive, Path into, Progress progress) throws IOException {
        Path temp = into.resolveSibling(into.getFileName() + ".unpacking");
        // Clears what an interrupted earlier run left behind.
        delete(temp);
        Files.createDirectories(temp);

        try (InputStream file = new BufferedInputStream(Files.newInputStream(archive));
             ArchiveInputStream<? extends ArchiveEntry> in = archive.toString().endsWith(".zip")
                ? new ZipArchiveInputStream(file)
                : new TarArchiveInputStream(new BZip2CompressorInputStream(file))) {
            long done = 0;
            for (ArchiveEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = temp.resolve(entry.getName()).normalize();
                // After normalizing, names such as "../x" or absolute paths end up outside temp
                // and are refused.
                if (!target.startsWith(temp)) throw new IOException("Bad entry " + entry.getName() + " in " + archive);

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else if (entry instanceof TarArchiveEntry tar && tar.isSymbolicLink()) {
                    Files.createDirectories(target.getParent());
                    // The link target is kept as written, so a relative target resolves from the
                    // link's own folder.
                    Files.createSymbolicLink(target, Paths.get(tar.getLinkName()));
                } else {
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes. Without options, an existing file
                    // makes this throw, so a duplicate entry name fails the unpack.
                    done += Files.copy(in, target);
                    // The total is unknown while unpacking, so it is always reported as -1.
                    progress.update(done, -1);
                }
            }
        }

        Path root = temp;
        try (Stream<Path> children = Files.list(temp)) {
            List<Path> all = children.toList();
            // Only a lone top folder is lifted. A lone file, or several entries, keeps temp itself
            // as the root.
            if (all.size() == 1 && Files.isDirectory(all.get(0))) root = all.get(0);
        }
        // The old contents go only after the whole archive unpacked. A failure above leaves into
        // untouched.
        delete(into);
        Files.createDirectories(into.getParent());
        Files.move(root, into);
        // When root was temp itself it has just been moved away, so this does nothing.
        delete(temp);
    }

    /**
     * Deletes a file or a whole tree, and does nothing when the path is missing.
     */
    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their parent, so each directory is empty when
            // deleted.
            for (Path each : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(each);
        }
    }
}
