// Stand-in for Minecraft 1.20.4's RecipeType.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>() {
        @Override
        public String toString() {
            return "crafting";
        }
    };
}
