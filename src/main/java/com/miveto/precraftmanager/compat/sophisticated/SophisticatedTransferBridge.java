/*
 * Starts a crafting request in a storage menu's crafting grid after checking that the expected
 * menu is still open and that the grid can place the final recipe. transfer finds the grid and the
 * crafting container through SophisticatedGridAdapter, builds an empty storage snapshot, and hands
 * everything to a SophisticatedPrecraftTransaction, whose execute call does the work. Each failed
 * check ends the request with a PlanException carrying a translatable message. The private helpers
 * lay recipe ingredients out on a grid and list occupied slots that are not result slots.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.PlanException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;

public final class SophisticatedTransferBridge {
   private SophisticatedTransferBridge() {
   }

   public static void transfer(
      ServerPlayer player, ResourceLocation recipeId, CraftingRecipe finalRecipe, boolean craftMaximum, int expectedContainerId, UUID requestId
   ) throws PlanException {
      AbstractContainerMenu menu = player.containerMenu;
      // A different container id means the player's open menu has changed since the request, so
      // nothing is moved.
      if (menu.containerId != expectedContainerId) {
         throw new PlanException(Component.translatable("precraft_accelerator.message.cancelled_container_closed"));
      } else {
         // A missing grid and a recipe the grid cannot place both end with the same
         // container_unsupported message.
         GridAccess grid = SophisticatedGridAdapter.detect(menu, true)
            .orElseThrow(() -> new PlanException(Component.translatable("precraft_accelerator.message.container_unsupported")));
         if (!grid.canPlace(finalRecipe)) {
            throw new PlanException(Component.translatable("precraft_accelerator.message.container_unsupported"));
         } else {
            // No storage wrapper access: the snapshot stays empty and only the menu slots are used.
            SophisticatedInventorySource.StorageSnapshot storageSnapshot =
               new SophisticatedInventorySource.StorageSnapshot(List.of(), Optional.empty());
            PrecraftAcceleratorMod.LOGGER.info(
               "PCA sophisticated request {} running without storage-wrapper access entries={} access={} safety=menu_slots_only",
               requestId,
               storageSnapshot.entries().size(),
               storageSnapshot.access().isPresent()
            );
            // The crafting container is looked up separately from the grid, and both are passed
            // into the transaction.
            Object craftingContainer = SophisticatedGridAdapter.craftingContainer(menu)
               .orElseThrow(() -> new PlanException(Component.translatable("precraft_accelerator.message.container_unsupported")));
            SophisticatedPrecraftTransaction transaction = new SophisticatedPrecraftTransaction(
               player, grid, craftingContainer, recipeId, requestId, storageSnapshot
            );
            // All item movement happens inside execute; craftMaximum is passed through unchanged.
            transaction.execute(finalRecipe, craftMaximum);
         }
      }
   }

   /**
    * Builds one stack per grid slot in row-major order. Shaped recipes use their own width and
    * height, but the index still uses the grid width, so a 2 by 2 recipe in a 3 by 3 grid puts its
    * third ingredient (x 0, y 1) in slot 3.
    */
   private static List<ItemStack> stacksForRecipe(CraftingRecipe recipe, GridAccess grid) {
      List<ItemStack> stacks = new ArrayList<>(Collections.nCopies(grid.slotCount(), ItemStack.EMPTY));
      NonNullList<Ingredient> ingredients = recipe.getIngredients();
      int recipeWidth = grid.width();
      int recipeHeight = grid.height();
      if (recipe instanceof ShapedRecipe shapedRecipe) {
         recipeWidth = shapedRecipe.getWidth();
         recipeHeight = shapedRecipe.getHeight();
      }

      int ingredientIndex = 0;

      for (int y = 0; y < recipeHeight; y++) {
         for (int x = 0; x < recipeWidth; x++) {
            // Returns early, without the padding below, once the ingredients run out; shapeless
            // recipes fill rows of grid width until then.
            if (ingredientIndex >= ingredients.size()) {
               return stacks;
            }

            Ingredient ingredient = ingredients.get(ingredientIndex++);
            if (!ingredient.isEmpty()) {
               stacks.set(y * grid.width() + x, firstChoice(ingredient));
            }
         }
      }

      // Pads short lists up to nine entries, which happens only when both loops finish.
      while (stacks.size() < 9) {
         stacks.add(ItemStack.EMPTY);
      }

      return stacks;
   }

   /**
    * Copies the first non-empty choice with a count of 1, leaving the ingredient's own stacks
    * unchanged. An ingredient with no items gives the empty stack.
    */
   private static ItemStack firstChoice(Ingredient ingredient) {
      for (ItemStack stack : ingredient.getItems()) {
         if (!stack.isEmpty()) {
            ItemStack copy = stack.copy();
            copy.setCount(1);
            return copy;
         }
      }

      return ItemStack.EMPTY;
   }

   /**
    * Collects, in ascending order, the menu indices of occupied slots that GridAccess does not
    * take for a result slot.
    */
   private static List<Integer> inventorySlots(AbstractContainerMenu menu) {
      List<Integer> slots = new ArrayList<>();

      for (int i = 0; i < menu.slots.size(); i++) {
         if (menu.getSlot(i).hasItem() && !GridAccess.isLikelyResultSlot(menu.getSlot(i))) {
            slots.add(i);
         }
      }

      return slots;
   }
}
