/*
 * Builds a list of sub-crafts to run before a player's chosen crafting recipe, working on an
 * InventorySnapshot of the open menu, player inventory and grid so that no real item moves. plan
 * is the entry point: it fixes the execution count, by binary search when the maximum is asked
 * for. It then either plans every input recursively, all or nothing, or precrafts each distinct
 * input on its own and accepts a partial result. Recursive planning alternates between
 * ensureRecipeInputs and ensureIngredient, which take from stock first and pick a producing recipe
 * through chooseRecipe. chooseRecipe trial-plans each candidate on copies and ranks them with
 * RecipeScore. Candidate lists are cached per planner, so one instance serves one planning pass
 * over a fixed recipe set.
 */
package com.miveto.precraftmanager.server;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public final class PrecraftPlanner {
	/**
	 * Depth grows by two per nested recipe, one in ensureRecipeInputs and one in ensureIngredient,
	 * so about eight sub-recipe levels fit below the top recipe.
	 */
	private static final int MAX_DEPTH = 16;
	private final Player player;
	private final GridAccess grid;
	/**
	 * Only recipes the grid can place, sorted by id string; candidate lists keep this order, so it
	 * breaks score ties in chooseRecipe.
	 */
	private final List<RecipeHolder<CraftingRecipe>> craftingRecipes;
	private final RegistryAccess registryAccess;
	/**
	 * Maps the cacheKey of an ingredient to the recipes whose output satisfies it; candidatesFor
	 * fills it lazily.
	 */
	private final Map<String, List<RecipeHolder<CraftingRecipe>>> candidateCache = new HashMap<>();

	public PrecraftPlanner(Player player, GridAccess grid) {
		this.player = player;
		this.grid = grid;
		this.registryAccess = player.level().registryAccess();
		this.craftingRecipes = player.level().getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING).stream()
				.filter(holder -> grid.canPlace(holder.value())).sorted(Comparator.comparing(holder -> holder.id().toString())).toList();
	}

	/**
	 * Returns steps to run before the final recipe, or throws PlanException with a translated
	 * message when the grid is occupied or nothing can be planned.
	 */
	public PrecraftPlan plan(RecipeHolder<CraftingRecipe> finalRecipeHolder, boolean craftMaximum) throws PlanException {
		CraftingRecipe finalRecipe = finalRecipeHolder.value();
		ResourceLocation finalRecipeId = finalRecipeHolder.id();

		if (!grid.isEmpty(this.player.containerMenu)) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.grid_not_empty"));
		}

		// A search result of 0 means that even one execution cannot be planned.
		int executions = craftMaximum ? findMaximumExecutions(finalRecipe) : 1;
		if (executions <= 0) {
			InventorySnapshot snapshot = InventorySnapshot.fromMenu(this.player.containerMenu, this.player.getInventory(), this.grid);
			throw new PlanException(Component.translatable("precraft_accelerator.message.max_missing",
					missingSummary(finalRecipe, 1, snapshot)));
		}

		InventorySnapshot snapshot = InventorySnapshot.fromMenu(this.player.containerMenu, this.player.getInventory(), this.grid);
		// A placeable final recipe, or any maximum request, is planned all or nothing on a copy;
		// otherwise each input is precrafted independently, and the result may be partial.
		PlanResult result = (craftMaximum || this.grid.canPlace(finalRecipe))
				? planCompleteRecipeInputs(finalRecipe, executions, snapshot.copy(), craftMaximum)
				: planIndependentPrecraftInputs(finalRecipe, executions, snapshot);
		return new PrecraftPlan(finalRecipeId, executions, result.steps(), result.completionWarning(),
				result.recheckMissingOnCompletion());
	}

	/**
	 * Recursively plans every input for the given executions. On any failure the message lists the
	 * final recipe's direct ingredients that the live inventory lacks, not the deeper cause.
	 */
	private PlanResult planCompleteRecipeInputs(CraftingRecipe finalRecipe, int executions, InventorySnapshot snapshot,
			boolean craftMaximum) throws PlanException {
		List<PrecraftPlan.CraftStep> steps = new ArrayList<>();
		try {
			ensureRecipeInputs(finalRecipe, executions, snapshot, steps, new ArrayDeque<>(), 0);
			return new PlanResult(steps, null, false);
		} catch (PlanException exception) {
			String key = craftMaximum ? "precraft_accelerator.message.max_missing"
					: "precraft_accelerator.message.craft_missing";
			throw new PlanException(Component.translatable(key,
					missingSummary(finalRecipe, executions,
							InventorySnapshot.fromMenu(this.player.containerMenu, this.player.getInventory(), this.grid))));
		}
	}

	/**
	 * Handles each aggregated requirement on its own. An ingredient with no producing recipe is
	 * taken from stock or reported missing; the rest are crafted in one batch. Steps from
	 * successful batches are kept even when others fail. A result with both steps and missing
	 * items carries a warning, and only a result with no steps and something missing throws.
	 */
	private PlanResult planIndependentPrecraftInputs(CraftingRecipe finalRecipe, int executions,
			InventorySnapshot snapshot) throws PlanException {
		List<PrecraftPlan.CraftStep> steps = new ArrayList<>();
		List<Component> missing = new ArrayList<>();

		for (Requirement requirement : aggregateRequirements(finalRecipe, executions).values()) {
			if (candidatesFor(requirement.ingredient()).isEmpty()) {
				if (!snapshot.consume(requirement.ingredient(), requirement.amount())) {
					missing.add(describeIngredient(requirement.ingredient()));
				}
				continue;
			}

			// Planned on copies, so a batch that fails partway leaves no steps and no stock taken.
			InventorySnapshot attempt = snapshot.copy();
			List<PrecraftPlan.CraftStep> attemptSteps = new ArrayList<>();
			try {
				craftIngredientBatch(requirement.ingredient(), requirement.amount(), attempt, attemptSteps, new ArrayDeque<>(), 0);
				steps.addAll(attemptSteps);
				// Adopting the copy only on success carries the consumed inputs forward to later
				// requirements.
				snapshot = attempt;
			} catch (PlanException exception) {
				missing.add(describeIngredient(requirement.ingredient()));
			}
		}

		if (!missing.isEmpty()) {
			PrecraftAcceleratorMod.LOGGER.info("PCA independent precraft planned partial recipe={} steps={} missing={}",
					"final", steps.stream().map(step -> step.recipeId() + "x" + step.runs()).toList(),
					missing.stream().map(Component::getString).toList());
		}

		if (steps.isEmpty() && !missing.isEmpty()) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.craft_missing",
					joinComponents(missing)));
		}

		Component warning = missing.isEmpty() ? null : Component.translatable(
				"precraft_accelerator.message.craft_missing", joinComponents(missing));
		return new PlanResult(steps, warning, warning != null);
	}

	/**
	 * Merges slots whose ingredients share a cacheKey, in recipe order; each slot needs one item
	 * per execution. Example: three slots of the same ingredient at 2 executions give one
	 * Requirement of 6.
	 */
	private Map<String, Requirement> aggregateRequirements(CraftingRecipe recipe, int executions) {
		Map<String, Requirement> requirements = new LinkedHashMap<>();
		for (Ingredient ingredient : recipe.getIngredients()) {
			if (ingredient.isEmpty()) {
				continue;
			}
			String key = cacheKey(ingredient);
			Requirement existing = requirements.get(key);
			if (existing == null) {
				requirements.put(key, new Requirement(ingredient, executions));
				continue;
			}
			requirements.put(key, new Requirement(existing.ingredient(), existing.amount() + executions));
		}
		return requirements;
	}

	/**
	 * Crafts the whole requested amount of one requirement: runs is the amount divided by output
	 * per run, rounded up, so 10 needed at 4 per run gives 3 runs. Unlike ensureIngredient, it
	 * neither draws the target from stock nor adds the output to the snapshot; only the inputs
	 * consumed by the recursion change it.
	 */
	private void craftIngredientBatch(Ingredient ingredient, int amount, InventorySnapshot snapshot,
			List<PrecraftPlan.CraftStep> steps, ArrayDeque<ResourceLocation> path, int depth) throws PlanException {
		RecipeHolder<CraftingRecipe> holder = chooseRecipe(ingredient, snapshot, path, depth);
		CraftingRecipe recipe = holder.value();
		ItemStack result = recipe.getResultItem(this.registryAccess);
		int runs = (int) Math.ceil(amount / (double) result.getCount());
		ResourceLocation recipeId = holder.id();

		if (path.contains(recipeId)) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.recipe_loop",
					recipeId.toString()));
		}

		// The path holds the recipes on the current branch, so chooseRecipe skips them and a
		// recipe cannot feed itself.
		path.addLast(recipeId);
		ensureRecipeInputs(recipe, runs, snapshot, steps, path, depth + 1);
		path.removeLast();

		// Each step is appended after the steps for its own inputs, so the list is in execution
		// order.
		steps.add(new PrecraftPlan.CraftStep(recipeId, runs));
		ItemStack produced = result.copy();
		produced.setCount(result.getCount() * runs);
		PrecraftAcceleratorMod.LOGGER.info(
				"PCA independent precraft planned target={} candidate={} amount={} outputPerRun={} runs={} produced={}",
				describeIngredient(ingredient).getString(), recipeId, amount, result.getCount(), runs,
				produced.getCount());
	}

	/**
	 * Binary search over 0 to the grid limit. Rounding mid up keeps low moving when high is one
	 * above it; with a limit of 64 it first tries 32, then 48 or 16. The result is the true
	 * maximum where feasibility only drops as executions grow.
	 */
	private int findMaximumExecutions(CraftingRecipe finalRecipe) {
		int high = getGridExecutionLimit(finalRecipe);
		int low = 0;
		while (low < high) {
			int mid = (low + high + 1) / 2;
			if (canPlan(finalRecipe, mid)) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		return low;
	}

	/**
	 * Each slot holds one stack, so executions are capped at 64 and at the smallest max stack size
	 * among any slot's accepted items. Example: a slot accepting only an item that stacks to 16
	 * caps the result at 16. The result is never below 1, so the search always tries at least one
	 * execution.
	 */
	private int getGridExecutionLimit(CraftingRecipe recipe) {
		int limit = 64;
		for (Ingredient ingredient : recipe.getIngredients()) {
			if (ingredient.isEmpty()) {
				continue;
			}
			int slotLimit = 64;
			for (ItemStack stack : ingredient.getItems()) {
				if (!stack.isEmpty()) {
					slotLimit = Math.min(slotLimit, stack.getMaxStackSize());
				}
			}
			limit = Math.min(limit, slotLimit);
		}
		return Math.max(1, limit);
	}

	/**
	 * Each probe plans against a fresh snapshot of the live menu, so probes cannot affect each
	 * other; their steps are discarded.
	 */
	private boolean canPlan(CraftingRecipe recipe, int executions) {
		try {
			InventorySnapshot snapshot = InventorySnapshot.fromMenu(this.player.containerMenu, this.player.getInventory(), this.grid);
			ensureRecipeInputs(recipe, executions, snapshot, new ArrayList<>(), new ArrayDeque<>(), 0);
			return true;
		} catch (PlanException exception) {
			return false;
		}
	}

	/**
	 * Every non-empty slot needs executions items of its ingredient. Slots are handled in order
	 * against the shared snapshot, so earlier slots take stock and surplus first.
	 */
	private void ensureRecipeInputs(CraftingRecipe recipe, int executions, InventorySnapshot snapshot,
			List<PrecraftPlan.CraftStep> steps, ArrayDeque<ResourceLocation> path, int depth) throws PlanException {
		if (depth > MAX_DEPTH) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.depth_exceeded", MAX_DEPTH));
		}

		for (Ingredient ingredient : recipe.getIngredients()) {
			if (ingredient.isEmpty()) {
				continue;
			}
			ensureIngredient(ingredient, executions, snapshot, steps, path, depth + 1);
		}
	}

	private void ensureIngredient(Ingredient ingredient, int amount, InventorySnapshot snapshot,
			List<PrecraftPlan.CraftStep> steps, ArrayDeque<ResourceLocation> path, int depth) throws PlanException {
		if (snapshot.consume(ingredient, amount)) {
			return;
		}

		// Otherwise the partial stock is taken now and only the shortfall is crafted. Example:
		// need 10, hold 3, recipe yields 4 per run gives missing 7, runs 2 and produced 8; after 7
		// are taken, the extra 1 stays in the snapshot for later slots.
		int alreadyAvailable = snapshot.count(ingredient);
		if (alreadyAvailable > 0) {
			snapshot.consume(ingredient, alreadyAvailable);
		}
		int missing = amount - alreadyAvailable;

		RecipeHolder<CraftingRecipe> holder = chooseRecipe(ingredient, snapshot, path, depth);
		CraftingRecipe recipe = holder.value();
		ItemStack result = recipe.getResultItem(this.registryAccess);
		int runs = (int) Math.ceil(missing / (double) result.getCount());
		ResourceLocation recipeId = holder.id();

		if (path.contains(recipeId)) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.recipe_loop",
					recipeId.toString()));
		}

		path.addLast(recipeId);
		ensureRecipeInputs(recipe, runs, snapshot, steps, path, depth + 1);
		path.removeLast();

		steps.add(new PrecraftPlan.CraftStep(recipeId, runs));
		ItemStack produced = result.copy();
		produced.setCount(result.getCount() * runs);
		// The output is added before consuming, so the shortfall is drawn from it like any other
		// stock.
		snapshot.add(produced);
		PrecraftAcceleratorMod.LOGGER.info(
				"PCA recursive craft planned generic target={} candidate={} missing={} outputPerRun={} runs={} produced={}",
				describeIngredient(ingredient).getString(), recipeId, missing, result.getCount(), runs,
				produced.getCount());
		if (!snapshot.consume(ingredient, missing)) {
			throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
		}
	}

	/**
	 * Trial-plans one run of each candidate not already on the path, on copies of the snapshot and
	 * path, and keeps those that succeed. The lowest RecipeScore wins. List.sort is stable, so
	 * ties go to the candidate earliest in id order. Throws no_recipe when no candidate plans,
	 * including when the depth limit is hit inside the trials.
	 */
	private RecipeHolder<CraftingRecipe> chooseRecipe(Ingredient target, InventorySnapshot snapshot,
			ArrayDeque<ResourceLocation> path, int depth) throws PlanException {
		List<RecipeHolder<CraftingRecipe>> candidates = candidatesFor(target);
		List<ScoredRecipe> scored = new ArrayList<>();

		for (RecipeHolder<CraftingRecipe> holder : candidates) {
			CraftingRecipe recipe = holder.value();
			if (path.contains(holder.id())) {
				continue;
			}

			try {
				InventorySnapshot scoringSnapshot = snapshot.copy();
				List<PrecraftPlan.CraftStep> scoringSteps = new ArrayList<>();
				ensureRecipeInputs(recipe, 1, scoringSnapshot, scoringSteps, new ArrayDeque<>(path), depth + 1);
				scored.add(new ScoredRecipe(holder, scoreRecipe(recipe, scoringSteps, snapshot)));
			} catch (PlanException ignored) {
				// Try the next candidate. The same ingredient may be satisfiable through another recipe.
			}
		}

		if (!scored.isEmpty()) {
			scored.sort(Comparator.comparing(ScoredRecipe::score));
			return scored.get(0).holder();
		}
		throw new PlanException(Component.translatable("precraft_accelerator.message.no_recipe", describeIngredient(target)));
	}

	/**
	 * Scores against the snapshot as it was before the trial. Slots already in stock count in
	 * favour and slots with none count against; then come total sub-runs, sub-steps and output
	 * beyond one item. Example: a recipe with four stocked slots scores -4 and beats one with two.
	 */
	private RecipeScore scoreRecipe(CraftingRecipe recipe, List<PrecraftPlan.CraftStep> steps, InventorySnapshot snapshot) {
		int directAvailable = 0;
		int missing = 0;
		for (Ingredient ingredient : recipe.getIngredients()) {
			if (ingredient.isEmpty()) {
				continue;
			}
			if (snapshot.count(ingredient) > 0) {
				directAvailable++;
			} else {
				missing++;
			}
		}
		int recursiveRuns = steps.stream().mapToInt(PrecraftPlan.CraftStep::runs).sum();
		int surplus = Math.max(0, recipe.getResultItem(this.registryAccess).getCount() - 1);
		return new RecipeScore(-directAvailable, missing, recursiveRuns, steps.size(), surplus);
	}

	/**
	 * Results are cached per cacheKey for the life of this planner.
	 */
	private List<RecipeHolder<CraftingRecipe>> candidatesFor(Ingredient target) {
		String cacheKey = cacheKey(target);
		return this.candidateCache.computeIfAbsent(cacheKey, ignored -> this.craftingRecipes.stream()
				.filter(holder -> {
					CraftingRecipe recipe = holder.value();
					ItemStack result = recipe.getResultItem(this.registryAccess);
					return !result.isEmpty() && target.test(result) && nbtSafeOutput(target, result);
				}).toList());
	}

	/**
	 * A result with no tag always passes. A tagged result passes only when it equals some accepted
	 * stack in both item and tags.
	 */
	private boolean nbtSafeOutput(Ingredient target, ItemStack result) {
		if (!result.hasTag()) {
			return true;
		}
		for (ItemStack accepted : target.getItems()) {
			if (ItemStack.isSameItemSameTags(accepted, result)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The key is the description ids of the ingredient's items, in order; ingredients that list no
	 * items all share unknown.
	 */
	private String cacheKey(Ingredient ingredient) {
		List<String> names = new ArrayList<>();
		for (ItemStack stack : ingredient.getItems()) {
			names.add(stack.getDescriptionId());
		}
		return names.isEmpty() ? "unknown" : String.join(", ", names);
	}

	/**
	 * Names a single choice directly, or the first choice plus how many others exist.
	 */
	private Component describeIngredient(Ingredient ingredient) {
		ItemStack[] items = ingredient.getItems();
		if (items.length == 0) {
			return Component.translatable("precraft_accelerator.message.unknown_ingredient");
		}
		if (items.length == 1) {
			return items[0].getHoverName();
		}
		return Component.translatable("precraft_accelerator.message.ingredient_choices",
				items[0].getHoverName(), items.length - 1);
	}

	/**
	 * Both public summaries read a fresh snapshot of the live menu and inventory.
	 */
	public Component missingSummary(CraftingRecipe recipe, int executions) {
		return missingSummary(recipe, executions,
				InventorySnapshot.fromMenu(this.player.containerMenu, this.player.getInventory(), this.grid));
	}

	public Component missingSummaryOrNull(CraftingRecipe recipe, int executions) {
		return missingSummaryOrNull(recipe, executions,
				InventorySnapshot.fromMenu(this.player.containerMenu, this.player.getInventory(), this.grid));
	}

	/**
	 * Falls back to the unknown-ingredient text when nothing is short, so failure messages always
	 * have an argument.
	 */
	private Component missingSummary(CraftingRecipe recipe, int executions, InventorySnapshot snapshot) {
		Component missing = missingSummaryOrNull(recipe, executions, snapshot);
		return missing == null ? Component.translatable("precraft_accelerator.message.unknown_ingredient") : missing;
	}

	/**
	 * Checks only the recipe's direct aggregated requirements against current counts, without
	 * sub-crafting and without consuming, so each requirement is compared with the full stock.
	 * Returns null when every requirement is met.
	 */
	private Component missingSummaryOrNull(CraftingRecipe recipe, int executions, InventorySnapshot snapshot) {
		List<Component> missing = new ArrayList<>();
		for (Requirement requirement : aggregateRequirements(recipe, executions).values()) {
			if (snapshot.count(requirement.ingredient()) < requirement.amount()) {
				missing.add(describeIngredient(requirement.ingredient()));
			}
		}
		if (missing.isEmpty()) {
			return null;
		}
		return joinComponents(missing);
	}

	/**
	 * Joins with an ideographic comma, appending onto a copy at each step.
	 */
	private Component joinComponents(List<Component> values) {
		Component result = Component.empty();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				result = result.copy().append(Component.literal("、"));
			}
			result = result.copy().append(values.get(i));
		}
		return result;
	}

	private record RecipeScore(int negativeDirectAvailable, int missingIngredients, int recursiveRuns, int recursiveSteps,
			int surplusOutput) implements Comparable<RecipeScore> {
		/**
		 * Compares the fields in order and the first difference decides; lower is better.
		 */
		@Override
		public int compareTo(RecipeScore other) {
			int result = Integer.compare(this.negativeDirectAvailable, other.negativeDirectAvailable);
			if (result != 0) {
				return result;
			}
			result = Integer.compare(this.missingIngredients, other.missingIngredients);
			if (result != 0) {
				return result;
			}
			result = Integer.compare(this.recursiveRuns, other.recursiveRuns);
			if (result != 0) {
				return result;
			}
			result = Integer.compare(this.recursiveSteps, other.recursiveSteps);
			if (result != 0) {
				return result;
			}
			return Integer.compare(this.surplusOutput, other.surplusOutput);
		}
	}

	private record ScoredRecipe(RecipeHolder<CraftingRecipe> holder, RecipeScore score) {
	}

	private record Requirement(Ingredient ingredient, int amount) {
	}

	/**
	 * completionWarning is null for a full plan; recheckMissingOnCompletion tells PrecraftTask to
	 * report what is still missing once the steps finish.
	 */
	private record PlanResult(List<PrecraftPlan.CraftStep> steps, Component completionWarning,
			boolean recheckMissingOnCompletion) {
	}
}
