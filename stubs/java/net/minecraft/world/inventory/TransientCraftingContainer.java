// Stand-in for Minecraft 1.20.4's TransientCraftingContainer: a crafting grid that tells its menu of every change.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final AbstractContainerMenu menu;
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public List<ItemStack> getItems() {
        return List.copyOf(items);
    }

    /**
     * Minecraft's setChanged here is empty; its setItem and removeItem tell the menu instead.
     */
    @Override
    public void setChanged() {
        if (menu != null) {
            menu.slotsChanged(this);
        }
    }
}
