// Stand-in for NeoForge 1.20.4's ModList: the ids of the loaded mods, as the host loaded them.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Called by the host when it loads a mod. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
