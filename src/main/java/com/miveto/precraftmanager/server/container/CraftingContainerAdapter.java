/*
 * Contract for recognizing a crafting menu: detect returns grid access for a menu the adapter
 * handles, or empty otherwise.
 */
package com.miveto.precraftmanager.server.container;

import com.miveto.precraftmanager.server.GridAccess;

import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface CraftingContainerAdapter {
    String id();

    Optional<GridAccess> detect(AbstractContainerMenu menu, boolean logDiagnostics);
}
