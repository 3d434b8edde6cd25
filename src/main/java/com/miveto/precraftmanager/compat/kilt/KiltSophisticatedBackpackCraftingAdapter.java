/*
 * This crafting-container adapter, registered under the SOPHISTICATED_BACKPACK id, finds a
 * crafting grid in a menu. It checks three mod ids through the Fabric loader and may log what it
 * finds. It hands detection to SophisticatedGridAdapter only when Kilt and both Sophisticated mods
 * are loaded. Otherwise it reports no grid.
 */
package com.miveto.precraftmanager.compat.kilt;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedGridAdapter;
import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.container.CraftingContainerAdapter;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1703;

public final class KiltSophisticatedBackpackCraftingAdapter implements CraftingContainerAdapter {

    @Override
    public String id() {
        return "SOPHISTICATED_BACKPACK";
    }

    @Override
    public Optional<GridAccess> detect(class_1703 menu, boolean logDiagnostics) {
        boolean kiltLoaded = FabricLoader.getInstance().isModLoaded("kilt");
        boolean backpacksLoaded = FabricLoader.getInstance().isModLoaded("sophisticatedbackpacks");
        boolean coreLoaded = FabricLoader.getInstance().isModLoaded("sophisticatedcore");
        // The log line is written when any one of the three mods is loaded, so a partial install
        // still shows up in the diagnostics even though detection then returns empty.
        if (logDiagnostics && (kiltLoaded || backpacksLoaded || coreLoaded)) {
            PrecraftAcceleratorMod.LOGGER.info(
                    "PCA Fabric Kilt Sophisticated detector: kiltLoaded={} backpacksLoaded={} coreLoaded={} menu={} state=grid-detect-alpha",
                    kiltLoaded,
                    backpacksLoaded,
                    coreLoaded,
                    menu.getClass().getName());
        }
        // Only delegate when Kilt and both Sophisticated mods are present
        if (kiltLoaded && backpacksLoaded && coreLoaded) {
            // The delegate's Optional is returned unchanged, so it can still be empty when the
            // menu has no recognisable grid.
            return SophisticatedGridAdapter.detect(menu, logDiagnostics);
        }
        return Optional.empty();
    }
}
