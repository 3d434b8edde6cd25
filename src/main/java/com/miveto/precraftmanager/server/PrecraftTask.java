/*
 * Runs a PrecraftPlan on the server one craft per call to tick, and returns true once the task is
 * finished, cancelled or failed. The step index and remaining run count track progress through the
 * plan's steps in order. When all steps are done, it reports the final recipe's execution and
 * output totals, and for partial plans it rechecks what is still missing with a fresh
 * PrecraftPlanner. It does not itself run the final recipe.
 */
package com.miveto.precraftmanager.server;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class PrecraftTask {
	private final int containerId;
	private final PrecraftPlan plan;
	private final GridAccess grid;
	private int stepIndex;
	/**
	 * Runs left in the current step. It starts at the first step's runs, or at 0 for an empty
	 * plan, which goes straight to completion.
	 */
	private int remainingRuns;

	public PrecraftTask(int containerId, PrecraftPlan plan, GridAccess grid) {
		this.containerId = containerId;
		this.plan = plan;
		this.grid = grid;
		this.remainingRuns = plan.steps().isEmpty() ? 0 : plan.steps().get(0).runs();
	}

	public boolean tick(ServerPlayer player) {
		try {
			// A different open container ends the task with a cancel message.
			if (player.containerMenu.containerId != this.containerId) {
				player.displayClientMessage(Component.translatable("precraft_accelerator.message.cancelled_container_closed"), false);
				return true;
			}

			List<PrecraftPlan.CraftStep> steps = this.plan.steps();
			if (this.stepIndex < steps.size()) {
				PrecraftPlan.CraftStep step = steps.get(this.stepIndex);
				// Recipes are looked up by id on each tick; an id that no longer resolves ends the
				// task with no_recipe.
				RecipeHolder<CraftingRecipe> recipe = RecipeAccess.crafting(player.server.getRecipeManager(), step.recipeId())
						.orElse(null);
				if (recipe == null) {
					throw new PlanException(Component.translatable("precraft_accelerator.message.no_recipe", step.recipeId().toString()));
				}
				InventoryOperations.craftOnce(player, recipe);
				this.remainingRuns--;
				// After the last run of a step, the next step's count is loaded, or 0 past the
				// end.
				if (this.remainingRuns <= 0) {
					this.stepIndex++;
					this.remainingRuns = this.stepIndex < steps.size() ? steps.get(this.stepIndex).runs() : 0;
				}
				return false;
			}

			RecipeHolder<CraftingRecipe> recipe = RecipeAccess.crafting(player.server.getRecipeManager(), this.plan.finalRecipeId())
					.orElse(null);
			if (recipe == null) {
				throw new PlanException(Component.translatable("precraft_accelerator.message.no_recipe", this.plan.finalRecipeId().toString()));
			}
			CraftingRecipe finalRecipe = recipe.value();
			ItemStackSummary summary = new ItemStackSummary(finalRecipe.getResultItem(player.level().registryAccess()).getCount(),
					this.plan.finalExecutions());
			player.displayClientMessage(Component.translatable("precraft_accelerator.message.complete",
					summary.executions(), summary.outputs()), false);
			if (this.plan.recheckMissingOnCompletion()) {
				Component latestMissing = new PrecraftPlanner(player, this.grid).missingSummaryOrNull(finalRecipe,
						this.plan.finalExecutions());
				if (latestMissing != null) {
					player.displayClientMessage(Component.translatable("precraft_accelerator.message.craft_missing",
							latestMissing), false);
				}
			}
			return true;
		} catch (PlanException exception) {
			player.displayClientMessage(exception.component(), false);
			return true;
		} catch (RuntimeException exception) {
			player.displayClientMessage(Component.translatable("precraft_accelerator.message.failed"), false);
			return true;
		}
	}

	/**
	 * outputs is output per run times executions, so 4 per run at 3 executions gives 12.
	 */
	private record ItemStackSummary(int outputCount, int executions) {
		int outputs() {
			return outputCount() * executions();
		}
	}
}
