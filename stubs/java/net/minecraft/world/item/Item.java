// Stand-in for Minecraft 1.20.4's Item: an id, a description id and a max stack size.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    private final ResourceLocation id;
    private final int maxStackSize;

    public Item(ResourceLocation id, int maxStackSize) {
        this.id = id;
        this.maxStackSize = maxStackSize;
    }

    public static <T extends Item> T register(T item) {
        return BuiltInRegistries.ITEM.register(item);
    }

    public ResourceLocation id() {
        return id;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public String getDescriptionId() {
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    /** What a right click with the item in hand does; plain items do nothing. */
    public void use(Level level, Player player, InteractionHand hand) {
    }

    @Override
    public String toString() {
        return id.getPath();
    }
}
