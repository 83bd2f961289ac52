/*
 * Tests that shader packs load, build and compile. An Iris-style pack folder is detected and read
 * into a map keyed by path under the pack root. It is then built into chains whose passes follow
 * the option values passed in. A //!vmshader script is parsed into named passes, resolved and
 * validated. Each Iris test writes a tiny pack into its own JUnit temp folder, so tests never see
 * each other's files. An option map overrides the #define defaults in the pack's sources, and an
 * empty map keeps those defaults.
 */
package dev.ralvevo.vulkanmods.shader.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackFormatsTest {

    @Test
    void irisPackIsReadAndBuiltWithItsOption(@TempDir Path dir) throws Exception {
        Path pack = dir.resolve("Tiny").resolve("shaders");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("shaders.properties"), "screen=BLOOM\n");
        // The default BLOOM 2 takes the #else branch, so only an override to 3 reaches the red
        // output; the two builds below tell the branches apart by that literal.
        Files.writeString(pack.resolve("composite.fsh"), """
                #version 330 compatibility
                #define BLOOM 2 // [0 1 2]
                uniform sampler2D colortex0;
                uniform sampler2D shadowtex0;
                varying vec2 texcoord;
                void main() {
                #if BLOOM == 3
                    gl_FragData[0] = vec4(1.0, 0.0, 0.0, 1.0);
                #else
                    // a plain 2D sampler: texture() reads the shadow map's depth
                    gl_FragData[0] = texture2D(colortex0, texcoord) * texture(shadowtex0, texcoord).r;
                #endif
                }
                """);
        // isPack and read take the pack's root folder (Tiny), not the shaders folder inside it,
        // and file keys keep the shaders/ prefix.
        assertTrue(IrisPack.isPack(dir.resolve("Tiny")));
        Map<String, String> files = IrisPack.read(dir.resolve("Tiny"));
        assertTrue(files.containsKey("shaders/composite.fsh"));

        var plain = IrisPack.build("Tiny", files, Map.of());
        // The pack has no per-dimension program folders, and the build maps the wildcard dimension
        // "*" to the root program set.
        assertEquals("root", plain.dimensions().get("*"));
        var chain = plain.chains().get(0).shader();
        // validate throws IllegalArgumentException on a broken chain (see the last test), so
        // getting past it means the built passes link up.
        chain.validate();
        assertTrue(chain.passes.stream().anyMatch(p -> p.name.contains("composite")));
        String src = String.join("\n", chain.passes.stream().map(p -> p.source).toList());
        // With BLOOM left at 2 the #if BLOOM == 3 branch is dropped in the built source, so the
        // red literal must be absent.
        assertFalse(src.contains("vec4(1.0, 0.0, 0.0, 1.0)"));
        // GlslCheck.compile returns null when a pass compiles; the pass source is the assertion
        // message, so a failure prints the exact text that was compiled.
        for (var p : chain.passes) assertNull(GlslCheck.compile(p.name, p.source, true, VmShader.includeLookup(Map.of()), null), p.source);

        // Overriding BLOOM to 3 flips the branch, even though 3 is not in the [0 1 2] list of the
        // #define comment.
        var red = IrisPack.build("Tiny", files, Map.of("BLOOM", "3"));
        String redSrc = String.join("\n", red.chains().get(0).shader().passes.stream().map(p -> p.source).toList());
        assertTrue(redSrc.contains("vec4(1.0, 0.0, 0.0, 1.0)"));
    }

    @Test
    void defaultOnOptionKeepsTheProgramItEnables(@TempDir Path dir) throws Exception {
        Path pack = dir.resolve("Vig").resolve("shaders");
        Files.createDirectories(pack);
        // composite1 runs only while the VIGNETTE option is on.
        Files.writeString(pack.resolve("shaders.properties"), "program.composite1.enabled=VIGNETTE\n");
        String composite = "#version 120\nuniform sampler2D colortex0;\nvarying vec2 texcoord;\n"
                + "void main() { gl_FragData[0] = texture2D(colortex0, texcoord); }\n";
        Files.writeString(pack.resolve("composite.fsh"), composite);
        // composite1 defines VIGNETTE with no value, which the build must treat as on by default.
        Files.writeString(pack.resolve("composite1.fsh"), composite.replace("uniform", "#define VIGNETTE // on by default\nuniform"));
        Map<String, String> files = IrisPack.read(dir.resolve("Vig"));
        // With no options composite1 must stay; with VIGNETTE=false it must be gone, so its
        // presence equals opts.isEmpty(), and the options map names the failing case.
        for (var opts : List.of(Map.<String, String>of(), Map.of("VIGNETTE", "false")))
            assertEquals(opts.isEmpty(), IrisPack.build("Vig", files, opts).chains().get(0).shader().passes.stream()
                    .anyMatch(p -> p.name.contains("composite1")), opts.toString());
    }

    @Test
    void vmShaderParsesAndResolves() {
        // The script names the shader, declares a bloom target cleared to transparent black and a
        // shared include, then has two passes: bright samples the main image linearly into bloom,
        // and back draws bloom onto minecraft:main.
        var s = VmShader.parse("""
                //!vmshader Glow
                //!target bloom clear=#00000000
                //!include util.glsl
                float lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }
                //!pass bright -> bloom
                //!input In = minecraft:main linear
                #include "util.glsl"
                void main() { gl_FragColor = vec4(vec3(lum(texture2D(InSampler, texCoord).rgb)), 1.0); }
                //!pass back -> minecraft:main
                //!input Bloom = bloom
                void main() { gl_FragColor = texture2D(BloomSampler, texCoord); }
                """);
        assertEquals("Glow", s.name);
        assertEquals(2, s.passes.size());
        assertEquals("bloom", s.passes.get(0).output);
        assertTrue(s.passes.get(0).inputs.get(0).linear());
        // After resolve, the pass that writes minecraft:main is expected to be bridged and to
        // carry native source, as checked next.
        s.resolve("vmshader");
        assertTrue(s.passes.get(1).bridged);
        assertTrue(VmShader.isNative(s.passes.get(1).source));

        // A pass that reads b while writing b fails validate; a script with no //!pass line fails
        // already in parse.
        assertThrows(IllegalArgumentException.class, () -> VmShader.parse("//!pass a -> b\n//!input X = b\n").validate());
        assertThrows(IllegalArgumentException.class, () -> VmShader.parse("void main() {}\n"));
    }
}
