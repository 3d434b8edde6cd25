/*
 * Plugs Refined Storage crafting grid detection into the crafting container adapter interface by
 * delegating detection to the menu bridge; the id string returned here matches the source name the
 * bridge writes into GridAccess.
 */
package com.miveto.precraftmanager.compat.refinedstorage;

import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.container.CraftingContainerAdapter;

import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class RefinedStorageCraftingGridAdapter implements CraftingContainerAdapter {
    @Override
    public String id() {
        return "REFINED_STORAGE_CRAFTING_GRID";
    }

    @Override
    public Optional<GridAccess> detect(AbstractContainerMenu menu, boolean logDiagnostics) {
        return RefinedStorageCraftingGridMenuBridge.grid(menu, logDiagnostics);
    }
}
