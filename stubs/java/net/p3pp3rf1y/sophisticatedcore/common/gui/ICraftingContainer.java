// Stand-in for Sophisticated Core's ICraftingContainer: an upgrade container with a crafting grid.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.Slot;

public interface ICraftingContainer {
    /** The nine grid slots, then the result slot. */
    List<Slot> getRecipeSlots();

    CraftingContainer getCraftMatrix();

    void onCraftMatrixChanged(Container container);
}
