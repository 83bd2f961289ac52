package dev.ralvevo.vulkanmods.shader;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Map;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The shadow pass: the light-space matrices, the sections to draw from the
 * sun's point of view, and the shadow map targets.
 */
public final class ShadowPass {

    private ShadowPass() {}

    /**
     * The shadow settings taken from the pack's option values.
     *
     * <ul>
     *   <li>{@code resolution} — the target is this many pixels square, clamped to 256..8192.</li>
     *   <li>{@code distance} — the orthographic half-extent, in blocks, at least 16.</li>
     *   <li>{@code interval} — the texel-snap grid, so the map does not swim when the camera moves.</li>
     *   <li>{@code sunPathRotation} — the tilt of the sun's path, in degrees.</li>
     * </ul>
     */
    public record Settings(int resolution, float distance, float interval,
                            float sunPathRotation) {

        public static final Settings DEFAULT = new Settings(1024, 160.0F, 2.0F, 0.0F);

        /** The pack's values, falling back to the defaults for anything the pack omits. */
        public static Settings of(Map<String, Float> config) {
            // Rounded to whole pixels, then clamped: 10000 becomes 8192 and 100 becomes 256.
            int res = Math.round(config.getOrDefault("shadowMapResolution", 1024.0F));
            res = Math.max(256, Math.min(8192, res));
            // Distance is floored at 16 blocks, while interval and path rotation are used as
            // given, with no bounds.
            float dist = config.getOrDefault("shadowDistance", 160.0F);
            return new Settings(
                res,
                Math.max(16.0F, dist),
                config.getOrDefault("shadowIntervalSize", 2.0F),
                config.getOrDefault("sunPathRotation", 0.0F));
        }
    }

    /** The shadow camera's view matrix and its inverse. */
    public static final Matrix4f view = new Matrix4f();
    public static final Matrix4f viewInv = new Matrix4f();

    /** The shadow camera's orthographic projection, sized from the settings, and its inverse. */
    public static final Matrix4f proj = new Matrix4f();
    public static final Matrix4f projInv = new Matrix4f();

    /** The world-space sun vector for the given sun angle and path rotation. */
    public static Vector3f sunWorld(float sunAngleRad, float sunPathRotation) {
        // Rotation order matters: the sun angle about X, then the path tilt about Z, then a fixed
        // -90 degrees about Y.
        return new Vector3f(0.0F, 1.0F, 0.0F)
            .rotateX(sunAngleRad)
            .rotateZ((float) Math.toRadians(sunPathRotation))
            .rotateY((float) Math.toRadians(-90.0));
    }

    /** Rebuild all four matrices. Cheap — just trig and inverses. */
    public static void update(Settings s, double camX, double camY, double camZ, float sunAngle) {
        // Fold the second half of the cycle onto the first, so the moon casts like the sun.
        float shadowAngle = sunAngle > 0.5F ? sunAngle - 0.5F : sunAngle;
        // Shift by a quarter cycle, wrapping into 0..1.
        float skyAngle = shadowAngle < 0.25F ? shadowAngle + 0.75F : shadowAngle - 0.25F;

        // Example: sunAngle 0.6 folds to 0.1 and shifts to skyAngle 0.85, a rotation of -306
        // degrees about Z.
        view.identity()
            .translate(0.0F, 0.0F, -100.0F)
            .rotateX((float) Math.toRadians(90.0))
            .rotateZ((float) Math.toRadians(skyAngle * -360.0F))
            .rotateX((float) Math.toRadians(s.sunPathRotation()));

        // Texel snapping: re-centre the map on a fixed grid so it only moves in
        // whole steps and the shadow edges do not crawl as the camera walks.
        float i = s.interval();
        // A zero interval turns snapping off; a negative one still snaps, because only the
        // magnitude is tested.
        if (Math.abs(i) > 0.0F) {
            float half = i / 2.0F;
            // Java's % keeps the sign of camX. With i = 2, camX = 5.3 gives 0.3 and camX = -3
            // gives 2, so the offset stays within one interval of half.
            float ox = half - (float) camX % i;
            float oy = half - (float) camY % i;
            float oz = half - (float) camZ % i;
            view.translate(ox, oy, oz);
        }
        // The inverse is taken after the snap translation, so viewInv always matches the final
        // view.
        view.invert(viewInv);

        float d = s.distance();
        // Depth range 0.05..256 in front of the shadow camera, which sits 100 blocks back.
        proj.setOrtho(-d, d, -d, d, 0.05F, 256.0F);
        proj.invert(projInv);
    }

