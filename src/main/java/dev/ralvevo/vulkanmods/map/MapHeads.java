/*
 * Renders entity poses offscreen into per-size texture atlases and draws them as framed GUI quads.
 * Each `draw` call maps a caller id to a pose key and gives that key an atlas cell on first use.
 * It queues a `Job` for that cell and emits three blits that sample the atlas. `onGuiRender` later
 * drains the queued jobs: each pose is rendered into the atlas's temporary colour/depth target and
 * copied into its cell. All state is static and shared, and it is discarded whenever the client
 * level changes.
 */
package dev.ralvevo.vulkanmods.map;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralvevo.vulkanmods.mixin.GuiGraphicsExtractorAccessor;
import dev.ralvevo.vulkanmods.mixin.GuiRendererAccessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionfc;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.slf4j.LoggerFactory;

public final class MapHeads {
   private static final int ATLAS = 1024;

   private MapHeads() {
   }

   private static final Vector4f CLEAR = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
   private static final Vector4f WHITE = new Vector4f(1.0f, 1.0f, 1.0f, 1.0f);

   /**
    * `key` decides which atlas cell a pose reuses; `scale`, `translation` and `rotation` are
    * applied in that order around the cell centre when rendering.
    */
   public record Pose(String key, EntityRenderState state, float scale, Vector3fc translation, Quaternionfc rotation) {
   }

   /**
    * A grid of equal `w` by `h` cells for one pixel size, plus one temporary colour and depth
    * target of the same size that each head is rendered into before being copied to its cell.
    */
   private static final class Atlas {
      final int w;
      final int h;
      final int cols;
      final int rows;
      GpuTexture texture;
      GpuTextureView view;
      /**
       * Maps a pose key to its cell index; index i sits at column i % cols and row i / cols.
       */
      final Map<String, Integer> slots = new HashMap<>();
      // slot 0 is a plain white tile used for the frame and background quads
      int next = 1;
      /**
       * Once set, `ensure` never retries for this instance; only `clear` dropping the atlas allows
       * a fresh attempt.
       */
      boolean failed;
      GpuTexture tmp;
      GpuTexture tmpDepth;
      GpuTextureView tmpView;
      GpuTextureView tmpDepthView;

      Atlas(int w, int h) {
         this.w = w;
         this.h = h;
         // For example, 96-pixel cells give 1024 / 96 = 10 columns; `Math.max` keeps at least one
         // column even if `w` exceeded 1024.
         this.cols = Math.max(1, 1024 / w);
         this.rows = Math.max(1, 1024 / h);
      }

      /**
       * Lazily creates the GPU resources and returns whether `texture` and `view` are usable; it
       * also prepares the white tile.
       */
      boolean ensure() {
         if (this.texture != null) {
            return true;
         }
         if (this.failed) {
            return false;
         }

         try {
            GpuDevice dev = RenderSystem.getDevice();
            this.tmp = dev.createTexture(() -> "VulkanMods map head", 15, GpuFormat.RGBA8_UNORM, this.w, this.h, 1, 1);
            this.tmpView = dev.createTextureView(this.tmp);
            this.tmpDepth = dev.createTexture(() -> "VulkanMods map head depth", 9, GpuFormat.D32_FLOAT, this.w, this.h, 1, 1);
            this.tmpDepthView = dev.createTextureView(this.tmpDepth);
            GpuTexture atlas = dev.createTexture(() -> "VulkanMods map heads", 13, GpuFormat.RGBA8_UNORM, this.cols * this.w, this.rows * this.h, 1, 1);

            CommandEncoder enc = dev.createCommandEncoder();
            // The atlas starts transparent; the temp target is filled white and copied into cell 0
            // to form the white tile.
            enc.clearColorTexture(atlas, CLEAR);
            enc.clearColorTexture(this.tmp, WHITE);
            enc.copyTextureToTexture(this.tmp, atlas, 0, 0, 0, 0, 0, this.w, this.h);
            this.view = dev.createTextureView(atlas);
            this.texture = atlas;
            return true;
         } catch (RuntimeException e) {
            LoggerFactory.getLogger("VulkanMods").warn("Map head atlas {}x{} failed", this.w, this.h, e);
            // Releases whatever was created before the exception.
            this.close();
            this.failed = true;
            this.next = 0;
            return false;
         }
      }

      /**
       * Closes views before their textures and ignores close errors so every resource gets an
       * attempt; resetting `next` to 1 keeps cell 0 reserved.
       */
      void close() {
         for (AutoCloseable c : new AutoCloseable[]{this.view, this.texture, this.tmpView, this.tmp, this.tmpDepthView, this.tmpDepth}) {
            try {
               if (c != null) {
                  c.close();
               }
            } catch (Exception e) {
            }
         }

         this.tmpDepth = null;
         this.tmp = null;
         this.texture = null;
         this.tmpDepthView = null;
         this.tmpView = null;
         this.view = null;
         this.slots.clear();
         this.next = 1;
      }
   }

