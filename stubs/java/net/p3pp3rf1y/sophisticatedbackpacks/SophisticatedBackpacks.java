// Stand-in for the Sophisticated Backpacks and Sophisticated Core mods as the host loads them: their
// mod ids and their items.
package net.p3pp3rf1y.sophisticatedbackpacks;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;

public final class SophisticatedBackpacks {
    public static final Item BACKPACK = Item.register(new BackpackItem());
    public static final Item CRAFTING_UPGRADE = Item.register(new Item(new ResourceLocation("sophisticatedbackpacks", "crafting_upgrade"), 1));

    private SophisticatedBackpacks() {
    }

    /** Registers the items (on first use of this class) and gives the mod ids to load. */
    public static List<String> load() {
        return List.of("sophisticatedcore", "sophisticatedbackpacks");
    }
}
