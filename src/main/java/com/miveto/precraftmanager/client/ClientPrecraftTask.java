/*
 * Runs a PrecraftPlan on the client by sending simulated inventory clicks to the open container,
 * driven by repeated calls to tick. For each step, it waits for an empty grid and places one
 * execution of that step's recipe. The next phase then waits for the result and shift-clicks it
 * out; this repeats for the step's runs before advancing to the next step. The final recipe is
 * never placed: completion only reports the expected output and can recheck missing materials.
 * waitTicks is shared by both phases and reset on each transition, so each wait is bounded
 * separately by SYNC_TIMEOUT_TICKS.
 */
package com.miveto.precraftmanager.client;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.InventorySource;
import com.miveto.precraftmanager.server.PlanException;
import com.miveto.precraftmanager.server.PrecraftPlan;
import com.miveto.precraftmanager.server.PrecraftPlanner;
import com.miveto.precraftmanager.server.RecipeAccess;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

final class ClientPrecraftTask {
    /**
     * Consecutive waiting ticks beyond this (40 ticks, two seconds at the normal 20 ticks per
     * second) abort the task.
     */
    private static final int SYNC_TIMEOUT_TICKS = 40;

    /**
     * The menu the task started in; any tick where the open menu has another id cancels the task.
     */
    private final int containerId;
    private final PrecraftPlan plan;
    private final GridAccess grid;

    /**
     * Index into plan.steps(); it equals the list size once every step has run.
     */
    private int stepIndex;
    /**
     * Executions left for the current step, reloaded from the next step's runs when it reaches
     * zero.
     */
    private int remainingRuns;
    private Phase phase = Phase.PLACE_STEP_RECIPE;
    /**
     * Ticks spent waiting for the grid to clear or for a result to appear.
     */
    private int waitTicks;

    ClientPrecraftTask(int containerId, PrecraftPlan plan, GridAccess grid) {
        this.containerId = containerId;
        this.plan = plan;
        this.grid = grid;
        // An empty plan starts with zero runs and goes straight to the completion branch on the
        // first tick.
        this.remainingRuns = plan.steps().isEmpty() ? 0 : plan.steps().get(0).runs();
    }

