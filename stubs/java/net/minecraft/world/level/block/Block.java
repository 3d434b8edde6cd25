// Stand-in for Minecraft 1.20.4's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState;

    public Block(String name) {
        this.name = name;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /**
     * The namespace is fixed to minecraft, unlike Minecraft's registry-key lookup.
     */
    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}
