// Stand-in for the Fabric loader's net.fabricmc.loader.api.FabricLoader: holds only what this project calls.
// The mods are the fabric.mod.json files on the class path; the game folder is the system property
// "fabric.gameDir" (default "run"), set before the first call, or setGameDir from the host.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath();
    private Map<String, ModContainer> mods;

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    /**
     * The real FabricLoader has no such setter, since its game folder is fixed at launch, and here
     * the mods are read lazily from the class path instead of from the mods folder.
     */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    public boolean isModLoaded(String id) { return mods().containsKey(id); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods().get(id)); }

    private synchronized Map<String, ModContainer> mods() {
        if (mods != null) return mods;
        mods = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject json;
                try (var r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(r).getAsJsonObject();
                }
                String s = url.toString();
                Path root;
                if (s.startsWith("jar:")) {
                    var fs = FileSystems.newFileSystem(Path.of(url.toURI().getSchemeSpecificPart()
                            .replaceFirst("^file:", "").replaceFirst("!/fabric.mod.json$", "")));
                    root = fs.getPath("/");
                } else {
                    root = Path.of(url.toURI()).getParent();
                }
                String id = json.get("id").getAsString();
                mods.put(id, new Mod(json, root));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return mods;
    }

    private record Mod(JsonObject json, Path root) implements ModContainer, ModMetadata {
        public ModMetadata getMetadata() { return this; }

        public List<Path> getRootPaths() { return List.of(root); }

        public String getId() { return json.get("id").getAsString(); }

        public String getName() { return json.has("name") ? json.get("name").getAsString() : getId(); }
    }
}