    /**
     * Returns true when the task should be dropped (finished, cancelled or failed) and false to be
     * ticked again. A PlanException shows its own message and any other RuntimeException shows a
     * generic failure, so no exception escapes.
     */
    boolean tick(Minecraft minecraft) {
        try {
            // A missing player, level or game mode ends the task without a message.
            if (minecraft.player == null || minecraft.level == null || minecraft.gameMode == null) {
                return true;
            }
            if (minecraft.player.containerMenu.containerId != containerId) {
                minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.cancelled_container_closed"), false);
                return true;
            }

            List<PrecraftPlan.CraftStep> steps = plan.steps();
            if (stepIndex < steps.size()) {
                return tickStep(minecraft, steps.get(stepIndex));
            }

            // Once all steps are done, the final recipe is looked up only to compute the expected
            // output.
            var recipe = RecipeAccess.crafting(minecraft.level.getRecipeManager(), plan.finalRecipeId()).orElse(null);
            if (recipe == null) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.no_recipe", plan.finalRecipeId().toString()));
            }
            CraftingRecipe finalRecipe = recipe.value();
            // For example, a recipe yielding 4 items with finalExecutions 3 reports 3 executions
            // and 12 outputs.
            ItemStackSummary summary = new ItemStackSummary(finalRecipe.getResultItem(minecraft.level.registryAccess()).getCount(), plan.finalExecutions());
            PrecraftAcceleratorMod.LOGGER.info(
                    "PCA client precraft-only complete recipe={} finalExecutions={} expectedOutputs={} skippedFinalGridPlacement=true",
                    plan.finalRecipeId(),
                    summary.executions(),
                    summary.outputs()
            );
            minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.complete", summary.executions(), summary.outputs()), false);
            // Builds a fresh planner against the current inventory; a non-null summary means
            // materials are still short.
            if (plan.recheckMissingOnCompletion()) {
                Component latestMissing = new PrecraftPlanner(minecraft.player, grid).missingSummaryOrNull(finalRecipe, plan.finalExecutions());
                if (latestMissing != null) {
                    minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.craft_missing", latestMissing), false);
                }
            }
            return true;
        } catch (PlanException exception) {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(exception.component(), false);
            }
            return true;
        } catch (RuntimeException exception) {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.failed"), false);
            }
            return true;
        }
    }

    /**
     * Handles one step in two phases, each taking at least one tick. PLACE waits for an empty
     * grid, then places exactly one execution. TAKE waits until the result slot holds an item,
     * then quick-moves it. For example, a step with 3 runs needs three place-and-take cycles, so
     * at least six ticks, before stepIndex advances.
     */
    private boolean tickStep(Minecraft minecraft, PrecraftPlan.CraftStep step) throws PlanException {
        if (phase == Phase.PLACE_STEP_RECIPE) {
            if (!waitForEmptyGrid(minecraft)) {
                return false;
            }
            var recipe = RecipeAccess.crafting(minecraft.level.getRecipeManager(), step.recipeId()).orElse(null);
            if (recipe == null) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.no_recipe", step.recipeId().toString()));
            }
            // Only one execution is placed per run, so a step's runs equal its number of
            // place-and-take cycles.
            placeRecipe(minecraft, recipe, 1);
            phase = Phase.TAKE_STEP_RESULT;
            waitTicks = 0;
            return false;
        }

        // The recipe holder is not kept between ticks, so it is looked up again on each TAKE tick.
        var recipe = RecipeAccess.crafting(minecraft.level.getRecipeManager(), step.recipeId()).orElse(null);
        if (recipe == null) {
            throw new PlanException(Component.translatable("precraft_accelerator.message.no_recipe", step.recipeId().toString()));
        }
        CraftingRecipe craftingRecipe = recipe.value();
        int resultSlot = findResultSlot(minecraft, craftingRecipe).orElse(-1);
        // A missing result slot and an empty result slot both count against the same waitTicks and
        // both end with the missing-materials message.
        if (resultSlot < 0) {
            waitTicks++;
            if (waitTicks > SYNC_TIMEOUT_TICKS) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
            }
            return false;
        }
        if (!minecraft.player.containerMenu.getSlot(resultSlot).hasItem()) {
            waitTicks++;
            if (waitTicks > SYNC_TIMEOUT_TICKS) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
            }
            return false;
        }

        // The run is counted as done as soon as the quick-move click is sent.
        minecraft.gameMode.handleInventoryMouseClick(containerId, resultSlot, 0, ClickType.QUICK_MOVE, minecraft.player);
        remainingRuns--;
        if (remainingRuns <= 0) {
            stepIndex++;
            // After the last step, stepIndex equals the list size and remainingRuns is 0, so the
            // next tick takes the completion branch.
            remainingRuns = stepIndex < plan.steps().size() ? plan.steps().get(stepIndex).runs() : 0;
        }
        phase = Phase.PLACE_STEP_RECIPE;
        waitTicks = 0;
        return false;
    }

    /**
     * Recipe-book placement is used only when the grid allows it and the menu is a RecipeBookMenu.
     * The boolean asks for a full-stack placement when executions exceeds 1; the only call passes
     * 1, so it is false.
     */
    private void placeRecipe(Minecraft minecraft, RecipeHolder<CraftingRecipe> holder, int executions) throws PlanException {
        CraftingRecipe recipe = holder.value();
        if (grid.recipeBookPlacement() && minecraft.player.containerMenu instanceof RecipeBookMenu<?>) {
            minecraft.gameMode.handlePlaceRecipe(containerId, holder, executions > 1);
            return;
        }

        placeRecipeManually(minecraft, recipe, executions);
    }

    /**
     * Refuses to start while the cursor holds a stack, because the pickup clicks below assume an
     * empty cursor.
     */
    private void placeRecipeManually(Minecraft minecraft, CraftingRecipe recipe, int executions) throws PlanException {
        if (!minecraft.player.containerMenu.getCarried().isEmpty()) {
            throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
        }

        // Each placement pairs one ingredient with the grid slot it belongs in.
        for (GridAccess.Placement placement : grid.placements(recipe)) {
            moveIngredientToGrid(minecraft, placement.ingredient(), placement.slotIndex(), executions);
        }
    }

    /**
     * Picks up a whole matching stack, right-clicks the target slot once per item needed, then
     * puts the remainder back. For example, an amount of 1 from a stack of 16 takes one
     * right-click and returns 15 to the source slot. If the source holds too few items, the loop
     * repeats with the next matching slot.
     */
    private void moveIngredientToGrid(Minecraft minecraft, Ingredient ingredient, int targetSlot, int amount) throws PlanException {
        int remaining = amount;
        while (remaining > 0) {
            OptionalInt sourceSlot = findIngredientSlot(minecraft.player.containerMenu, ingredient);
            if (sourceSlot.isEmpty()) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
            }
            int source = sourceSlot.getAsInt();
            minecraft.gameMode.handleInventoryMouseClick(containerId, source, 0, ClickType.PICKUP, minecraft.player);
            int carried = minecraft.player.containerMenu.getCarried().getCount();
            // An empty cursor after the pickup means the click moved nothing, which is treated as
            // missing materials.
            if (carried <= 0) {
                throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
            }
            int moved = Math.min(remaining, carried);
            for (int i = 0; i < moved; i++) {
                minecraft.gameMode.handleInventoryMouseClick(containerId, targetSlot, 1, ClickType.PICKUP, minecraft.player);
            }
            remaining -= moved;
            returnCarriedStack(minecraft, source);
        }
    }

    /**
     * Returns the first entry from InventorySource.collect that has a real menu slot (index 0 or
     * above) and matches the ingredient, so collect's order decides which stack is used. Returns
     * empty when there is no player.
     */
    private OptionalInt findIngredientSlot(AbstractContainerMenu menu, Ingredient ingredient) {
        if (Minecraft.getInstance().player == null) {
            return OptionalInt.empty();
        }
        for (InventorySource.Entry entry : InventorySource.collect(menu, grid, Minecraft.getInstance().player)) {
            if (entry.menuSlot() >= 0 && ingredient.test(entry.stack())) {
                return OptionalInt.of(entry.menuSlot());
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Tries the slot the stack came from first, then each empty player-inventory slot in menu
     * order, stopping as soon as the cursor is empty. A stack still held after that fails with
     * inventory_full.
     */
    private void returnCarriedStack(Minecraft minecraft, int preferredSlot) throws PlanException {
        if (minecraft.player.containerMenu.getCarried().isEmpty()) {
            return;
        }
        minecraft.gameMode.handleInventoryMouseClick(containerId, preferredSlot, 0, ClickType.PICKUP, minecraft.player);
        if (minecraft.player.containerMenu.getCarried().isEmpty()) {
            return;
        }

        for (int i = 0; i < minecraft.player.containerMenu.slots.size(); i++) {
            Slot slot = minecraft.player.containerMenu.getSlot(i);
            if (GridAccess.isPlayerInventorySlot(slot) && slot.getItem().isEmpty()) {
                minecraft.gameMode.handleInventoryMouseClick(containerId, i, 0, ClickType.PICKUP, minecraft.player);
                if (minecraft.player.containerMenu.getCarried().isEmpty()) {
                    return;
                }
            }
        }
        throw new PlanException(Component.translatable("precraft_accelerator.message.inventory_full"));
    }

    /**
     * Prefers the grid's known result slot, then the RecipeBookMenu's result index. Otherwise it
     * scans for a slot outside the player inventory and the grid that holds the expected item and
     * that the player may pick up.
     */
    private OptionalInt findResultSlot(Minecraft minecraft, CraftingRecipe recipe) {
        if (grid.resultSlot() != -1) {
            return OptionalInt.of(grid.resultSlot());
        }
        if (minecraft.player.containerMenu instanceof RecipeBookMenu<?> menu) {
            return OptionalInt.of(menu.getResultSlotIndex());
        }
        ItemStack expected = recipe.getResultItem(minecraft.level.registryAccess());
        Player player = minecraft.player;
        for (int i = 0; i < minecraft.player.containerMenu.slots.size(); i++) {
            Slot slot = minecraft.player.containerMenu.getSlot(i);
            ItemStack stack = slot.getItem();
            if (!GridAccess.isPlayerInventorySlot(slot) && !isGridSlot(i) && i != grid.resultSlot() && !stack.isEmpty() && ItemStack.isSameItemSameTags(stack, expected)) {
                if (slot.mayPickup(player)) {
                    return OptionalInt.of(i);
                }
            }
        }
        return OptionalInt.empty();
    }

    private boolean isGridSlot(int slotIndex) {
        return grid.isGridSlot(slotIndex);
    }

    /**
     * An empty grid resets waitTicks, so the TAKE phase starts its own count. Otherwise the count
     * rises and the task aborts with grid_not_empty after SYNC_TIMEOUT_TICKS.
     */
    private boolean waitForEmptyGrid(Minecraft minecraft) throws PlanException {
        if (grid.isEmpty(minecraft.player.containerMenu)) {
            waitTicks = 0;
            return true;
        }
        waitTicks++;
        if (waitTicks > SYNC_TIMEOUT_TICKS) {
            throw new PlanException(Component.translatable("precraft_accelerator.message.grid_not_empty"));
        }
        return false;
    }

    /**
     * PLACE_STEP_RECIPE waits for a clear grid and fills it; TAKE_STEP_RESULT waits for the result
     * and collects it.
     */
    private enum Phase {
        PLACE_STEP_RECIPE,
        TAKE_STEP_RESULT
    }

    /**
     * Pairs the per-craft result count with the execution count to give the total output reported
     * at completion.
     */
    private record ItemStackSummary(int outputCount, int executions) {
        int outputs() {
            return outputCount * executions;
        }
    }
}
