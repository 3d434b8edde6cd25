/*
 * Static helpers look up recipes in a RecipeManager by id or by recipe instance, and return null
 * or an empty Optional instead of throwing when nothing matches. id() builds on the instance
 * lookup, and crafting() builds on the id lookup.
 */
package com.miveto.precraftmanager.util;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

public final class RecipeSupport {
    private RecipeSupport() {
    }

    public static Recipe<?> value(RecipeHolder<?> holder) {
        // A null holder gives null, so lookups that may fail can be chained.
        return holder == null ? null : holder.value();
    }

    public static RecipeHolder<?> holder(RecipeManager manager, ResourceLocation id) {
        // The Optional from byKey becomes null when the id is unknown.
        return manager.byKey(id).orElse(null);
    }

    // Only crafting recipes are searched; the match is by instance identity.
    public static RecipeHolder<?> holder(RecipeManager manager, Recipe<?> recipe) {
        if (recipe == null) {
            return null;
        }
        // Each call scans every crafting recipe, so an equal but distinct copy is not found.
        return manager.getAllRecipesFor(RecipeType.CRAFTING).stream()
                .filter(candidate -> candidate.value() == recipe)
                .findFirst()
                .orElse(null);
    }

    public static ResourceLocation id(RecipeManager manager, Recipe<?> recipe) {
        RecipeHolder<?> holder = holder(manager, recipe);
        // Null covers both a null recipe and one not found.
        return holder == null ? null : holder.id();
    }

    public static Optional<CraftingRecipe> crafting(RecipeManager manager, ResourceLocation id) {
        RecipeHolder<?> holder = holder(manager, id);
        // A known id whose recipe is not a CraftingRecipe gives the same empty result as an
        // unknown id.
        return holder != null && holder.value() instanceof CraftingRecipe recipe
                ? Optional.of(recipe)
                : Optional.empty();
    }
}
