/*
 * Finds, selects and compiles optional shader packs from the game folder's shaderpacks directory,
 * and writes them together with the built-in shader into a cache directory of asset files. build()
 * first resets every published static field to the built-in defaults and collects the built-in
 * shader's files. It then passes the selected name to buildPack, which either compiles a single
 * file's passes or hands folders and zips to buildIrisPack. The volatile fields are published by
 * those builders and read by chain(), format() and the getters, while chainFailed() rolls the
 * chain state back when a pack chain fails to load later. The selection is stored in a small text
 * file and cached after its first read.
 */
package dev.ralvevo.vulkanmods.shader;

import com.mojang.renderpearl.api.GpuFormat;

import dev.ralvevo.vulkanmods.shader.pack.GlslCheck;
import dev.ralvevo.vulkanmods.shader.pack.IrisPack;
import dev.ralvevo.vulkanmods.shader.pack.VmShader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Optionale Shader-Packs aus dem Ordner {@code <gameDir>/shaderpacks/}: eigene {@code .vmshader}-Dateien,
 * einzelne GLSL-Fragmente und Iris/OptiFine-Pakete (Ordner oder Zip). Sie werden zusammen mit dem
 * eingebauten Shader als Nachbearbeitungsketten in einen Shader-Cache gebaut.
 */
public final class ShaderPacks {

    /** Der Namensraum der Shader-Pack-Ketten. */
    public static final String NAMESPACE = "vmpack";

    /** Die Post-Kette eines einzelnen Shader-Pack-Datei. */
    public static final Identifier PACK_CHAIN = Identifier.fromNamespaceAndPath("vmpack", "pack");

    /** Der eingebaute Shader im Mod-Jar. */
    public static final String BUILTIN_FILE = "vulkanmods/vulkanmods.vmshader";

    /** Dateiendungen einzelner Shader-Pack-Dateien. */
    private static final List<String> EXTENSIONS = List.of(".vmshader", ".glsl", ".frag", ".fsh", ".fs", ".txt");

    /**
     * Chain returned whenever dimChains is null; buildPack sets it to PACK_CHAIN after every pass
     * compiles, buildIrisPack to the "*" entry of its dimension map.
     */
    private static volatile Identifier chain = ShaderRuntime.CHAIN;
    private static volatile boolean vmFeatures = true;
    private static volatile String status = "eingebaut";
    private static volatile List<String> warnings = List.of();
    /**
     * Not volatile because it is only touched inside the synchronized selected() and select();
     * null means the selection file has not been read yet.
     */
    private static String selected;

    /**
     * Je Dimension die Kette eines Iris/OptiFine-Pakets, {@code "*"} für alle übrigen.
     * {@code null}, wenn kein solches Paket geladen ist.
     */
    private static volatile Map<String, Identifier> dimChains;

    /** Die angegebenen Formate der Ziele der Shader-Pack-Ketten. */
    private static volatile Map<Identifier, GpuFormat> formats = Map.of();

    private ShaderPacks() {
    }

    public static Path folder() {
        return FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
    }

    /**
     * The whole directory is deleted and rewritten on each build(), so nothing placed there by
     * hand survives.
     */
    private static Path cache() {
        return FabricLoader.getInstance().getGameDir().resolve("vulkanmods").resolve("shader_cache");
    }

    private static Path selectionFile() {
        return FabricLoader.getInstance().getGameDir().resolve("vulkanmods").resolve("shaderpack.txt");
    }

    /** Die Post-Kette für die aktuelle Dimension. */
    public static Identifier chain() {
        // Reads the volatile map once into a local, so a concurrent build() clearing or replacing
        // it cannot change the map between the null check and the lookups.
        var d = dimChains;
        if (d == null) return chain;
        var level = Minecraft.getInstance().level;
        // The key is the string form of the level's dimension identifier; with no level loaded
        // only the "*" fallback can match.
        var c = level == null ? null : d.get(level.dimension().identifier().toString());
        // Returns null when neither the dimension nor "*" has an entry.
        return c != null ? c : d.get("*");
    }