   /**
    * One pending render of `pose` into cell `slot` of `atlas`.
    */
   private record Job(Atlas atlas, int slot, Pose pose) {
   }

   /**
    * Keyed by pixel width in the high 32 bits and height in the low bits, e.g. 96x64 gives (96L <<
    * 32) | 64.
    */
   private static final Long2ObjectOpenHashMap<Atlas> ATLASES = new Long2ObjectOpenHashMap();
   /**
    * Caller id to pose key, so the pose supplier is only called for unseen ids or keys lacking a
    * cell.
    */
   private static final Int2ObjectOpenHashMap<String> KEYS = new Int2ObjectOpenHashMap();
   /**
    * Filled by `draw` and drained by `onGuiRender`.
    */
   private static final List<Job> JOBS = new ArrayList<>();
   private static final SubmitNodeStorage STORAGE = new SubmitNodeStorage();
   private static final Projection PROJECTION = new Projection();
   private static ProjectionMatrixBuffer projectionBuffer;
   private static ClientLevel level;
   /**
    * Stops a nested `onGuiRender` call from starting a second flush while `JOBS` is being
    * iterated.
    */
   private static boolean flushing;
   /**
    * Resolved on the first `scissor` call and reused afterwards.
    */
   private static MethodHandle stackGetter;
   private static MethodHandle peek;

