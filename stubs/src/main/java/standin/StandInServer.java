// Stands in for the servers the parts talk to: 001_com's offline-packs and report endpoints, and the
// download hosts of both parts (plain file serving with HTTP Range). Runs on 127.0.0.1 on a free port.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every file under its root folder at its relative path (GET, with Range). Language packs are the
 * files in root/packs/&lt;lang&gt;/, each named after its modelType (asr-en.zip, tts-en.zip, translate-en.zip,
 * vad.onnx); POST {@link #PACKS_PATH} (Basic auth) lists them with their MD5 and size. POST {@link #REPORT_PATH}
 * is recorded. Every request is recorded.
 */
public final class StandInServer implements AutoCloseable {
    public static final String PACKS_PATH = "/ai/api/v1/translate/ab/offline-packs";
    public static final String REPORT_PATH = "/ai/api/v1/translate/ab/report";

    /** One request as the server received it; header names are case-insensitive. */
    public record Received(String method, String path, Map<String, String> headers, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private StandInServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInServer start(File root) throws IOException {
        return new StandInServer(root);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> requests() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
            String path = ex.getRequestURI().getPath();
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            received.add(new Received(ex.getRequestMethod(), path, headers, body));
            if (path.equals(PACKS_PATH)) {
                String auth = headers.getOrDefault("Authorization", "");
                if (!ex.getRequestMethod().equals("POST")) {
                    send(ex, 405, "{}");
                } else if (!auth.startsWith("Basic ") || auth.length() == 6) {
                    send(ex, 401, "{\"message\":\"unauthorized\"}");
                } else {
                    send(ex, 200, new Gson().toJson(Map.of("data", packs())));
                }
            } else if (path.equals(REPORT_PATH)) {
                send(ex, 200, "{\"code\":0}");
            } else {
                serveFile(ex, path, headers.get("Range"));
            }
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> packs() throws IOException {
        List<Object> packs = new ArrayList<>();
        File[] langs = new File(root, "packs").listFiles(File::isDirectory);
        Arrays.sort(langs != null ? langs : new File[0]);
        for (File langDir : langs != null ? langs : new File[0]) {
            String lang = langDir.getName();
            List<Object> files = new ArrayList<>();
            File[] entries = langDir.listFiles(File::isFile);
            Arrays.sort(entries);
            for (File f : entries) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("modelType", f.getName().split("[-.]")[0]);
                entry.put("modelLanguage", lang);
                entry.put("filePath", baseUrl() + "/packs/" + lang + "/" + f.getName());
                entry.put("fileMd5", md5(f));
                entry.put("fileSize", f.length());
                files.add(entry);
            }
            packs.add(Map.of("modelLanguage", lang, "expId", "exp-" + lang, "aiOfflineFileList", files));
        }
        return Map.of("metaData", Map.of("isFallback", false), "packs", packs);
    }

    private static String md5(File f) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void serveFile(HttpExchange ex, String path, String range) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        long size = f.length();
        long start = 0;
        long end = size - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            // Only one range of the form start-end or start- is read, whereas HTTP also allows
            // suffix ranges such as bytes=-500 and lists of several ranges; a suffix range leaves
            // se[0] empty, so Long.parseLong throws.
            String[] se = range.substring(6).split("-", -1);
            start = Long.parseLong(se[0]);
            if (!se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            if (start >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[65536];
            while (length > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                out.write(buf, 0, n);
                length -= n;
            }
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Runs the server on the folder given (default: the current one) until stopped; prints each request. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("stand-in server at " + s.baseUrl() + " serving " + s.root);
        int seen = 0;
        while (true) {
            Thread.sleep(500);
            for (; seen < s.received.size(); seen++) {
                Received r = s.received.get(seen);
                System.out.println(r.method() + " " + r.path() + " (" + r.body().length + " bytes)");
            }
        }
    }
}
