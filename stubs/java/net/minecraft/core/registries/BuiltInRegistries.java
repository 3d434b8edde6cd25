// Stand-in for Minecraft 1.20.4's BuiltInRegistries: the item registry.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(new ResourceLocation("minecraft", "air"), Item::id);

    private BuiltInRegistries() {
    }
}
