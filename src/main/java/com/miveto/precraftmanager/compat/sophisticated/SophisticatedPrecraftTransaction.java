package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.PlanException;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.CraftingRecipe;

/**
 * The constructor keeps none of its arguments.
 */
final class SophisticatedPrecraftTransaction {
	SophisticatedPrecraftTransaction(
		ServerPlayer player,
		GridAccess grid,
		Object craftingContainer,
		ResourceLocation rootRecipeId,
		UUID requestId,
		SophisticatedInventorySource.StorageSnapshot storageSnapshot
	) {
	}

	/**
	 * Always throws with container_server_clicks_unsupported, whatever the recipe or craftMaximum.
	 */
	void execute(CraftingRecipe finalRecipe, boolean craftMaximum) throws PlanException {
		throw new PlanException(Component.translatable("precraft_accelerator.message.container_server_clicks_unsupported"));
	}
}
