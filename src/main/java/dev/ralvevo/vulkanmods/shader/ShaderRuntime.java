package dev.ralvevo.vulkanmods.shader;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;
import dev.ralvevo.vulkanmods.setting.NumberSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Owns the shared Std140 uniform block the shader programs read. Each field is filled
 * from live state - the camera, sky, screen size, the fog, and the shader module's settings.
 * One rotating mapped ring carries the block.
 */
public final class ShaderRuntime {

    public static final Identifier CHAIN = VulkanMods.id("shader");
    public static final String BLOCK = "VMShader";

    /** Start of the per-light entries: two vec4 each, position+radius and colour+level. */
    public static final int LIGHT_BASE = 56;
    /** Total vec4 slots in the block. */
    public static final int VEC4S = 214;
    /** Maximum dynamic point lights packed into the uniform block. */
    public static final int MAX_LIGHTS = 64;

    private static MappableRingBuffer ring;
    private static boolean usedLastFrame;
    private static int frames;

    // Previous-frame matrices/camera: write() uploads them before refilling them with the current frame.
    private static final org.joml.Matrix4f prevProj = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f prevView = new org.joml.Matrix4f();
    private static final org.joml.Vector3f prevCam = new org.joml.Vector3f();
    // Projection captured from the engine; used instead of cameraRenderState.projectionMatrix once set.
    private static final org.joml.Matrix4f projection = new org.joml.Matrix4f();
    private static boolean haveProjection;

    // Frame-time guard: the frame delta comes from System.nanoTime, sampled once per beginFrame.
    // A sustained slow streak (frames past 50 ms) steps one knob down and says so in the HUD.
    private static long lastFrame;
    private static long slowSince, lastStepDown;

    // Eye light: the eye cell's raw block light (0..15, x16).
    private static float eyeBlock;

    private ShaderRuntime() {}

    /** True while shaders are on and a world is loaded. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return Modules.SHADERS.on() && mc.level != null;
    }

    /** True while the VM-only feature suite may draw. */
    public static boolean vmFeatures() {
        return active() && ShaderPacks.vmFeatures();
    }

