/*
 * Recognizes the player's own inventory menu and describes its crafting area as a sequential menu
 * grid labelled with this adapter's id.
 */
package com.miveto.precraftmanager.server.container;

import com.miveto.precraftmanager.server.GridAccess;

import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

public final class VanillaPlayerCraftingAdapter implements CraftingContainerAdapter {
    @Override
    public String id() {
        return "VANILLA_PLAYER_2X2";
    }

    @Override
    public Optional<GridAccess> detect(AbstractContainerMenu menu, boolean logDiagnostics) {
        // Any menu that is not an InventoryMenu gets empty, so the registry moves on to the next
        // adapter.
        if (!(menu instanceof InventoryMenu)) {
            return Optional.empty();
        }
        return Optional.of(GridAccess.menuSequential(1, 2, 2, true, 0, id()));
    }
}
