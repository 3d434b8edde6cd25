// Stand-in for Minecraft 1.20.4's ShapelessRecipe: every ingredient once, anywhere in the grid.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(NonNullList<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(RegistryAccess registryAccess) {
        return result;
    }

    @Override
    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= ingredients.size();
    }

    @Override
    public boolean matches(CraftingContainer container, Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) {
                inputs.add(container.getItem(i));
            }
        }
        return inputs.size() == ingredients.size() && assign(inputs, 0, new boolean[inputs.size()]);
    }

    /** Finds a one-to-one pairing of ingredients and grid stacks. */
    private boolean assign(List<ItemStack> inputs, int ingredientIndex, boolean[] used) {
        if (ingredientIndex == ingredients.size()) {
            return true;
        }
        for (int i = 0; i < inputs.size(); i++) {
            if (!used[i] && ingredients.get(ingredientIndex).test(inputs.get(i))) {
                used[i] = true;
                if (assign(inputs, ingredientIndex + 1, used)) {
                    return true;
                }
                used[i] = false;
            }
        }
        return false;
    }
}
