// Stand-in for Minecraft 1.20.4's Screenshot: nothing is rendered, so it writes a blank placeholder
// PNG of the frame's size under <game>/screenshots and reports its name.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_RGB), "png", file);
            messageConsumer.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException exception) {
            messageConsumer.accept(Component.translatable("screenshot.failure", exception.getMessage()));
        }
    }
}
