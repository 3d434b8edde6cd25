// Stand-in for Refined Storage's crafting result slot of a grid menu (1.20.4): taking the result
// uses up one of each matrix stack.
package com.refinedmods.refinedstorage.container.slot.grid;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;

public class ResultCraftingGridSlot extends ResultSlot {
    public ResultCraftingGridSlot(Player player, CraftingContainer matrix, Container result, int slot, int x, int y) {
        super(player, matrix, result, slot, x, y);
    }
}
