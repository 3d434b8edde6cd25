// Stand-in for Minecraft 1.20.4's Items: the items the tests, the start and the recipe data use.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * Only these items exist here, unlike Minecraft, which registers every vanilla item; the stack
     * sizes match the game's.
     */
    public static final Item AIR = of("air", 64);
    public static final Item STICK = of("stick", 64);
    public static final Item OAK_LOG = of("oak_log", 64);
    public static final Item OAK_PLANKS = of("oak_planks", 64);
    public static final Item BIRCH_LOG = of("birch_log", 64);
    public static final Item BIRCH_PLANKS = of("birch_planks", 64);
    public static final Item COAL = of("coal", 64);
    public static final Item CHARCOAL = of("charcoal", 64);
    public static final Item TORCH = of("torch", 64);
    public static final Item LADDER = of("ladder", 64);
    public static final Item CRAFTING_TABLE = of("crafting_table", 64);
    public static final Item CHEST = of("chest", 64);
    public static final Item COBBLESTONE = of("cobblestone", 64);
    public static final Item IRON_INGOT = of("iron_ingot", 64);
    public static final Item IRON_NUGGET = of("iron_nugget", 64);
    public static final Item IRON_BLOCK = of("iron_block", 64);
    public static final Item ENDER_PEARL = of("ender_pearl", 16);
    public static final Item ENDER_EYE = of("ender_eye", 64);
    public static final Item BLAZE_POWDER = of("blaze_powder", 64);
    public static final Item BAMBOO = of("bamboo", 64);
    public static final Item LANTERN = of("lantern", 64);
    public static final Item OAK_SIGN = of("oak_sign", 16);

    private Items() {
    }

    private static Item of(String path, int maxStackSize) {
        return Item.register(new Item(new ResourceLocation("minecraft", path), maxStackSize));
    }
}
