/*
 * Rewrites GLSL source for a fixed set of core shaders before compilation, and returns the input
 * unchanged whenever a check fails. For the terrain vertex shader it masks the lightmap
 * coordinate. For an eligible fragment shader it renames the single main to vm_shaderMain. It then
 * appends a new main that calls the old one and overwrites fragColor.a with an emissive or glint
 * code.
 */
package dev.ralvevo.vulkanmods.shader;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.ShaderDefines;

public final class ShaderPatcher {

	private ShaderPatcher() {}

	/**
	 * Fragment shaders eligible for the alpha tag; the terrain vertex patch does not consult this
	 * set.
	 */
	private static final Set<String> TARGETS = Set.of(
		"minecraft:core/terrain",
		"minecraft:core/entity",
	 	"minecraft:core/item",
		"minecraft:core/block",
		"minecraft:core/particle"
	);

	/**
	 * Matches both "main()" and "main(void)" with any spacing; the word boundary stops identifiers
	 * that merely end in "void" from matching.
	 */
	private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)");

	public static String patch(final RenderPipeline pipeline, final String name, String source, final ShaderType type) {
		if (type == ShaderType.VERTEX && name.equals("minecraft:core/terrain") && source != null) {
			// Keeps only the low 8 bits of each component, so a UV2 of 0x1F0 becomes 0xF0 (240).
			return source.replace("sample_lightmap(Sampler2, UV2)", "sample_lightmap(Sampler2, UV2 & ivec2(255))");
		}
		if (type != ShaderType.FRAGMENT || !TARGETS.contains(name) || source == null) return source;

		// Order-independent transparency variants are left untouched.
		final ShaderDefines defines = pipeline.getShaderDefines();
		for (String f : defines.flags()) if (f.startsWith("OIT_")) return source;
		for (String f : defines.values().keySet()) if (f.startsWith("OIT_")) return source;
		// Only opaque single-target RGBA8 pipelines that write alpha can carry the tag.
		final List<ColorTargetState> targets = pipeline.getColorTargetStates();
		if (targets.size() != 1 || targets.get(0) == null) return source;
		final ColorTargetState t = targets.get(0);
		if (t.blendFunction().isPresent() || t.format() != GpuFormat.RGBA8_UNORM || (t.writeMask() & 0b1000) == 0) return source;
		if (!source.contains("fragColor")) return source;

		// Exactly one main() must exist so it can be renamed and wrapped.
		final Matcher m = MAIN.matcher(source);
		if (!m.find()) return source;
		final int at = m.start(), end = m.end();
		// A second match makes the rename ambiguous, so the source is left alone.
		if (m.find()) return source;

		final boolean tex = source.contains("Sampler0") && source.contains("texCoord0");
		final boolean glint = source.contains("GlintSampler") && source.contains("texCoordGlint") && source.contains("GlintAlpha");
		// The ore path implies tex, which guarantees vmTexel is declared before the ore block
		// reads it.
		final boolean ore = tex && name.equals("minecraft:core/terrain")
			&& Pattern.compile("\\bin\\s+vec4\\s+vertexColor\\b").matcher(source).find();
		final boolean fog = source.contains("calculateFinalColor");

		final StringBuilder b = new StringBuilder(source.length() + 1600);
		// Splices the renamed signature in place of the matched text, keeping the original body
		// and everything after it.
		b.append(source, 0, at)
			.append("void vm_shaderMain()")
			.append(source, end, source.length());

		// Wrapper main() runs the original shader, then encodes emissive/glint strength into the output alpha.
		b.append("\n\n// ---- VulkanMods emissive tag (ShaderPatcher) ----\nvoid main() {\n    vm_shaderMain();\n");
		b.append("    float vmEmit = 0.0, vmGlint = 0.0;\n");
		if (tex) {
			b.append("    vec4 vmTexel = texelFetch(Sampler0, clamp(ivec2(texCoord0 * vec2(textureSize(Sampler0, 0))), ivec2(0), textureSize(Sampler0, 0) - 1), 0);\n");
			b.append("    int vmA = int(vmTexel.a * 255.0 + 0.5);\n");
			// A texel alpha byte of 252 or 253 marks a fully emissive texel.
			b.append("    if (vmA == 252 || vmA == 253) vmEmit = 1.0;\n");
		}
		if (ore) {
			b.append("    int vmV = int(vertexColor.a * 255.0 + 0.5);\n");
			// Vertex alpha bytes 240–254 carry a strength: vmS = (255 − vmV) / 15, so 240 gives
			// 1.0 and 252 gives 0.2.
			b.append("    if (vmV >= 240 && vmV < 255) {\n");
			b.append("        ivec3 vmC = ivec3(vmTexel.rgb * 255.0 + 0.5);\n");
			// Only texels whose RGB bytes XOR to an odd value are treated as ore.
			b.append("        if (((vmC.r ^ vmC.g ^ vmC.b) & 1) == 1) {\n");
			b.append("            float vmS = float(255 - vmV) / 15.0;\n");
			if (fog) b.append("            vec3 vmLit = calculateFinalColor(vec4(vmTexel.rgb * (0.85 + 0.35 * vmS), 1.0)).rgb;\n");
			else b.append("            vec3 vmLit = vmTexel.rgb * (0.85 + 0.35 * vmS);\n");
			b.append("            fragColor.rgb = mix(fragColor.rgb, max(fragColor.rgb, vmLit), min(vmS * 1.6, 1.0));\n");
			b.append("            vmEmit = max(vmEmit, vmS);\n");
			b.append("        }\n    }\n");
		}
		if (glint) {
			// The glint code is compiled only when the GLINT define is present.
			b.append("#ifdef GLINT\n");
			b.append("    vec4 vmG = GlintAlpha * texture(GlintSampler, texCoordGlint);\n");
			b.append("    vmGlint = clamp(dot(vmG.rgb * vmG.rgb, vec3(0.2126, 0.7152, 0.0722)) * 3.0, 0.0, 1.0);\n");
			b.append("#endif\n");
		}
		// Emissive maps to alpha bytes 247–250 (vmEmit 1.0 gives 251 − 4 = 247, 0.2 gives 250).
		// Glint maps to 251–254. Everything else gets 255.
		b.append("    if (vmEmit > 0.0) fragColor.a = (251.0 - ceil(clamp(vmEmit, 0.0, 1.0) * 4.0)) / 255.0;\n");
		b.append("    else if (vmGlint > 0.03) fragColor.a = (255.0 - ceil(vmGlint * 4.0)) / 255.0;\n");
		b.append("    else fragColor.a = 1.0;\n}\n");
		return b.toString();
	}
}
