// Stand-in for Minecraft 1.20.4's GuiGraphics: draws nothing, but keeps a line for everything a
// frame drew so that the start can print it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    public List<String> drawn() {
        return drawn;
    }

    /**
     * The texture offsets and texture size are not recorded.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add("blit " + texture + " at " + x + "," + y + " size " + width + "x" + height);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add(String.format("fill %d,%d to %d,%d color %08X", minX, minY, maxX, maxY, color));
    }

    /**
     * The font and color are ignored.
     */
    public void drawString(Font font, String text, int x, int y, int color) {
        drawn.add("text \"" + text + "\" at " + x + "," + y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        drawn.add("tooltip at " + mouseX + "," + mouseY + ": " + String.join(" | ", lines.stream().map(Component::getString).toList()));
    }
}
