/*
 * Reports whether the Refined Storage mod is present in the loaded mod list, checked by its mod
 * id.
 */
package com.miveto.precraftmanager.compat.refinedstorage;

import net.neoforged.fml.ModList;

public final class RefinedStorageAvailability {
    public static final String MOD_ID = "refinedstorage";

    private RefinedStorageAvailability() {
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }
}
