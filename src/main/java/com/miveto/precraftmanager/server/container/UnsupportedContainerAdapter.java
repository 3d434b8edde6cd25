/*
 * Adapter that never recognizes any menu. detect always returns empty, and its id is
 * "UNSUPPORTED".
 */
package com.miveto.precraftmanager.server.container;

import com.miveto.precraftmanager.server.GridAccess;

import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class UnsupportedContainerAdapter implements CraftingContainerAdapter {
    @Override
    public String id() {
        return "UNSUPPORTED";
    }

    @Override
    public Optional<GridAccess> detect(AbstractContainerMenu menu, boolean logDiagnostics) {
        return Optional.empty();
    }
}
