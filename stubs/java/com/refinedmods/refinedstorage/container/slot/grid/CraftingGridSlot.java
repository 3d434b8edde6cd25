// Stand-in for Refined Storage's crafting matrix slot of a grid menu (1.20.4).
package com.refinedmods.refinedstorage.container.slot.grid;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.Slot;

public class CraftingGridSlot extends Slot {
    public CraftingGridSlot(CraftingContainer matrix, int slot, int x, int y) {
        super(matrix, slot, x, y);
    }
}
