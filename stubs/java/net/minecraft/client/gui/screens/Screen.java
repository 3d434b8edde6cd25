// Stand-in for Minecraft 1.20.4's Screen: a titled screen with widgets; the shift key state is the
// stand-in keyboard's.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Screen {
    private static boolean shiftDown;
    protected final Component title;
    protected final List<AbstractWidget> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    /** The stand-in keyboard. */
    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }

    public static boolean hasShiftDown() {
        return shiftDown;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        renderables.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderables.forEach(widget -> widget.render(graphics, mouseX, mouseY, partialTick));
    }

    /**
     * The first widget that takes the click ends the loop. The game's screen also makes it the
     * focused, dragged element, which is not done here.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : renderables) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void removed() {
    }
}
