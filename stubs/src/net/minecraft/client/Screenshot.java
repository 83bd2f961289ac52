// Stand-in for the game's net.minecraft.client.Screenshot: holds only what this project calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.network.chat.Component;

/** Writes a blank PNG under gameDir/screenshots where the game writes the frame. */
public class Screenshot {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /** A window-sized shot under a time-stamped name. */
    public static void grab(Minecraft mc, boolean silent) {
        Window w = mc.getWindow();
        Path dir = mc.gameDirectory.toPath().resolve("screenshots");
        String base = LocalDateTime.now().format(STAMP);
        Path file = dir.resolve(base + ".png");
        for (int i = 1; Files.exists(file); i++) file = dir.resolve(base + "_" + i + ".png");
        write(file, w.getWidth(), w.getHeight(), m -> {});
    }

    /** A shot of the target's size, divided by downscale, under the given name. */
    public static void grab(File gameDir, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        int d = Math.max(1, downscale);
        Window w = Minecraft.getInstance().getWindow();
        int width = target != null && target.width > 0 ? target.width : w.getWidth();
        int height = target != null && target.height > 0 ? target.height : w.getHeight();
        write(gameDir.toPath().resolve("screenshots").resolve(name), Math.max(1, width / d), Math.max(1, height / d), callback);
    }

    private static void write(Path file, int width, int height, Consumer<Component> callback) {
        try (NativeImage img = new NativeImage(width, height, true)) {
            Files.createDirectories(file.getParent());
            img.writeToFile(file);
            // The game reports a translated success message with a clickable file name; this stub
            // sends the bare file name, or the exception's message on failure.
            callback.accept(Component.literal(file.getFileName().toString()));
        } catch (IOException e) {
            callback.accept(Component.literal(e.getMessage()));
        }
    }
}