   /**
    * Returns false, drawing nothing, when the pixel size is outside 1..1024, the supplier gives
    * null, the atlas is full, or GPU setup failed; otherwise it queues three quads.
    */
   public static boolean draw(GuiGraphicsExtractor g, Minecraft mc, int id, int x0, int y0, int x1, int y1, int color, Supplier<Pose> pose) {
      // Cached cells and keys belong to the previous level, so everything is closed and dropped.
      if (mc.level != level) {
         clear();
      }

      level = mc.level;
      int gs = mc.gameRenderer.gameRenderState().windowRenderState.guiScale;
      // Size in real pixels, e.g. a 32x32 GUI-unit box at GUI scale 3 becomes 96x96.
      int w = (x1 - x0) * gs;
      int hp = (y1 - y0) * gs;
      if (w > 0 && hp > 0 && w <= 1024 && hp <= 1024) {
         Atlas a = ATLASES.computeIfAbsent((long)w << 32 | hp, k -> new Atlas(w, hp));
         String key = KEYS.get(id);
         Pose p = null;
         if (key == null) {
            p = pose.get();
            if (p == null) {
               return false;
            }

            key = p.key();
            KEYS.put(id, key);
         }

         Integer slot = a.slots.get(key);
         if (slot == null) {
            // With 10x10 cells this allows slots 1 to 99, since slot 0 is the white tile.
            if (a.next >= a.cols * a.rows) {
               return false;
            }

            if (p == null) {
               p = pose.get();
            }

            if (p == null) {
               return false;
            }

            // Runs only after a free cell and a pose are confirmed, so no GPU memory is allocated
            // for a request that would fail anyway.
            if (!a.ensure()) {
               return false;
            }

            // The cell is only reserved here; its image is rendered when `onGuiRender` drains the
            // job.
            slot = a.next++;
            a.slots.put(key, slot);
            JOBS.add(new Job(a, slot, p));
         }

         // Cell origin, e.g. slot 13 with 10 columns and w = 96 gives sx = 3 * 96 = 288 and sy = 1
         // * 96 = 96.
         int sx = slot % a.cols * w;
         int sy = slot / a.cols * hp;
         float aw = a.cols * w;
         float ah = a.rows * hp;
         GuiRenderState st = ((GuiGraphicsExtractorAccessor)g).vulkanmods$state();
         TextureSetup tex = TextureSetup.singleTexture(a.view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
         // Null when the reflective lookup throws.
         ScreenRectangle sc = scissor(g);
         // UV of the centre of the white slot 0, used for solid-colour quads
         float wu = w / 2.0F / aw;
         float wv = hp / 2.0F / ah;
         // A one-pixel frame in the caller's colour with alpha forced opaque; it and the
         // background both sample only the white tile, so the vertex colour is what shows.
         st.addGuiElement(new BlitRenderState(
            RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, tex, new Matrix3x2f(), x0 - 1, y0 - 1, x1 + 1, y1 + 1, wu, wu, wv, wv, 0xFF000000 | color, sc
         ));
         st.addGuiElement(
            new BlitRenderState(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, tex, new Matrix3x2f(), x0, y0, x1, y1, wu, wu, wv, wv, -15066590, sc)
         );
         // The v values are passed bottom-then-top, which flips the cell vertically when blitted.
         st.addGuiElement(
            new BlitRenderState(
               RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
               tex,
               new Matrix3x2f(),
               x0,
               y0,
               x1,
               y1,
               sx / aw,
               (sx + w) / aw,
               (sy + hp) / ah,
               sy / ah,
               -1,
               sc
            )
         );
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads the private `scissorStack` of `GuiGraphicsExtractor` and calls its `peek` through
    * cached method handles; any `Throwable` results in null.
    */
   private static ScreenRectangle scissor(GuiGraphicsExtractor g) {
      try {
         if (stackGetter == null) {
            Field f = GuiGraphicsExtractor.class.getDeclaredField("scissorStack");
            f.setAccessible(true);
            Method peekM = f.getType().getDeclaredMethod("peek");
            peekM.setAccessible(true);
            MethodHandles.Lookup l = MethodHandles.lookup();
            peek = l.unreflect(peekM);
            stackGetter = l.unreflectGetter(f);
         }

         return (ScreenRectangle)peek.invoke(stackGetter.invoke(g));
      } catch (Throwable t) {
         return null;
      }
   }

   /**
    * Closes each atlas's GPU resources before dropping the maps and pending jobs.
    */
   private static void clear() {
      for (Atlas a : ATLASES.values()) {
         a.close();
      }

      ATLASES.clear();
      KEYS.clear();
      JOBS.clear();
   }

   /**
    * The `finally` block empties `JOBS` even if rendering throws, so a job is never replayed on a
    * later frame.
    */
   public static void onGuiRender(GuiRenderer r) {
      if (!flushing && !JOBS.isEmpty()) {
         flushing = true;

         try {
            render(((GuiRendererAccessor)r).vulkanmods$dispatcher());
         } finally {
            JOBS.clear();
            flushing = false;
         }
      }
   }

   /**
    * For each job: clear the temp target, set an orthographic projection sized to the cell, submit
    * the entity state, render the features into the temp target, then copy it into the cell.
    */
   private static void render(FeatureRenderDispatcher fr) {
      Minecraft mc = Minecraft.getInstance();
      int gs = mc.gameRenderer.gameRenderState().windowRenderState.guiScale;
      if (projectionBuffer == null) {
         projectionBuffer = new ProjectionMatrixBuffer("VulkanMods map heads");
      }

      CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
      Matrix4fStack mv = RenderSystem.getModelViewStack();

      for (Job job : JOBS) {
         Atlas a = job.atlas;
         // Skips jobs whose atlas was closed or never finished `ensure`.
         if (a.texture != null && a.tmp != null) {
            enc.clearColorAndDepthTextures(a.tmp, CLEAR, a.tmpDepth, 0.0);
            PROJECTION.setupOrtho(-1000.0F, 1000.0F, a.w, a.h, true);
            RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(PROJECTION), ProjectionType.ORTHOGRAPHIC);
            Pose p = job.pose;
            mv.pushMatrix();

            try {
               PoseStack ps = new PoseStack();
               // The origin moves to the cell centre, then the pose is scaled by GUI scale times
               // pose scale, e.g. 3 * 20 = 60, with z negated.
               ps.translate(a.w / 2.0F, a.h / 2.0F, 0.0F);
               float s = gs * p.scale();
               ps.scale(s, s, -s);
               mc.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
               ps.translate(p.translation().x(), p.translation().y(), p.translation().z());
               ps.rotate(p.rotation());
               p.state().lightCoords = 15728880;
               mc.getEntityRenderDispatcher().submit(p.state(), new CameraRenderState(), 0.0, 0.0, 0.0, ps, STORAGE);

               // Try-with-resources closes the prepared frame and the pass before the copy below
               // is recorded.
               try (
                  FeatureRenderDispatcher.PreparedFrame pf = fr.prepareFrame(STORAGE);
                  RenderPass pass = enc.createRenderPass(() -> "VulkanMods map head", a.tmpView, Optional.empty(), a.tmpDepthView, OptionalDouble.empty());
               ) {
                  RenderSystem.bindDefaultUniforms(pass);
                  FeatureRenderDispatcher.renderAllFeatures(pass, pf);
               }

               int sx = job.slot % a.cols * a.w;
               int sy = job.slot / a.cols * a.h;
               enc.copyTextureToTexture(a.tmp, a.texture, 0, sx, sy, 0, 0, a.w, a.h);
            } catch (RuntimeException e) {
               // Drops the key's mapping so a later `draw` queues a new job in a new cell; this
               // cell is not handed out again because `next` is not lowered.
               a.slots.values().remove(job.slot);
            } finally {
               // Balances `pushMatrix` whether the job succeeded or failed.
               mv.popMatrix();
            }
         }
      }
   }
}
