/*
 * Picks grid access for an open menu by asking a fixed list of adapters in turn.
 */
package com.miveto.precraftmanager.server.container;

import com.miveto.precraftmanager.compat.refinedstorage.RefinedStorageIntegrationBootstrap;
import com.miveto.precraftmanager.server.GridAccess;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class CraftingContainerAdapterRegistry {
    /**
     * Order matters: the first adapter whose detect returns a grid wins, so earlier entries take
     * precedence when more than one could match.
     */
    private static final List<CraftingContainerAdapter> SUPPORTED_ADAPTERS = List.of(
        new VanillaPlayerCraftingAdapter(),
        new VanillaCraftingTableAdapter(),
        new SophisticatedBackpackCraftingAdapter(),
        RefinedStorageIntegrationBootstrap.craftingGridAdapter()
    );

    private CraftingContainerAdapterRegistry() {
    }

    public static Optional<GridAccess> supportedGrid(AbstractContainerMenu menu, boolean logDiagnostics) {
        for (CraftingContainerAdapter adapter : SUPPORTED_ADAPTERS) {
            // logDiagnostics is passed to every adapter tried. An empty result from all of them
            // gives empty.
            Optional<GridAccess> grid = adapter.detect(menu, logDiagnostics);
            if (grid.isPresent()) {
                return grid;
            }
        }
        return Optional.empty();
    }
}
