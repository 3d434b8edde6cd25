/*
 * Server-side steps that put a recipe into the player's open crafting grid. craftOnce places one
 * set of ingredients and immediately moves the result into the inventory, while placeFinalRecipe
 * only fills the grid. Both require the open menu to be a RecipeBookMenu with an empty grid, and
 * both report problems as a PlanException carrying a translatable message.
 */
package com.miveto.precraftmanager.server;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class InventoryOperations {
    private InventoryOperations() {
    }

    /**
     * Checks run in order (supported grid, empty grid, non-empty result, room for the result)
     * before anything moves, so a failure among them changes nothing.
     */
    public static void craftOnce(ServerPlayer player, RecipeHolder<CraftingRecipe> holder) throws PlanException {
        CraftingRecipe recipe = holder.value();
        if (player.containerMenu instanceof RecipeBookMenu<?> menu) {
            GridAccess grid = GridAccess.forMenu(player.containerMenu)
                    .orElseThrow(() -> new PlanException(Component.translatable("precraft_accelerator.message.container_unsupported")));
            if (!grid.isEmpty(player.containerMenu)) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.grid_not_empty"));
            }
            ItemStack result = recipe.getResultItem(player.level().registryAccess()).copy();
            if (result.isEmpty()) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.no_recipe", holder.id().toString()));
            }
            if (!canFit(player.getInventory(), result)) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.inventory_full"));
            }
            menu.handlePlacement(false, holder, player);
            // Quick-moving from the result slot crafts and moves the output; an empty return means
            // the placement did not leave a craftable grid.
            ItemStack crafted = menu.quickMoveStack(player, menu.getResultSlotIndex());
            if (crafted.isEmpty()) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
            }
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        } else {
            throw new PlanException(Component.translatable("precraft_accelerator.message.container_unsupported"));
        }
    }

    public static void placeFinalRecipe(ServerPlayer player, RecipeHolder<CraftingRecipe> holder, GridAccess grid, int executions) throws PlanException {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu instanceof RecipeBookMenu<?> recipeBookMenu) {
            if (!grid.isEmpty(menu)) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.grid_not_empty"));
            }
            // Asks for maximum placement only when more than one execution is planned.
            recipeBookMenu.handlePlacement(executions > 1, holder, player);
            player.getInventory().setChanged();
            menu.broadcastChanges();
        } else {
            throw new PlanException(Component.translatable("precraft_accelerator.message.container_unsupported"));
        }
    }

    /**
     * Estimates room in the main inventory only: each empty slot counts as a full stack, and each
     * matching stack counts its free space. For 4 items with a stack size of 64 and a slot holding
     * 62, the match leaves 2, the next empty slot makes remaining negative, and the method returns
     * true.
     */
    private static boolean canFit(Inventory inventory, ItemStack stack) {
        int remaining = stack.getCount();
        for (ItemStack slotStack : inventory.items) {
            if (slotStack.isEmpty()) {
                remaining -= stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameTags(slotStack, stack)) {
                remaining -= Math.min(stack.getMaxStackSize() - slotStack.getCount(), remaining);
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }
}
