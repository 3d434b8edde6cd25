// Stand-in for Minecraft 1.20.4's InventoryMenu: result 0, grid 1-4, armor 5-8, inventory 9-44, offhand 45.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends RecipeBookMenu<CraftingContainer> {
    public final boolean active;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0, owner, menu -> new TransientCraftingContainer(menu, 2, 2));
        this.active = active;
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                addSlot(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
            }
        }
        for (int i = 0; i < 4; i++) {
            // Any item fits these plain slots; the game takes only matching armor.
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                addSlot(new Slot(inventory, x + (y + 1) * 9, 8 + x * 18, 84 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            addSlot(new Slot(inventory, x, 8 + x * 18, 142));
        }
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public int getResultSlotIndex() {
        return 0;
    }

    /** The result, grid, armor and offhand go to the inventory; main and hotbar trade places. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == 0) {
            return quickMove(player, index, 9, 45, true);
        }
        if (index < 9 || index == 45) {
            return quickMove(player, index, 9, 45, false);
        }
        // The game first moves armor to its empty armor slot; this stub skips that.
        return index < 36 ? quickMove(player, index, 36, 45, false) : quickMove(player, index, 9, 36, false);
    }
}
