// Part of the host stand-in: the screen of an open container menu; closing it closes the menu.
package standin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreen extends Screen {
    private final AbstractContainerMenu menu;

    public MenuScreen(AbstractContainerMenu menu, Component title) {
        super(title);
        this.menu = menu;
    }

    /**
     * Draws one text line naming the menu, where Minecraft's container screens draw the slots and
     * their items.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(minecraft.font, title.getString() + " menu #" + menu.containerId + " with " + menu.slots.size() + " slots", 0, 0, 0x404040);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
