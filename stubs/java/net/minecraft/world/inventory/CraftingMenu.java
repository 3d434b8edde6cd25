// Stand-in for Minecraft 1.20.4's CraftingMenu: result 0, grid 1-9, inventory 10-45.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends RecipeBookMenu<CraftingContainer> {
    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    /**
     * The access is not kept, so unlike the game this menu never checks for a crafting table near
     * the player.
     */
    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(containerId, inventory.player, menu -> new TransientCraftingContainer(menu, 3, 3));
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 124, 35));
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                addSlot(new Slot(craftSlots, x + y * 3, 30 + x * 18, 17 + y * 18));
            }
        }
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                addSlot(new Slot(inventory, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            addSlot(new Slot(inventory, x, 8 + x * 18, 142));
        }
    }

    @Override
    public int getResultSlotIndex() {
        return 0;
    }

    /** The result goes to the inventory; inventory stacks go to the grid first, then across inventory and hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == 0) {
            return quickMove(player, index, 10, 46, true);
        }
        if (index < 10) {
            return quickMove(player, index, 10, 46, false);
        }
        ItemStack moved = quickMove(player, index, 1, 10, false);
        if (!moved.isEmpty()) {
            return moved;
        }
        return index < 37 ? quickMove(player, index, 37, 46, false) : quickMove(player, index, 10, 37, false);
    }
}
