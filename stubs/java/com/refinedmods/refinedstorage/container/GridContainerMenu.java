// Stand-in for Refined Storage's grid menu (1.20.4): a grid with its 3x3 crafting matrix, the
// result the game's recipes compute from it, and the player's inventory. Matrix 0-8, result 9,
// inventory 10-45. The stand-in has no network behind the grid, so closing returns the matrix to
// the player's inventory.
package com.refinedmods.refinedstorage.container;

import com.refinedmods.refinedstorage.container.slot.grid.CraftingGridSlot;
import com.refinedmods.refinedstorage.container.slot.grid.ResultCraftingGridSlot;

import java.util.Locale;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class GridContainerMenu extends AbstractContainerMenu {
    private final Grid grid;
    private final Player player;

    public GridContainerMenu(int containerId, Inventory inventory, GridType type) {
        super(containerId);
        this.player = inventory.player;
        this.grid = new Grid(type, new TransientCraftingContainer(this, 3, 3), new ResultContainer());
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                addSlot(new CraftingGridSlot(grid.getCraftingMatrix(), x + y * 3, 26 + x * 18, 106 + y * 18));
            }
        }
        addSlot(new ResultCraftingGridSlot(player, grid.getCraftingMatrix(), grid.getCraftingResult(), 0, 130, 124));
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                addSlot(new Slot(inventory, x + y * 9 + 9, 8 + x * 18, 174 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            addSlot(new Slot(inventory, x, 8 + x * 18, 232));
        }
    }

    public Grid getGrid() {
        return grid;
    }

    /** The result follows the matrix: the first crafting recipe that matches it, or nothing. */
    @Override
    public void slotsChanged(Container container) {
        if (container != grid.getCraftingMatrix()) {
            return;
        }
        Level level = player.level();
        grid.getCraftingResult().setItem(0, level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid.getCraftingMatrix(), level)
                .map(holder -> holder.value().assemble(grid.getCraftingMatrix(), level.registryAccess()))
                .orElse(ItemStack.EMPTY));
    }

    /** Matrix and result stacks go to the inventory (the result from the hotbar's end); inventory stacks between inventory and hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 10) {
            return quickMove(player, index, 10, 46, index == 9);
        }
        return index < 37 ? quickMove(player, index, 37, 46, false) : quickMove(player, index, 10, 37, false);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < grid.getCraftingMatrix().getContainerSize(); i++) {
            ItemStack stack = grid.getCraftingMatrix().removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                player.getInventory().placeItemBackInInventory(stack);
            }
        }
    }

    public enum GridType {
        CRAFTING,
        PATTERN;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The grid the menu shows: its type, crafting matrix and result. */
    public static final class Grid {
        private final GridType type;
        private final CraftingContainer craftingMatrix;
        private final ResultContainer craftingResult;

        Grid(GridType type, CraftingContainer craftingMatrix, ResultContainer craftingResult) {
            this.type = type;
            this.craftingMatrix = craftingMatrix;
            this.craftingResult = craftingResult;
        }

        public GridType getGridType() {
            return type;
        }

        public CraftingContainer getCraftingMatrix() {
            return craftingMatrix;
        }

        public ResultContainer getCraftingResult() {
            return craftingResult;
        }

        /** The stand-in grid has no network to lose power from, so it is always active. */
        public boolean isGridActive() {
            return true;
        }
    }
}
