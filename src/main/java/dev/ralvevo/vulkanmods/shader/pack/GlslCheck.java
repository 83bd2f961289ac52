/*
 * Compiles one preprocessed vertex or fragment shader to Vulkan 1.2 SPIR-V with shaderc up to
 * twice: first as written, then with a macro declaring a [0,1] depth range. Each successful binary
 * goes to the optional callback, keyed by that flag. Include requests during compilation go to the
 * caller's lookup function. Memory handed to shaderc for include results is held in two lists and
 * freed only after the compiler is released. The first failing variant stops the loop and its
 * message is returned, so null means every attempted variant compiled.
 */
package dev.ralvevo.vulkanmods.shader.pack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.util.shaderc.ShadercIncludeResolve;
import org.lwjgl.util.shaderc.ShadercIncludeResult;
import org.lwjgl.util.shaderc.ShadercIncludeResultRelease;

/** Compiles the preprocessed GLSL to SPIR-V via shaderc and returns any errors. */
public final class GlslCheck {

    /**
     * Static-only helper; never instantiated.
     */
    private GlslCheck() {
    }

    /** @return {@code null} on success, or the compiler output on failure. */
    public static String compile(String file, String src, boolean frag, Function<String, String> includes,
                                  BiConsumer<Boolean, byte[]> spvOut) {
        List<String> errors = new ArrayList<>();
        // A zero handle means shaderc could not start; returning here happens before any native
        // memory is allocated.
        long compiler = Shaderc.shaderc_compiler_initialize();
        if (compiler == 0L) return "shaderc not available";
        // The release callback frees nothing, so every include buffer and result struct is tracked
        // here and freed in the outer finally.
        List<ByteBuffer> keep = new ArrayList<>();
        List<ShadercIncludeResult> results = new ArrayList<>();
        try (ShadercIncludeResolve resolve = ShadercIncludeResolve.create((user, req, type, from, depth) -> {
            String name = MemoryUtil.memUTF8(req);
            String content = includes.apply(name);
            ShadercIncludeResult r = ShadercIncludeResult.calloc();
            // For a missing include the source name is empty and the content carries the message,
            // which shaderc reports as a failed include.
            ByteBuffer sb = MemoryUtil.memUTF8(content == null ? "" : name);
            // The content buffer has no null terminator because shaderc takes its length from the
            // struct, while the source name is null-terminated.
            ByteBuffer cb = MemoryUtil.memUTF8(content == null ? "Missing include " + name : content, false);
            keep.add(sb);
            keep.add(cb);
            r.source_name(sb);
            r.content(cb);
            results.add(r);
            // shaderc reads the struct through this address, so it must stay allocated until the
            // compiler is released.
            return r.address();
        }); ShadercIncludeResultRelease release = ShadercIncludeResultRelease.create((user, result) -> {
        })) {
            // The false pass runs first, and the callback receives the same flag to tell the two
            // binaries apart.
            for (boolean depthZeroToOne : new boolean[]{false, true}) {
                long opts = Shaderc.shaderc_compile_options_initialize();
                // The file name is the input name shown in diagnostics and passed as the
                // requesting file to include resolution; "main" is the entry point.
                ByteBuffer sText = MemoryUtil.memUTF8(src, false), iText = MemoryUtil.memUTF8(file), mText = MemoryUtil.memUTF8("main");
                try {
                    Shaderc.shaderc_compile_options_set_target_env(opts, Shaderc.shaderc_target_env_vulkan,
                            Shaderc.shaderc_env_version_vulkan_1_2);
                    // Uniforms without an explicit binding get one assigned automatically.
                    org.lwjgl.util.shaderc.Shaderc.shaderc_compile_options_set_auto_bind_uniforms(opts, true);
                    org.lwjgl.util.shaderc.Shaderc.shaderc_compile_options_set_preserve_bindings(opts, false);
                    Shaderc.shaderc_compile_options_set_optimization_level(opts, Shaderc.shaderc_optimization_level_zero);
                    // Second variant is compiled with a macro telling the shader that depth is in [0,1].
                    if (depthZeroToOne) {
                        Shaderc.shaderc_compile_options_add_macro_definition(opts, "RENDERPEARL_DEPTH_IS_ZERO_TO_ONE", "");
                    }
                    // Both variants reuse the same resolve and release callbacks, so include
                    // buffers from both passes end up in the same lists.
                    Shaderc.shaderc_compile_options_set_include_callbacks(opts, resolve, release, 0L);
                    long res = Shaderc.shaderc_compile_into_spv(compiler, sText, frag ? Shaderc.shaderc_fragment_shader
                            : Shaderc.shaderc_vertex_shader, iText, mText, opts);
                    try {
                        if (Shaderc.shaderc_result_get_compilation_status(res) != Shaderc.shaderc_compilation_status_success) {
                            errors.add(Shaderc.shaderc_result_get_error_message(res));
                            // The depth-range variant is not attempted once the plain one fails.
                            break;
                        }
                        if (spvOut != null) {
                            // The blob points into the result's memory, so the bytes are copied
                            // out before the result is released.
                            ByteBuffer blob = Shaderc.shaderc_result_get_bytes(res);
                            byte[] bytes = new byte[blob.remaining()];
                            blob.get(bytes);
                            spvOut.accept(depthZeroToOne, bytes);
                        }
                    } finally {
                        Shaderc.shaderc_result_release(res);
                    }
                } finally {
                    Shaderc.shaderc_compile_options_release(opts);
                    MemoryUtil.memFree(sText);
                    MemoryUtil.memFree(iText);
                    MemoryUtil.memFree(mText);
                }
            }
        } finally {
            // The compiler is released before the include memory it may still reference is freed.
            Shaderc.shaderc_compiler_release(compiler);
            for (ShadercIncludeResult r : results) r.free();
            for (ByteBuffer b : keep) MemoryUtil.memFree(b);
        }
        // Error messages are joined one per line; an empty list yields null.
        return errors.isEmpty() ? null : String.join("\n", errors);
    }
}