    /** True when real shadows should replace the blob shadow at this position. */
    public static boolean realShadowsAt(net.minecraft.world.level.Level level, double x, double y, double z) {
        ShaderSettings s = Modules.SHADERS;
        if (!vmFeatures() || !s.replaceBlobShadows.on() || s.endShadow.get().doubleValue() <= 0.05) return false;
        if (level.dimension() == net.minecraft.world.level.Level.END) {
            return s.endBlackHole.on() || s.endPlanet.on();
        }
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return false;
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(x, y + 0.5, z);
        return level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos) >= 12;
    }

    private static final Identifier VOLUME_TARGET = VulkanMods.id("volume");
    private static final Identifier OCCLUSION_TARGET = VulkanMods.id("occlusion");
    private static final Identifier BLOOM_H_TARGET = VulkanMods.id("bloom_h");
    private static final Identifier BLOOM_V_TARGET = VulkanMods.id("bloom_v");

    public static boolean volumeHalf() {
        // Any value other than "Voll" means half resolution.
        return !"Voll".equals(Modules.SHADERS.volumeRes.get());
    }

    /** Bloom at 1/2; with half volume resolution, occlusion at 1/2 and the volume at 1/2 (1/4 in the End). */
    public static int targetDivisor(Identifier id) {
        if (id == null) return 1;
        // Bloom is halved before the volume-resolution check, so it stays at 1/2 even at full
        // volume resolution.
        if (id.equals(BLOOM_H_TARGET) || id.equals(BLOOM_V_TARGET)) return 2;
        if (!volumeHalf()) return 1;
        if (id.equals(OCCLUSION_TARGET)) return 2;
        if (id.equals(VOLUME_TARGET)) {
            ClientLevel level = Minecraft.getInstance().level;
            return level != null && level.dimension() == net.minecraft.world.level.Level.END ? 4 : 2;
        }
        return 1;
    }

    /** Stores the engine's projection matrix for the level passes. */
    public static void captureProjection(org.joml.Matrix4f m) {
        projection.set(m);
        // This is never cleared, so once a projection is captured it is used for the rest of the
        // session.
        haveProjection = true;
    }

    /** The matrix level G-buffers use: the captured live one, else the camera state's. */
    public static Matrix4f levelProjection(CameraRenderState cam) {
        return haveProjection ? new Matrix4f(projection) : new Matrix4f(cam.projectionMatrix);
    }

    /** Steps one mapped knob down when raw frames overrun for several seconds at a time. */
    private static void guard() {
        long now = System.nanoTime();
        // The first sample has no previous time, so dt is 0 and the guard ignores that frame.
        long dt = lastFrame == 0 ? 0 : now - lastFrame;
        lastFrame = now;
        ShaderSettings s = Modules.SHADERS;
        Minecraft mc = Minecraft.getInstance();
        // A gap over 2 s counts as a stall and resets the streak rather than counting as a slow
        // frame. So does a paused or unfocused window.
        if (!s.perfGuard.on() || !mc.isWindowActive() || mc.isPaused() || dt <= 0 || dt > 2_000_000_000L) {
            slowSince = 0;
            return;
        }
        // Any frame under 50 ms breaks the streak, so only a continuous slow run counts.
        if (dt < 50_000_000L) {
            slowSince = 0;
            return;
        }
        if (slowSince == 0) slowSince = now;
        // A step needs 3 s of unbroken slow frames and at least 4 s since the last step.
        if (now - slowSince < 3_000_000_000L || now - lastStepDown < 4_000_000_000L) return;
        String what = stepDown(s);
        // This is stamped even when nothing was left to lower, so a floored guard re-checks at
        // most every 4 s.
        lastStepDown = now;
        slowSince = 0;
        if (what != null) {
            System.out.println("[VulkanMods] Leistungsschutz: " + what);
            if (mc.player != null) mc.player.sendOverlayMessage(L.lit("Shader-Leistungsschutz: " + what));
        }
    }

    /** One cheapest-first step; returns the action for the overlay notice, null when floored. */
    private static String stepDown(ShaderSettings s) {
        // The order is cheapest loss first. End detail drops by 1 down to 1, clouds drop by 4
        // steps down to 8, SSAO drops straight to 4 samples, then the column turns off.
        if (s.endDetail.get().doubleValue() > 1) {
            s.endDetail.set(s.endDetail.get().doubleValue() - 1);
            s.quality.set("Benutzerdefiniert");
            Modules.save();
            return "Himmels-Detail -> " + s.endDetail.i();
        }
        if (s.cloudSteps.get().doubleValue() > 8) {
            s.cloudSteps.set(Math.max(8.0, s.cloudSteps.get().doubleValue() - 4));
            s.quality.set("Benutzerdefiniert");
            Modules.save();
            return "Wolken-Qualit\u00e4t -> " + s.cloudSteps.i();
        }
        if (s.ssaoSamples.get().doubleValue() > 4) {
            s.ssaoSamples.set(4.0);
            Modules.save();
            return "SSAO-Samples -> 4";
        }
        if (s.endColumn.on()) {
            s.endColumn.set(false);
            Modules.save();
            return "Nebels\u00e4ule aus";
        }
        return null;
    }

    /** Per-frame: fills this frame's UBO (rotating ring so a slot is never overwritten in flight). */
    public static void beginFrame() {
        if (!active()) return;
        guard();
        try {
            // The slot size is VEC4S * 16 = 3424 bytes, which must match the number of putVec4
            // calls in write().
            if (ring == null) ring = new MappableRingBuffer(() -> "VulkanMods shader uniforms", 130, VEC4S * 16);
            // The ring rotates only when buffer() handed out the current slot last frame. A slot
            // no pass bound is simply rewritten in place.
            if (usedLastFrame) ring.rotate();
            usedLastFrame = false;
            try (GpuBufferSlice.MappedView view = ring.currentBuffer().map(false, true)) {
                // An exception leaves this slot with whatever was written before it. It is logged,
                // and the frame goes on rather than failing.
                write(Std140Builder.intoBuffer(view.data()));
            }
        } catch (RuntimeException e) {
            System.err.println("[VulkanMods] Shader uniforms: " + e);
        }
    }

    /** The GpuBuffer for pass binds this frame, or null before the first frame. */
    public static GpuBuffer buffer() {
        if (ring == null) return null;
        // This marks the slot as used, so the next beginFrame moves to a fresh slot instead of
        // overwriting this one.
        usedLastFrame = true;
        return ring.currentBuffer();
    }

    /**
     * Each vec4 is one JOML column (m0x = column 0), matching the column-major std140 mat4 layout.
     */
    private static void mat(Std140Builder builder, Matrix4f m) {
        builder.putVec4(m.m00(), m.m01(), m.m02(), m.m03());
        builder.putVec4(m.m10(), m.m11(), m.m12(), m.m13());
        builder.putVec4(m.m20(), m.m21(), m.m22(), m.m23());
        builder.putVec4(m.m30(), m.m31(), m.m32(), m.m33());
    }

    private static float b(boolean v) {
        return v ? 1f : 0f;
    }

    // Eye light: raw cell values plus eased copies.
    private static float eyeSky = 240f, eyeBlockSmooth, eyeSkySmooth = 240f;
    private static long eyeTime;

    private static void eyeLight(Minecraft m) {
        if (m.level != null && m.gameRenderer.mainCamera() != null) {
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(
                    m.gameRenderer.mainCamera().position());
            // Brightness 0..15 times 16 gives 0..240. The initial eyeSky of 240 is therefore full
            // sky light.
            eyeBlock = m.level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos) * 16f;
            eyeSky = m.level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos) * 16f;
        }
        long t = System.nanoTime();
        // The first call uses dt = 10 s, so k is about 1 and the eased values snap to the raw
        // ones. Long gaps are capped at 10 s.
        float dt = eyeTime == 0 ? 10f : Math.min(10f, (t - eyeTime) / 1e9f);
        eyeTime = t;
        // At dt = 0.5 s, k = 0.5 and the eased value closes half the gap. At 60 fps, k is about
        // 0.023 per frame.
        float k = 1 - (float) Math.pow(0.5, dt / 0.5); // half-life of 0.5 s
        eyeBlockSmooth += (eyeBlock - eyeBlockSmooth) * k;
        eyeSkySmooth += (eyeSky - eyeSkySmooth) * k;
    }

    /** Degree knobs -> radian uniforms. */
    private static float rad(NumberSetting n) {
        return (float) Math.toRadians(n.get().doubleValue());
    }

    private static void write(Std140Builder builder) {
        Minecraft mc = Minecraft.getInstance();
        ShaderSettings s = Modules.SHADERS;
        GameRenderState state = mc.gameRenderer.gameRenderState();
        LevelRenderState lvl = state.levelRenderState;
        CameraRenderState cam = lvl.cameraRenderState;
        SkyRenderState sky = lvl.skyRenderState;
        // Wrapping at one hour keeps the float seconds from losing sub-frame precision.
        float time = (float) ((System.nanoTime() - start) / 1e9 % 3600.0);
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        int w = target.width, h = target.height;
        // The code is 0 overworld, 1 nether, 2 end, 3 any other dimension or no level.
        int dim = 3;
        if (mc.level != null) {
            ResourceKey<net.minecraft.world.level.Level> dimKey = mc.level.dimension();
            dim = dimKey == net.minecraft.world.level.Level.OVERWORLD ? 0
                    : dimKey == net.minecraft.world.level.Level.NETHER ? 1
                    : dimKey == net.minecraft.world.level.Level.END ? 2 : 3;
        }
        int fluid = cam.fogType == FogType.WATER ? 1 : cam.fogType == FogType.LAVA ? 2
                : cam.fogType == FogType.POWDER_SNOW ? 3 : 0;
        boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        Matrix4f proj = haveProjection ? new Matrix4f(projection) : new Matrix4f(cam.projectionMatrix);
        Matrix4f invProj = new Matrix4f(proj).invert();
        Matrix4f view = new Matrix4f(cam.viewRotationMatrix);
        Matrix4f invView = new Matrix4f(view).invert();
        Vector3f sunWorld = new Vector3f(0, 1, 0).rotateX(sky.sunAngle).rotateY((float) Math.toRadians(-90));
        Vector3f sunView = view.transformDirection(new Vector3f(sunWorld));
        // rainBrightness of 1 gives rain 0, meaning clear weather.
        float rain = 1f - sky.rainBrightness;
        LightScanner.sunX = sunWorld.x;
        LightScanner.sunY = sunWorld.y;
        LightScanner.sunZ = sunWorld.z;
        LightScanner.rain = rain;
        FogData fog = cam.fogData;

        // --- vec4 0..3 baseline, then the four matrices --------------------------------
        builder.putVec4(time, mc.getDeltaTracker().getRealtimeDeltaTicks() / 20f, w, h);
        builder.putVec4(dim, fluid, rain, b(zeroToOne));
        builder.putVec4(sunView.x, sunView.y, sunView.z, sky.starBrightness);
        // The near plane is fixed at 0.05, and the far plane is never below 16.
        builder.putVec4(0.05f, Math.max(cam.depthFar, 16f), fog.renderDistanceEnd, (float) cam.pos.y);
        mat(builder, proj);
        mat(builder, invProj);
        mat(builder, view);
        mat(builder, invView);
        builder.putVec4(sunWorld.x, sunWorld.y, sunWorld.z, lvl.gameTime % 24000L);
        builder.putVec4(fog.color.x(), fog.color.y(), fog.color.z(), fog.color.w());
        builder.putVec4((float) cam.pos.x, (float) cam.pos.y, (float) cam.pos.z, 0);
        Vector3f moonWorld = new Vector3f(0, 1, 0).rotateX(sky.moonAngle).rotateY((float) Math.toRadians(-90));
        builder.putVec4(moonWorld.x, moonWorld.y, moonWorld.z, sky.moonPhase.ordinal());
        LightScanner.moonX = moonWorld.x;
        LightScanner.moonY = moonWorld.y;
        LightScanner.moonZ = moonWorld.z;
        // vec4 24..34: VM suite controls
        builder.putVec4(b(s.ssao.on()), s.ssaoStrength.f(), s.ssaoRadius.f(), s.ssaoSamples.f());
        builder.putVec4(b(s.godrays.on()), s.godrayStrength.f(), s.godraySamples.f(), s.sunGlow.f());
        builder.putVec4(b(s.bloom.on()), s.bloomStrength.f(), s.bloomThreshold.f(), s.bloomRadius.f());
        builder.putVec4(s.index(s.tonemap), s.exposure.f(), s.gamma.f(), s.brightness.f());
        builder.putVec4(s.saturation.f(), s.vibrance.f(), s.contrast.f(), s.temperature.f());
        builder.putVec4(s.vignette.f(), s.grain.f(), s.chromatic.f(), s.sharpen.f());
        builder.putVec4(b(s.dof.on()), s.dofStrength.f(), b(s.dofFocus.is("Fest")), s.dofDistance.f());
        builder.putVec4(b(s.haze.on()), s.hazeDensity.f(), s.heatHaze.f(), s.starBoost.f());
        int tint = s.waterTint.get().intValue();
        builder.putVec4(s.waterBrightness.f(), b(s.waterFullbright.on()), s.waterVisibility.f(), s.waterWaves.f());
        // The colour is packed as ARGB. The alpha uses >>> so it stays 0..255; for example,
        // 0x80FF0000 gives (1, 0, 0, 0.502).
        builder.putVec4(((tint >> 16) & 0xff) / 255f, ((tint >> 8) & 0xff) / 255f, (tint & 0xff) / 255f, (tint >>> 24) / 255f);
        builder.putVec4(b(s.fxaa.on()), 0, 0, 0);

        // --- vec4 35: dynamic lights + PBR ---------------------------------------------
        List<LightScanner.Light> lights = s.coloredLights.on() || s.dynamicLights.on()
                ? LightScanner.collect(mc, cam.pos, lvl.worldPartialTicks, Math.min(MAX_LIGHTS, s.lightCount.i()))
                : List.of();
        builder.putVec4(lights.size(), s.lightStrength.f(),
                s.pbr.on() ? s.pbrNormal.f() : 0, s.pbr.on() ? s.pbrSpecular.f() : 0);
        // vec4 36..49: dimension atmosphere
        builder.putVec4(b(s.endBlackHole.on()), s.bhSize.f(), rad(s.bhElevation), rad(s.bhAzimuth));
        builder.putVec4(rad(s.bhTilt), s.endSpeed.f(), s.index(s.endColor), s.endLensing.f());
        builder.putVec4(0, s.endStars.f(), s.endDetail.f(), 0);
        builder.putVec4(b(s.customSky.on()), s.sunSize.f(), s.moonSize.f(), s.voidFog.f());
        builder.putVec4(s.pbrRoughness.f(), s.endBase.f(), s.endLight.f(), s.bhDisk.f());
        builder.putVec4(b(s.clouds.on()), s.cloudCoverage.f(), s.cloudHeight.f(), s.cloudSteps.f());
        builder.putVec4(b(s.realWater.on()), s.waterReflect.f(), s.waterWaveHeight.f(), 0);
        builder.putVec4(b(s.endPlanet.on()), s.planetSize.f(), rad(s.planetElevation), rad(s.planetAzimuth));
        builder.putVec4(rad(s.planetTilt), b(s.endRings.on()), 0, 0);
        builder.putVec4(0, 0, s.twinkle.f(), s.rimLight.f());
        builder.putVec4(s.bhFlare.f(), s.voidHeight.f(), s.endShadow.f(), s.index(s.columnColor));
        builder.putVec4(b(s.endColumn.on()), s.columnRadius.f(), s.columnHeight.f(), s.columnDensity.f());
        builder.putVec4(s.columnSpin.f(), s.bhSparks.f(), s.bhGlow.f(), 0);
        builder.putVec4(s.endShadow.f(), s.shadowLength.f(), 0, 0);
        // Ambient light, cave light, light glow.
        builder.putVec4(s.ambientLight.f(), s.caveLight.f(), s.lightGlow.f(), 0);
        // Emissive strength and glint glow.
        builder.putVec4((s.emissive.on() || s.oreGlow.on()) ? s.emissiveStrength.f() : 0,
                s.emissive.on() ? s.glintGlow.f() : 0, 0, 0);
        // Frame counter and local wall-clock seconds.
        java.time.LocalTime now = java.time.LocalTime.now();
        // The counter wraps below 2^24, so every value stays exactly representable as a float.
        builder.putVec4(frames++ % 720720, now.toSecondOfDay() + now.getNano() / 1e9f, 0, 0);
        // Eye light: this frame's raw cell values in .xy, the eased pair in .zw.
        eyeLight(mc);
        builder.putVec4(eyeBlock, eyeSky, eyeBlockSmooth, eyeSkySmooth);
        // Player: night vision / blindness / darkness / spectator.
        net.minecraft.client.player.LocalPlayer p = mc.player;
        builder.putVec4(p != null && p.hasEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION) ? 1 : 0,
                p != null && p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS) ? 1 : 0,
                p != null && p.hasEffect(net.minecraft.world.effect.MobEffects.DARKNESS) ? 1 : 0,
                p != null && p.isSpectator() ? 1 : 0);
        // Gamma option.
        builder.putVec4(((Number) mc.options.gamma().get()).floatValue(), 0, 0, 0);
        // All MAX_LIGHTS entries are always written, with unused ones zero-filled, so the slots
        // after the lights keep fixed positions.
        for (int i = 0; i < MAX_LIGHTS; i++) {
            if (i < lights.size()) {
                LightScanner.Light l = lights.get(i);
                // Positions are camera-relative so that float precision holds far from the world
                // origin.
                builder.putVec4((float) (l.x() - cam.pos.x), (float) (l.y() - cam.pos.y), (float) (l.z() - cam.pos.z),
                        l.sky() ? -l.radius() : l.radius()); // negative = sky light
                builder.putVec4(l.r(), l.g(), l.b(), l.level() / 15f);
            } else {
                builder.putVec4(0, 0, 0, 0);
                builder.putVec4(0, 0, 0, 0);
            }
        }

        // vec4 184..192: previous frame's projection + view (column-major), then its camera position.
        mat(builder, prevProj);
        mat(builder, prevView);
        builder.putVec4(prevCam.x, prevCam.y, prevCam.z, 0);

        // vec4 193: days passed, time of day, day fraction and end flash.
        long dayTime = mc.level != null ? Math.floorMod(mc.level.getOverworldClockTime(), 24000L) : 6000L;
        // This is the sun angle in turns, shifted by a quarter and wrapped into [0, 1). For
        // example, sunAngle 0 gives 0.25, pi gives 0.75, and -0.3 turns wrap to 0.95.
        float ofSunAngle = (float) (((sky.sunAngle / (2 * Math.PI) + 0.25) % 1.0 + 1.0) % 1.0);
        builder.putVec4(lvl.gameTime / 24000L, dayTime, ofSunAngle, sky.endFlashIntensity);

        // vec4 194..195 reserved, then 196..213: shadow matrices and the sun in view and world space.
        for (int i = 0; i < 2; i++) builder.putVec4(0, 0, 0, 0);
        ShadowPass.Settings shadow = GBuffers.shadowSettings();
        // update() must run before the four ShadowPass matrices below are read.
        ShadowPass.update(shadow, cam.pos.x, cam.pos.y, cam.pos.z, ofSunAngle);
        mat(builder, ShadowPass.view);
        mat(builder, ShadowPass.viewInv);
        mat(builder, ShadowPass.proj);
        mat(builder, ShadowPass.projInv);
        Vector3f packSun = ShadowPass.sunWorld(sky.sunAngle, shadow.sunPathRotation());
        Vector3f packSunView = view.transformDirection(new Vector3f(packSun));
        builder.putVec4(packSunView.x, packSunView.y, packSunView.z, 0);
        builder.putVec4(packSun.x, packSun.y, packSun.z, 0);

        // Keep this frame's values for the next frame.
        prevProj.set(proj);
        prevView.set(view);
        prevCam.set((float) cam.pos.x, (float) cam.pos.y, (float) cam.pos.z);
    }

    private static final long start = System.nanoTime();
}
