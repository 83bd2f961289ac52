// Stand-in for the game's net.minecraft.client.renderer.ShaderManager: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

/** Holds the loaded shader sources and post chain configs; built chains are remembered by id. */
public class ShaderManager implements AutoCloseable {
    private Configs configs = Configs.EMPTY;
    private final Map<Identifier, Optional<PostChain>> postChains = new HashMap<>();
    private Exception lastRecoveryCause;

    /** Takes a freshly loaded set of shaders and configs; chains built before are dropped. */
    public void apply(GpuDevice device, Configs results) {
        close();
        configs = results;
        // The game's own shaders ship inside the game, which the stand-in does not carry: where no pack
        // gives one, its text stands as empty.
        device.setShaderSource((id, type) -> results.shaders().getOrDefault(id + (type == ShaderType.VERTEX ? ".vsh" : ".fsh"),
                id.getNamespace().equals("minecraft") ? "" : null));
    }

    public PostChain getPostChain(Identifier id, Set<Identifier> allowedExternalTargets) {
        Optional<PostChain> known = postChains.get(id);
        if (known != null) return known.orElse(null);
        PostChain chain = null;
        try {
            PostChainConfig config = configs.postChains().get(id);
            if (config != null) chain = PostChain.load(config, allowedExternalTargets, id);
        } catch (Exception e) {
            tryTriggerRecovery(e);
        }
        postChains.put(id, Optional.ofNullable(chain));
        return chain;
    }

    /** Remembers the failure; the game would reload its resources from here. */
    private void tryTriggerRecovery(Exception e) {
        lastRecoveryCause = e;
        System.err.println("[ShaderManager] post chain failed: " + e);
    }

    public Exception lastRecoveryCause() { return lastRecoveryCause; }

    @Override
    public void close() {
        postChains.values().forEach(c -> c.ifPresent(PostChain::close));
        postChains.clear();
    }

    /** Shader sources by "namespace:path.vsh|.fsh" and post chain configs by id. */
    public record Configs(Map<String, String> shaders, Map<Identifier, PostChainConfig> postChains) {
        public static final Configs EMPTY = new Configs(Map.of(), Map.of());

        /** Reads assets/NS/shaders/** and assets/NS/post_effect/**.json of pack folders; later packs win. */
        public static Configs load(List<Path> packRoots) throws IOException {
            Map<String, String> shaders = new HashMap<>();
            Map<Identifier, PostChainConfig> chains = new HashMap<>();
            for (Path root : packRoots) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) continue;
                try (Stream<Path> files = Files.walk(assets)) {
                    for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        String[] rel = assets.relativize(f).toString().replace('\\', '/').split("/", 3);
                        if (rel.length < 3) continue;
                        if (rel[1].equals("shaders")) shaders.put(rel[0] + ":" + rel[2], Files.readString(f));
                        else if (rel[1].equals("post_effect") && rel[2].endsWith(".json"))
                            chains.put(Identifier.fromNamespaceAndPath(rel[0], rel[2].substring(0, rel[2].length() - 5)),
                                    parse(JsonParser.parseString(Files.readString(f)).getAsJsonObject()));
                    }
                }
            }
            return new Configs(shaders, chains);
        }

        private static PostChainConfig parse(JsonObject json) {
            Map<Identifier, PostChainConfig.InternalTarget> targets = new LinkedHashMap<>();
            if (json.has("targets")) json.getAsJsonObject("targets").entrySet().forEach(e -> {
                JsonObject t = e.getValue().getAsJsonObject();
                targets.put(Identifier.parse(e.getKey()), new PostChainConfig.InternalTarget(
                        t.has("width") ? t.get("width").getAsInt() : null, t.has("height") ? t.get("height").getAsInt() : null,
                        t.has("persistent") && t.get("persistent").getAsBoolean(), t.has("clear_color") ? t.get("clear_color").getAsInt() : 0));
            });
            List<PostChainConfig.Pass> passes = new ArrayList<>();
            for (JsonElement el : json.getAsJsonArray("passes")) {
                JsonObject p = el.getAsJsonObject();
                List<PostChainConfig.Input> inputs = new ArrayList<>();
                if (p.has("inputs")) for (JsonElement i : p.getAsJsonArray("inputs")) {
                    JsonObject in = i.getAsJsonObject();
                    inputs.add(new PostChainConfig.Input(in.get("sampler_name").getAsString(), Identifier.parse(in.get("target").getAsString()),
                            in.has("use_depth_buffer") && in.get("use_depth_buffer").getAsBoolean(), in.has("bilinear") && in.get("bilinear").getAsBoolean()));
                }
                Map<String, Integer> uniforms = new LinkedHashMap<>();
                // Every uniform in a block counts as 16 bytes here, whatever its type; the game
                // sizes each by its type under std140 layout, so two floats give 32 here against 8
                // there.
                if (p.has("uniforms")) p.getAsJsonObject("uniforms").entrySet().forEach(u -> uniforms.put(u.getKey(), 16 * u.getValue().getAsJsonArray().size()));
                passes.add(new PostChainConfig.Pass(Identifier.parse(p.get("vertex_shader").getAsString()),
                        Identifier.parse(p.get("fragment_shader").getAsString()), inputs, Identifier.parse(p.get("output").getAsString()), uniforms));
            }
            return new PostChainConfig(targets, passes);
        }
    }
}
