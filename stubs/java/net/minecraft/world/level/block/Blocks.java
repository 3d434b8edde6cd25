// Stand-in for Minecraft 1.20.4's Blocks: the blocks the project places.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block CRAFTING_TABLE = new Block("crafting_table");

    private Blocks() {
    }
}
