/*
 * Holds a crafting plan: the final recipe and how many times to run it, the ordered precraft steps
 * before it, and an optional completion warning. All fields are final, and the step list is copied
 * into an unmodifiable list.
 */
package com.miveto.precraftmanager.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;

public final class PrecraftPlan {
    private final ResourceLocation finalRecipeId;
    private final int finalExecutions;
    private final List<CraftStep> steps;
    private final Component completionWarning;
    private final boolean recheckMissingOnCompletion;

    public PrecraftPlan(ResourceLocation finalRecipeId, int finalExecutions, List<CraftStep> steps) {
        this(finalRecipeId, finalExecutions, steps, null);
    }

    /**
     * Supplying a warning turns on the completion recheck by default; a null warning leaves it
     * off.
     */
    public PrecraftPlan(ResourceLocation finalRecipeId, int finalExecutions, List<CraftStep> steps, Component completionWarning) {
        this(finalRecipeId, finalExecutions, steps, completionWarning, completionWarning != null);
    }

    public PrecraftPlan(ResourceLocation finalRecipeId, int finalExecutions, List<CraftStep> steps, Component completionWarning, boolean recheckMissingOnCompletion) {
        this.finalRecipeId = finalRecipeId;
        this.finalExecutions = finalExecutions;
        this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
        this.completionWarning = completionWarning;
        this.recheckMissingOnCompletion = recheckMissingOnCompletion;
    }

    public ResourceLocation finalRecipeId() {
        return finalRecipeId;
    }

    public int finalExecutions() {
        return finalExecutions;
    }

    public List<CraftStep> steps() {
        return steps;
    }

    public Component completionWarning() {
        return completionWarning;
    }

    public boolean recheckMissingOnCompletion() {
        return recheckMissingOnCompletion;
    }

    /**
     * True when any precraft step comes before the final recipe.
     */
    public boolean hasPrecraftSteps() {
        return !steps.isEmpty();
    }

    /**
     * One precraft step: a recipe id and how many times to run it.
     */
    public record CraftStep(ResourceLocation recipeId, int runs) {
    }

    /**
     * Pairs a recipe with the grid it is to be placed in.
     */
    public record Placement(CraftingRecipe recipe, GridAccess grid) {
    }
}
