package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.InventorySource;
import com.miveto.precraftmanager.server.PlanException;
import com.miveto.precraftmanager.server.PrecraftPlan;
import com.miveto.precraftmanager.server.PrecraftPlanner;
import com.miveto.precraftmanager.server.RecipeAccess;
import com.miveto.precraftmanager.server.ServerDebugCommands;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * One backpack request, done at once on the server in the player's open menu.
 */
final class SophisticatedPrecraftTransaction {
	private final ServerPlayer player;
	private final AbstractContainerMenu menu;
	private final GridAccess grid;
	private final Object craftingContainer;
	private final ResourceLocation rootRecipeId;
	private final UUID requestId;
	private final SophisticatedInventorySource.StorageSnapshot storageSnapshot;

	SophisticatedPrecraftTransaction(
		ServerPlayer player,
		GridAccess grid,
		Object craftingContainer,
		ResourceLocation rootRecipeId,
		UUID requestId,
		SophisticatedInventorySource.StorageSnapshot storageSnapshot
	) {
		this.player = player;
		this.menu = player.containerMenu;
		this.grid = grid;
		this.craftingContainer = craftingContainer;
		this.rootRecipeId = rootRecipeId;
		this.requestId = requestId;
		this.storageSnapshot = storageSnapshot;
	}

	/**
	 * Plans on the backpack's grid, crafts every step's runs there from the menu's material slots
	 * (taking each result out), then places the final recipe's ingredients, craftMaximum: as many
	 * executions as planned, so its result shows for the player to take. A failure returns the
	 * grid's items before it is thrown.
	 */
	void execute(CraftingRecipe finalRecipe, boolean craftMaximum) throws PlanException {
		PrecraftPlan plan = new PrecraftPlanner(this.player, this.grid).plan(new RecipeHolder<>(this.rootRecipeId, finalRecipe), craftMaximum);
		this.player.displayClientMessage(Component.translatable(
			craftMaximum ? "precraft_accelerator.message.started_max" : "precraft_accelerator.message.started",
			plan.steps().size(),
			plan.finalExecutions()
		), false);
		try {
			for (PrecraftPlan.CraftStep step : plan.steps()) {
				CraftingRecipe recipe = RecipeAccess.crafting(this.player.server.getRecipeManager(), step.recipeId())
					.orElseThrow(() -> new PlanException(Component.translatable("precraft_accelerator.message.no_recipe", step.recipeId().toString())))
					.value();
				for (int run = 0; run < step.runs(); run++) {
					this.place(recipe, 1);
					// Taking the result moves it to the backpack or the inventory and uses up the grid.
					if (this.menu.quickMoveStack(this.player, this.grid.resultSlot()).isEmpty()) {
						throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
					}
				}
			}
			this.place(finalRecipe, plan.finalExecutions());
		} catch (PlanException exception) {
			for (int gridSlot : this.grid.gridSlots()) {
				this.menu.quickMoveStack(this.player, gridSlot);
			}
			throw exception;
		}
		this.player.getInventory().setChanged();
		this.menu.broadcastChanges();
		this.player.displayClientMessage(Component.translatable("precraft_accelerator.message.complete",
			plan.finalExecutions(), finalRecipe.getResultItem(this.player.level().registryAccess()).getCount() * plan.finalExecutions()), false);
		String storageId = this.storageSnapshot.access().or(() -> SophisticatedInventorySource.storageAccess(this.menu, false))
			.map(SophisticatedInventorySource.StorageAccess::storageId)
			.orElse("unknown");
		PrecraftAcceleratorMod.LOGGER.info(
			"PCA sophisticated transfer complete request={} recipe={} steps={} finalExecutions={} storageIdentity={} craftingContainer={}",
			this.requestId,
			this.rootRecipeId,
			plan.steps().stream().map(step -> step.recipeId() + "x" + step.runs()).toList(),
			plan.finalExecutions(),
			storageId,
			this.craftingContainer.getClass().getName()
		);
		SophisticatedStorageIdentityGuard.protect(this.player, this.menu, storageId, this.requestId);
		ServerDebugCommands.scheduleDevSophisticatedResultTake(this.player);
	}

	/**
	 * Fills each grid position of the recipe with `executions` items taken from the menu's material
	 * slots, one kind of item per position.
	 */
	private void place(CraftingRecipe recipe, int executions) throws PlanException {
		for (GridAccess.Placement placement : this.grid.placements(recipe)) {
			Slot target = this.menu.getSlot(placement.slotIndex());
			for (InventorySource.Entry entry : InventorySource.collect(this.menu, this.grid, this.player)) {
				int missing = executions - target.getItem().getCount();
				if (missing > 0 && placement.ingredient().test(entry.stack())
					&& (target.getItem().isEmpty() || ItemStack.isSameItemSameTags(target.getItem(), entry.stack()))) {
					target.safeInsert(this.menu.getSlot(entry.menuSlot()).remove(missing), missing);
				}
			}
			if (target.getItem().getCount() < executions) {
				throw new PlanException(Component.translatable("precraft_accelerator.message.materials_missing"));
			}
		}
	}
}
