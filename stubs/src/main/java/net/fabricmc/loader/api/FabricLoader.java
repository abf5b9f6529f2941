// Stand-in for Fabric Loader's FabricLoader: mods are the fabric.mod.json files on the classpath (plus any the host adds);
// the config folder is the system property fabric.configDir, or what the host sets with setConfigDir.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path configDir;
    private Map<String, ModContainer> mods;

    public static FabricLoader getInstance() { return INSTANCE; }

    public synchronized Path getConfigDir() {
        if (configDir == null) setConfigDir(Path.of(System.getProperty("fabric.configDir", "config")));
        return configDir;
    }

    /** Host: the folder that plays the game's config folder. */
    public synchronized void setConfigDir(Path dir) {
        try {
            configDir = Files.createDirectories(dir).toAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isModLoaded(String id) { return mods().containsKey(id); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods().get(id)); }

    public Collection<ModContainer> getAllMods() { return mods().values(); }

    /** Host: pretends another mod (without files) is installed, e.g. "cloth-config". */
    public void addMod(String id) { mods().put(id, container(id, List.of())); }

    /** Host: takes a mod away again, e.g. to show the screens seen without Cloth Config. */
    public void removeMod(String id) { mods().remove(id); }

    /** Stand-in only: "minecraft" and every mod id, the namespaces whose lang files are read. */
    public Set<String> namespaces() {
        Set<String> all = new TreeSet<>(mods().keySet());
        all.add("minecraft");
        return all;
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods != null) return mods;
        mods = new LinkedHashMap<>();
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                String id;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    id = JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
                }
                mods.put(id, container(id, List.of(rootOf(url))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mods on the classpath", e);
        }
        return mods;
    }

    private static Path rootOf(URL url) throws Exception {
        URI uri = url.toURI();
        if (!"jar".equals(uri.getScheme())) return Path.of(uri).getParent();
        String jar = uri.toString().substring(0, uri.toString().indexOf("!/"));
        try {
            return FileSystems.newFileSystem(URI.create(jar), Map.of()).getPath("/");
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(URI.create(jar)).getPath("/");
        }
    }

    private static ModContainer container(String id, List<Path> roots) {
        ModMetadata metadata = () -> id;
        List<Path> paths = new ArrayList<>(roots);
        return new ModContainer() {
            @Override
            public ModMetadata getMetadata() { return metadata; }

            @Override
            public List<Path> getRootPaths() { return paths; }
        };
    }
}