    /** Das Format eines Shader-Pack-Ziels, {@code null} außerhalb von {@value #NAMESPACE} oder ohne Angabe. */
    public static com.mojang.renderpearl.api.GpuFormat format(Identifier target) {
        // Targets in other namespaces get null without a map lookup; only buildIrisPack fills the
        // map, so single-file packs and the built-in shader never report a format.
        return target.getNamespace().equals(NAMESPACE) ? formats.get(target) : null;
    }

    public static boolean vmFeatures() {
        return vmFeatures;
    }

    public static String status() {
        return status;
    }

    public static List<String> warnings() {
        return warnings;
    }

    /** Das ausgewählte Shader-Pack, "" für keines. Einmal gelesen, dann zwischengespeichert. */
    public static synchronized String selected() {
        if (selected == null) {
            try {
                // strip() drops a trailing newline from the stored name; a missing file means no
                // pack is selected.
                selected = Files.isRegularFile(selectionFile())
                        ? Files.readString(selectionFile(), StandardCharsets.UTF_8).strip()
                        : "";
            } catch (IOException e) {
                // A read failure is treated as no selection and cached, so it is not retried until
                // select() is called.
                selected = "";
            }
        }
        return selected;
    }

    public static synchronized void select(String file) {
        // The in-memory choice changes even if writing fails below, so it still holds for this
        // session. Only the choice is recorded; the cache changes only when build() runs again.
        selected = file == null ? "" : file;
        try {
            Files.createDirectories(selectionFile().getParent());
            Files.writeString(selectionFile(), selected, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[VulkanMods] Shader pack selection not saved: " + e);
        }
    }

    /** Die Dateinamen im Ordner, also das, was die Auswahl zur Wahl stellen kann. */
    public static List<String> available() {
        var out = new ArrayList<String>();
        try {
            // Creating the folder first keeps Files.list from failing on first start; any
            // IOException yields the list gathered so far, possibly empty.
            Files.createDirectories(folder());
            try (var s = Files.list(folder())) {
                s.filter(p -> {
                        var n = p.getFileName().toString();
                        var l = n.toLowerCase(Locale.ROOT);
                        // Folders and zips are offered only when IrisPack.isPack accepts them;
                        // other entries need a regular file with one of the extensions.
                        if (Files.isDirectory(p) || l.endsWith(".zip")) return IrisPack.isPack(p);
                        if (!Files.isRegularFile(p)) return false;
                        // Matching is on the lower-cased name, so "Sky.FSH" is listed. For a .txt
                        // the last four characters are cut to find its partner, so "Sky.fsh.txt"
                        // is hidden while "Sky.fsh" exists.
                        if (EXTENSIONS.stream().noneMatch(l::endsWith)) return false;
                        // Eine .txt neben der gleichnamigen Datei gehört zu dieser und ist kein eigenes Pack.
                        return !l.endsWith(".txt") || !Files.exists(p.resolveSibling(n.substring(0, n.length() - 4)));
                    })
                    .map(p -> p.getFileName().toString())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(out::add);
            }
        } catch (IOException ignored) {
        }
        // Sorted case-insensitively, so "alpha" comes before "Beta".
        return out;
    }

    /** Der im Mod mitgelieferte Shader als Text. */
    public static String builtinSource() throws IOException {
        // Loaded through the class loader as a resource, so it is found inside the mod jar.
        try (var in = ShaderPacks.class.getClassLoader().getResourceAsStream(BUILTIN_FILE)) {
            if (in == null) throw new IOException(BUILTIN_FILE + " missing in the mod jar");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Legt eine bearbeitbare Kopie von {@value #BUILTIN_FILE} in den Shader-Pack-Ordner.
     * @return der Pfad der Kopie
     */
    public static Path exportBuiltin() throws IOException {
        Files.createDirectories(folder());
        Path p = folder().resolve("VulkanMods (Kopie).vmshader");
        // Vorhandene Kopien nicht überschreiben.
        for (int i = 2; Files.exists(p); i++) {
            // Counting starts at 2: with "(Kopie)" and "(Kopie 2)" present, the copy is written as
            // "(Kopie 3)".
            p = folder().resolve("VulkanMods (Kopie " + i + ").vmshader");
        }
        Files.writeString(p, builtinSource(), StandardCharsets.UTF_8);
        return p;
    }

    /**
     * Entpackt ein Zip-Paket in einen gleichnamigen Ordner, falls es den noch nicht gibt, und übernimmt
     * dessen {@code .txt}-Datei. Gibt den Ordnernamen zurück.
     */
    public static String unpack(String zipName) throws IOException {
        // Expects a name ending in a four-character extension such as ".zip"; "Forest.zip" gives
        // base "Forest".
        String base = zipName.substring(0, zipName.length() - 4);
        Path dir = folder().resolve(base).normalize();
        // After normalising, the target must sit directly inside the shaderpacks folder; a base
        // containing a separator or ".." lands elsewhere and is rejected.
        if (!dir.getParent().equals(folder().normalize())) {
            throw new IOException("bad pack name");
        }
        // An existing folder means neither extraction nor the options copy happens, so a folder
        // unpacked earlier is kept as it is.
        if (!Files.exists(dir)) {
            try (ZipFile z = new ZipFile(folder().resolve(zipName).toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    // normalize() folds ".." segments in entry names before the startsWith test
                    // below.
                    Path out = dir.resolve(e.getName()).normalize();
                    // Einträge außerhalb des Zielordners überspringen.
                    if (!out.startsWith(dir)) continue;
                    if (e.isDirectory()) {
                        Files.createDirectories(out);
                        continue;
                    }
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) {
                        // Files.copy without options throws FileAlreadyExistsException if the
                        // target already exists, which ends unpacking with that exception.
                        Files.copy(in, out);
                    }
                }
            }
            // The options file "Forest.zip.txt" becomes "Forest.txt", replacing any existing one,
            // so it stays paired with the folder name returned.
            Path opt = folder().resolve(zipName + ".txt");
            if (Files.exists(opt)) {
                Files.copy(opt, folder().resolve(base + ".txt"), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return base;
    }

    /**
     * Baut den Shader-Cache neu: den eingebauten Shader und, falls gewählt, das Shader-Pack.
     * Gibt den Cache-Ordner zurück.
     */
    public static synchronized Path build() {
        Path root = cache();
        Map<String, String> files = new HashMap<>();
        // Resets every published value before building, so a deselected, missing or failing pack
        // leaves the built-in chain, no dimension map, no formats and empty GBuffers and BlockIds
        // data.
        chain = ShaderRuntime.CHAIN;
        dimChains = null;
        formats = Map.of();
        GBuffers.set(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
        BlockIds.set(null);
        vmFeatures = true;
        warnings = List.of();
        status = "eingebaut";

        try {
            // Parsed and resolved under the "vulkanmods" namespace; the returned map's keys are
            // paths below the cache's assets folder, mapped to file text.
            var builtin = VmShader.parse(builtinSource());
            builtin.resolve("vulkanmods");
            files.putAll(builtin.files("vulkanmods", "shader"));
        } catch (IOException | RuntimeException e) {
            System.err.println("[VulkanMods] Built-in shader could not be unpacked: " + e);
            status = "Fehler im eingebauten Shader: " + e.getMessage();
        }

        String sel = selected();
        // An empty selection leaves only the built-in files.
        if (!sel.isEmpty()) buildPack(sel, files);

        try {
            // Clearing the cache first keeps files of a previously selected pack from lingering;
            // each key is then written under root/assets.
            deleteTree(root);
            for (var e : files.entrySet()) {
                Path p = root.resolve("assets").resolve(e.getKey());
                Files.createDirectories(p.getParent());
                Files.writeString(p, e.getValue(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // The root is returned even when writing failed part way.
            System.err.println("[VulkanMods] Shader cache not written: " + e);
        }
        return root;
    }

    /** Baut das gewählte Paket, ob einzelne Datei oder Iris/OptiFine-Paket. */
    private static void buildPack(String sel, Map<String, String> files) {
        Path file = folder().resolve(sel);
        // Folders and existing names ending in ".zip" take the Iris/OptiFine path; a missing zip
        // falls through to the regular-file check and reports not found.
        if (Files.exists(file) && (Files.isDirectory(file) || sel.toLowerCase(Locale.ROOT).endsWith(".zip"))) {
            buildIrisPack(sel, file, files);
            return;
        }
        try {
            if (!Files.isRegularFile(file)) {
                status = "nicht gefunden: " + sel;
                return;
            }
            // load() picks the parser from the extension, so ".vmshader" files are parsed whole
            // and anything else is treated as one GLSL fragment.
            var pack = load(sel, Files.readString(file, StandardCharsets.UTF_8));
            pack.resolve(NAMESPACE);

            // The pack's own files go into a copy of the built-in ones, used only for include
            // lookup; files itself stays untouched until every pass compiles.
            var own = pack.files(NAMESPACE, "pack");
            var all = new HashMap<>(files);
            all.putAll(own);
            // Includes are looked up first among built-in and pack files, then on the class path.
            Function<String, String> includes = id -> {
                String s = VmShader.includeLookup(all).apply(id);
                return s != null ? s : classpathInclude(id);
            };

            var warn = new ArrayList<String>();
            for (var p : pack.passes) {
                for (String w : p.warnings) warn.add(p.name + ": " + w);
                // Liefert die Fehlermeldung des Compilers oder null.
                String err = GlslCheck.compile(
                        sel + " / " + p.name, p.source, true, includes, null);
                // The reported line is the first one containing lowercase "error", checked
                // case-sensitively; failing that the first line, and for output that strips to
                // nothing the whole message. Output "warning: x\n0:12: error: y" reports the
                // second line.
                if (err != null) {
                    String first = err.strip().lines()
                            .filter(l -> l.contains("error"))
                            .findFirst()
                            .orElse(err.strip().lines().findFirst().orElse(err));
                    status = "Fehler in Pass \"" + p.name + "\": " + first;
                    System.err.println("[VulkanMods] Shader pack " + sel + ", pass "
                            + p.name + " does not compile, using the built-in shader:\n"
                            + err + "\n--- generated source ---\n" + numbered(p.source));
                    // Returning here leaves chain, files and warnings as build() reset them, so
                    // the built-in shader stays active.
                    return;
                }
            }

            // Only now, after every pass compiled, are the pack's files added to the cache.
            files.putAll(own);
            chain = PACK_CHAIN;
            vmFeatures = pack.vmFeatures;
            warnings = List.copyOf(warn);
            // A blank pack name falls back to the selected file name.
            String name = pack.name.isBlank() ? sel : pack.name;
            boolean bridged = pack.passes.stream().anyMatch(p -> p.bridged);
            // For example, a bridged pack named "Sky" with two warnings shows "Sky
            // (OpenGL-Bridge), 2 Hinweise"; with one warning it shows the singular "Hinweis".
            status = name + (bridged ? " (OpenGL-Bridge)" : "")
                    + (warn.isEmpty() ? "" : ", " + warn.size() + " Hinweis" + (warn.size() == 1 ? "" : "e"));
            System.out.println("[VulkanMods] Shader pack " + sel + ": "
                    + pack.passes.size() + " pass(es)" + (bridged ? ", translated from OpenGL" : ""));
            for (String w : warn) System.out.println("[VulkanMods]   " + w);
        } catch (IOException | RuntimeException e) {
            // Published state stays at the values build() set, apart from status, which carries
            // the exception message.
            status = "Fehler: " + e.getMessage();
            System.err.println("[VulkanMods] Shader pack " + sel + " not loaded: " + e);
        }
    }

    /**
     * Fasst gleiche Warnungen aus mehreren Ketten oder Pässen zu einer Zeile zusammen und nennt
     * höchstens drei Orte. Die Reihenfolge bleibt.
     */
    static List<String> groupWarnings(List<String> warn) {
        // A LinkedHashMap keeps warning texts in the order they first appear.
        var byText = new LinkedHashMap<String, List<String>>();
        for (var w : warn) {
            int c = w.indexOf(": ");
            // The part before the first ": " counts as a location only if it is one or two
            // word-or-hyphen tokens joined by "/". "main/final: slow" gives location "main/final",
            // while "file not found: x" has spaces and stays whole text.
            String where = c > 0 && w.substring(0, c).matches("[\\w-]+(/[\\w-]+)?")
                    ? w.substring(0, c) : "";
            String text = where.isEmpty() ? w : w.substring(c + 2);
            var l = byText.computeIfAbsent(text, k -> new java.util.ArrayList<>());
            // Jeden Ort nur einmal.
            if (!l.contains(where)) l.add(where);
        }
        var out = new java.util.ArrayList<String>();
        for (var e : byText.entrySet()) {
            var where = e.getValue();
            where.remove("");
            // With the empty location removed, a text seen only without a location is emitted
            // bare.
            if (where.isEmpty()) {
                out.add(e.getKey());
            } else if (where.size() == 1) {
                out.add(where.get(0) + ": " + e.getKey());
            } else {
                // More than three locations are cut off with a count: places a to e give "text (a,
                // b, c, +2)".
                out.add(e.getKey() + " (" + String.join(", ",
                        where.subList(0, Math.min(3, where.size())))
                        + (where.size() > 3 ? ", +" + (where.size() - 3) : "") + ")");
            }
        }
        return out;
    }

    /**
     * Baut ein Iris/OptiFine-Paket (Ordner oder Zip): je Kette die Post-Dateien und Gbuffer-Programme,
     * dazu die Zuordnung der Dimensionen und die Zielformate.
     */
    private static void buildIrisPack(String sel, Path file, Map<String, String> files)    {
        try {
            long t0 = System.nanoTime();
            // The ".zip" suffix is removed so a zip and its unpacked folder build under the same
            // name.
            String name = sel.toLowerCase(Locale.ROOT).endsWith(".zip")
                    ? sel.substring(0, sel.length() - 4) : sel;
            var b = IrisPack.build(name, IrisPack.read(file), IrisPack.readOverrides(file));

            var dims = new HashMap<String, Identifier>();
            var fmt = new HashMap<Identifier, com.mojang.renderpearl.api.GpuFormat>();
            // byKey maps each chain key to its identifier so the pack's dimension map can be
            // translated afterwards.
            var byKey = new HashMap<String, Identifier>();
            var terrain = new HashMap<Identifier, IrisPack.GbufferProgram>();
            var shadow = new HashMap<Identifier, IrisPack.GbufferProgram>();
            var water = new HashMap<Identifier, IrisPack.GbufferProgram>();
            var entities = new HashMap<Identifier, IrisPack.GbufferProgram>();
            var shadowEntities = new HashMap<Identifier, IrisPack.GbufferProgram>();
            List<String> warn = new ArrayList<>(b.warnings());
            for (var c : b.chains()) {
                // Jede Kette bekommt einen eigenen Namen im Namensraum der Shader-Packs.
                String chainName = "pack_" + c.key();
                // A chain with key "k" is written under "vmpack" as "pack_k" and gets identifier
                // "vmpack:pack_k".
                files.putAll(c.shader().files(NAMESPACE, chainName));
                var chainId = Identifier.fromNamespaceAndPath(NAMESPACE, chainName);
                byKey.put(c.key(), chainId);
                if (c.terrain() != null) {
                    // Each gbuffer program is stored as a .vsh/.fsh pair under the
                    // namespace-prefixed path that GBuffers.shaderPath builds for the chain.
                    String path = NAMESPACE + "/" + GBuffers.shaderPath(chainId, "terrain");
                    files.put(path + ".vsh", c.terrain().vertex());
                    files.put(path + ".fsh", c.terrain().fragment());
                    // If the system property "vulkanmods.irispack.gbfrag" names a file, its text
                    // replaces the terrain fragment shader; a read failure fails the whole pack
                    // through the catch below.
                    String dbg = System.getProperty("vulkanmods.irispack.gbfrag", "");
                    if (!dbg.isEmpty()) files.put(path + ".fsh",
                            Files.readString(Path.of(dbg), java.nio.charset.StandardCharsets.UTF_8));
                    terrain.put(chainId, c.terrain());
                    for (var w : c.terrain().warnings())
                        warn.add(c.key() + "/gbuffers_terrain: " + w);
                }
                if (c.shadow() != null) {
                    String path = NAMESPACE + "/" + GBuffers.shaderPath(chainId, "shadow");
                    files.put(path + ".vsh", c.shadow().vertex());
                    files.put(path + ".fsh", c.shadow().fragment());
                    // The two shadow properties work the same way for the shadow vertex and
                    // fragment shaders.
                    String dbgv = System.getProperty("vulkanmods.irispack.shadowvert", "");
                    if (!dbgv.isEmpty()) files.put(path + ".vsh",
                            Files.readString(Path.of(dbgv), java.nio.charset.StandardCharsets.UTF_8));
                    String dbgf = System.getProperty("vulkanmods.irispack.shadowfrag", "");
                    if (!dbgf.isEmpty()) files.put(path + ".fsh",
                            Files.readString(Path.of(dbgf), java.nio.charset.StandardCharsets.UTF_8));
                    shadow.put(chainId, c.shadow());
                    for (var w : c.shadow().warnings())
                        warn.add(c.key() + "/shadow: " + w);
                }
                if (c.shadowEntities() != null) {
                    String path = NAMESPACE + "/" + GBuffers.shaderPath(chainId, "shadow_entities");
                    files.put(path + ".vsh", c.shadowEntities().vertex());
                    files.put(path + ".fsh", c.shadowEntities().fragment());
                    shadowEntities.put(chainId, c.shadowEntities());
                }
                if (c.entities() != null) {
                    String path = NAMESPACE + "/" + GBuffers.shaderPath(chainId, "entities");
                    files.put(path + ".vsh", c.entities().vertex());
                    files.put(path + ".fsh", c.entities().fragment());
                    entities.put(chainId, c.entities());
                    // Entity warnings are labelled with the program's own name instead of a fixed
                    // one.
                    for (var w : c.entities().warnings())
                        warn.add(c.key() + "/" + c.entities().name() + ": " + w);
                }
                if (c.water() != null) {
                    String path = NAMESPACE + "/" + GBuffers.shaderPath(chainId, "water");
                    files.put(path + ".vsh", c.water().vertex());
                    files.put(path + ".fsh", c.water().fragment());
                    water.put(chainId, c.water());
                    for (var w : c.water().warnings())
                        warn.add(c.key() + "/gbuffers_water: " + w);
                }
                // Target ids are parsed as identifiers and format names go through
                // GpuFormat.valueOf, so an unknown format name throws IllegalArgumentException and
                // fails the pack.
                for (var t : c.shader().targets) {
                    if (t.format() != null) {
                        fmt.put(Identifier.parse(t.id()),
                                com.mojang.renderpearl.api.GpuFormat.valueOf(t.format()));
                    }
                }
                for (var p : c.shader().passes)
                    for (var w : p.warnings) warn.add(c.key() + "/" + p.name + ": " + w);
            }
            // A dimension whose chain key has no built chain gets a null value, which Map.copyOf
            // below rejects with a NullPointerException.
            for (var e : b.dimensions().entrySet()) {
                dims.put(e.getKey(), byKey.get(e.getValue()));
            }
            // Grouping happens before publishing, so the count in status is the number of grouped
            // lines.
            warn = groupWarnings(warn);
            formats = Map.copyOf(fmt);
            GBuffers.set(terrain, shadow, water, entities, shadowEntities);
            // Block ids are set only when at least one terrain, shadow or water program exists.
            BlockIds.set(terrain.isEmpty() && shadow.isEmpty() && water.isEmpty() ? null : b.blocks());
            dimChains = Map.copyOf(dims);
            chain = dims.get("*");
            // Iris/OptiFine packs always turn vmFeatures off, unlike single-file packs, which take
            // the value from the pack.
            vmFeatures = false;
            warnings = List.copyOf(warn);
            // For example, "Forest (Iris/OptiFine, Gelände + Nachbearbeitung), 3 Hinweise" for a
            // pack with terrain programs but no shadow.
            status = b.name()
                    + (terrain.isEmpty() ? " (Iris/OptiFine, nur Nachbearbeitung)"
                            : shadow.isEmpty() ? " (Iris/OptiFine, Gelände + Nachbearbeitung)"
                                    : " (Iris/OptiFine, Gelände + Schatten + Nachbearbeitung)")
                    + (warn.isEmpty() ? "" : ", " + warn.size() + " Hinweise");
            System.out.printf("[VulkanMods] Shader pack %s: %d chain(s) %s, built in %d ms%n", sel,
                    b.chains().size(), b.dimensions(), (System.nanoTime() - t0) / 1_000_000);
            for (String w : warn) System.out.println("[VulkanMods]   " + w);
        } catch (IOException | RuntimeException e) {
            // Files already added to the map are still written by build(), but with dimChains null
            // chain() returns the built-in chain that build() set, because chain is only assigned
            // after every throwing step.
            dimChains = null;
            formats = Map.of();
            status = "Fehler: " + e.getMessage();
            System.err.println("[VulkanMods] Shader pack " + sel + " not loaded: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Eine Post-Kette ließ sich nicht laden. War es eine des Shader-Packs, gilt wieder die eingebaute Kette;
     * die Ressourcenpakete bleiben geladen.
     */
    public static void chainFailed(Identifier id, Exception e) {
        // Only chains in the pack namespace trigger the rollback; a failing built-in chain is just
        // logged.
        if (id.getNamespace().equals(NAMESPACE)) {
            chain = ShaderRuntime.CHAIN;
            dimChains = null;
            vmFeatures = true;
            status = "Fehler beim Laden (siehe Log): " + e.getMessage();
        }
        System.err.println("[VulkanMods] Post chain " + id
                + " failed, resource packs kept: " + e);
    }

    /** Lädt ein Paket nach der Dateiendung: ein vollständiges ".vmshader" oder ein GLSL-Fragment. */
    public static VmShader load(String fileName, String text) {
        // The extension test is case-insensitive, so "X.VMSHADER" is parsed as a full shader.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".vmshader")
                ? VmShader.parse(text)
                : VmShader.fromGlFragment(fileName, text);
    }

    /** Sucht ein {@code #include} unter {@code assets/<ns>/shaders/include/} im Klassenpfad. */
    private static String classpathInclude(String id) {
        // The id is split at its first colon, with "minecraft" when there is none:
        // "foo:lib/x.glsl" looks up "assets/foo/shaders/include/lib/x.glsl".
        String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft";
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        try (var in = ShaderPacks.class.getClassLoader()
                .getResourceAsStream("assets/" + ns + "/shaders/include/" + path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error is treated like a missing include.
            return null;
        }
    }

    /** Der erzeugte GLSL-Text mit Zeilennummern, passend zu den Zeilenangaben des Compilers. */
    private static String numbered(String s) {
        var sb = new StringBuilder();
        int n = 1;
        // split with limit -1 keeps trailing empty strings, so a source ending in a newline gets a
        // final empty numbered line; numbers are right-aligned in five columns.
        for (var l : s.split("\n", -1)) sb.append(String.format("%5d  ", n++)).append(l).append('\n');
        return sb.toString();
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (var s = Files.walk(root)) {
            // Reverse order sorts each path after its descendants, so files and subfolders are
            // deleted before their parent folders; toList() collects the walk before any deletion.
            for (var p : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
