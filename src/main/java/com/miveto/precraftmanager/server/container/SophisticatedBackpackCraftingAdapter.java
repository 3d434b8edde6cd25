/*
 * Recognizes backpack crafting menus by handing detection, along with the logDiagnostics flag,
 * straight to SophisticatedGridAdapter. Its id is "SOPHISTICATED_BACKPACK".
 */
package com.miveto.precraftmanager.server.container;

import com.miveto.precraftmanager.compat.sophisticated.SophisticatedGridAdapter;
import com.miveto.precraftmanager.server.GridAccess;

import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class SophisticatedBackpackCraftingAdapter implements CraftingContainerAdapter {
    @Override
    public String id() {
        return "SOPHISTICATED_BACKPACK";
    }

    @Override
    public Optional<GridAccess> detect(AbstractContainerMenu menu, boolean logDiagnostics) {
        return SophisticatedGridAdapter.detect(menu, logDiagnostics);
    }
}