    // --- The target and the culling ------------------------------------------------

    private static final ObjectArrayList<SectionRenderDispatcher.RenderSection> sections = new ObjectArrayList<>();

    private static TextureTarget main;
    private static TextureTarget color1;

    /** Whether the shadow targets hold a drawn shadow map; the views stay null until then. */
    static boolean drawn;

    /** The sections the shadow pass should draw: those within the shadow distance and inside the light's view volume. */
    public static ObjectArrayList<SectionRenderDispatcher.RenderSection> sections(
        ViewArea area, double camX, double camY, double camZ, Settings s) {

        // The same list is cleared and refilled on every call, so a caller must not keep it across
        // calls.
        sections.clear();

        // Radius in sections: the shadow distance, capped by the render distance.
        int radius = (int) Math.min(s.distance(), area.getViewDistance() * 16) >> 4;

        SectionPos center = area.getCameraSectionPos();
        int cx = center.x();
        int cz = center.z();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // Section centres are culled against the light-space box; 14 blocks of
        // margin cover roughly half a section's diagonal.
        float d = s.distance() + 14.0F;
        Vector4f v = new Vector4f();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                for (int y = area.minSectionY(); y < area.maxSectionY(); y++) {
                    // Section coordinates become block coordinates, 16 blocks per section; the Y
                    // bound is exclusive.
                    p.set(x << 4, y << 4, z << 4);
                    SectionRenderDispatcher.RenderSection sec = area.getRenderSectionAt(p);
                    if (sec == null) {
                        continue;
                    }
                    // Only take a section at its own origin, so each is drawn once.
                    BlockPos o = sec.getRenderOrigin();
                    if (o.getX() == p.getX() && o.getY() == p.getY() && o.getZ() == p.getZ()) {
                        // Section centre relative to the camera, into light space.
                        view.transform(v.set(
                            (float) (o.getX() + 8 - camX),
                            (float) (o.getY() + 8 - camY),
                            (float) (o.getZ() + 8 - camZ), 1.0f));
                        // The ortho depth range of -256..-0.05 in view space is widened by the
                        // 14-block margin on both ends, giving -270..14.
                        if (Math.abs(v.x) > d || Math.abs(v.y) > d
                            || v.z > 14.0F || v.z < -270.0F) {
                            continue;
                        }
                        sections.add(sec);
                    }
                }
            }
        }
        return sections;
    }

    /** The shadow map, recreated when the pack asks for another resolution or colour format. */
    static TextureTarget main(int res, GpuFormat color) {
        // Only the width is compared because the target is square; the old buffers are destroyed
        // before the replacement is made.
        if (main == null || main.width != res || main.getColorTexture().getFormat() != color) {
            if (main != null) {
                main.destroyBuffers();
            }
            main = new TextureTarget("VulkanMods shadow map", res, res, color, GpuFormat.D32_FLOAT);
        }
        return main;
    }

    /** The second shadow colour target, recreated the same way {@link #main} is. */
    static TextureTarget color1(int res, GpuFormat format) {
        if (color1 == null || color1.width != res || color1.getColorTexture().getFormat() != format) {
            if (color1 != null) {
                color1.destroyBuffers();
            }
            // Colour only, no depth attachment.
            color1 = new TextureTarget("VulkanMods shadowcolor1", res, res, format, null);
        }
        return color1;
    }

    public static GpuTextureView depthView() {
        // Returns null until a shadow map has been drawn and the target exists.
        return drawn && main != null ? main.getDepthTextureView() : null;
    }

    public static GpuTextureView colorView(int n) {
        if (!drawn) {
            return null;
        }
        // Index 0 is the main target; any other index gives color1.
        TextureTarget t = n == 0 ? main : color1;
        return t == null ? null : t.getColorTextureView();
    }
}
