/*
 * Checks that InventoryOperations.craftOnce refuses a stick craft with "The inventory is full"
 * when no slot can take the result. The check also leaves the two planks in slot 0 untouched.
 */
package com.miveto.precraftmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miveto.precraftmanager.TestGame;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.Game;

class InventoryOperationsTest {
    @Test
    void aCraftWhoseResultCannotFitIsRefusedBeforeAnythingIsPlaced() {
        Game game = TestGame.reset();
        game.openCraftingTable();
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        // The planks sit in slot 0 and these 35 stacks fill the rest of the 36 main slots. Using
        // both planks would empty slot 0, so the refusal shows that the fit is checked against the
        // inventory as it stands.
        for (int i = 1; i < 36; i++) {
            game.give(new ItemStack(Items.COBBLESTONE, 64));
        }
        var stick = RecipeAccess.crafting(game.server.getRecipeManager(), new ResourceLocation("minecraft", "stick")).orElseThrow();

        PlanException exception = assertThrows(PlanException.class, () -> InventoryOperations.craftOnce(game.player, stick));

        assertEquals("The inventory is full", exception.getMessage());
        assertEquals(2, game.player.getInventory().items.get(0).getCount());
    }
}
