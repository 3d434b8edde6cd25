/*
 * Looks up a recipe by id and keeps it only if it is a crafting recipe, plus thin accessors for a
 * holder's id and value.
 */
package com.miveto.precraftmanager.server;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

public final class RecipeAccess {
    private RecipeAccess() {
    }

    /**
     * Empty when the id is unknown or names another recipe type. The unchecked cast is guarded by
     * the instanceof filter before it.
     */
    public static Optional<RecipeHolder<CraftingRecipe>> crafting(RecipeManager manager, ResourceLocation id) {
        return manager.byKey(id)
            .filter(holder -> holder.value() instanceof CraftingRecipe)
            .map(holder -> (RecipeHolder<CraftingRecipe>) holder);
    }

    public static ResourceLocation id(RecipeHolder<CraftingRecipe> holder) {
        return holder.id();
    }

    public static CraftingRecipe value(RecipeHolder<CraftingRecipe> holder) {
        return holder.value();
    }
}
