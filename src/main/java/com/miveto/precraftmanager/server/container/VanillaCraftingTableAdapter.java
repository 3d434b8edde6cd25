/*
 * Recognizes the vanilla crafting table menu and describes it as a sequential menu grid labelled
 * with this adapter's id.
 */
package com.miveto.precraftmanager.server.container;

import com.miveto.precraftmanager.server.GridAccess;

import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;

public final class VanillaCraftingTableAdapter implements CraftingContainerAdapter {
    @Override
    public String id() {
        return "VANILLA_CRAFTING_TABLE_3X3";
    }

    @Override
    public Optional<GridAccess> detect(AbstractContainerMenu menu, boolean logDiagnostics) {
        // Any menu that is not a CraftingMenu gets empty, so the registry moves on to the next
        // adapter.
        if (!(menu instanceof CraftingMenu)) {
            return Optional.empty();
        }
        return Optional.of(GridAccess.menuSequential(1, 3, 3, true, 0, id()));
    }
}
