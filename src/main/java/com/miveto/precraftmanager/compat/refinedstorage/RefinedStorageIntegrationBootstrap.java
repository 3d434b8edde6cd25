/*
 * Holds one shared Refined Storage crafting grid adapter, created when the class initializes, and
 * hands that same instance to every caller.
 */
package com.miveto.precraftmanager.compat.refinedstorage;

import com.miveto.precraftmanager.server.container.CraftingContainerAdapter;

public final class RefinedStorageIntegrationBootstrap {
    private static final CraftingContainerAdapter CRAFTING_GRID_ADAPTER = new RefinedStorageCraftingGridAdapter();

    private RefinedStorageIntegrationBootstrap() {
    }

    public static CraftingContainerAdapter craftingGridAdapter() {
        return CRAFTING_GRID_ADAPTER;
    }
}
