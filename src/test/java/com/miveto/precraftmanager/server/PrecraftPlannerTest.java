/*
 * Runs PrecraftPlanner in a reset game with a crafting table open. Recipes are looked up by
 * minecraft id through RecipeAccess.crafting, and the open menu is wrapped by GridAccess.forMenu.
 * Each test stocks the inventory, plans one recipe for a single or a maximum craft, and checks the
 * planned steps, the final execution count, a completion warning or the PlanException message.
 */
package com.miveto.precraftmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miveto.precraftmanager.TestGame;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;

class PrecraftPlannerTest {
    private Game game;

    @BeforeEach
    void setUp() {
        game = TestGame.reset();
        game.openCraftingTable();
    }

    private RecipeHolder<CraftingRecipe> recipe(String path) {
        return RecipeAccess.crafting(game.server.getRecipeManager(), new ResourceLocation("minecraft", path)).orElseThrow();
    }

    /**
     * If GridAccess does not recognise the open menu, orElseThrow fails with
     * NoSuchElementException before any planning. craftMaximum asks for as many final crafts as
     * the stock and stack limits allow.
     */
    private PrecraftPlan plan(String path, boolean craftMaximum) throws PlanException {
        GridAccess grid = GridAccess.forMenu(game.player.containerMenu).orElseThrow();
        return new PrecraftPlanner(game.player, grid).plan(recipe(path), craftMaximum);
    }

    @Test
    void ladderWithThreeSticksPlansOneStickStep() throws PlanException {
        game.give(new ItemStack(Items.STICK, 3));
        game.give(new ItemStack(Items.OAK_PLANKS, 2));

        PrecraftPlan plan = plan("ladder", false);

        assertEquals(List.of(new PrecraftPlan.CraftStep(new ResourceLocation("minecraft", "stick"), 1)), plan.steps());
        assertEquals(1, plan.finalExecutions());
    }

    @Test
    void nonEmptyGridIsRefused() {
        game.give(new ItemStack(Items.STICK, 7));
        // In the crafting table menu, slot 0 is the result and slots 1 to 9 are the grid, so slot
        // 5 is the grid centre. A single coal there is enough for a refusal.
        game.player.containerMenu.getSlot(5).set(new ItemStack(Items.COAL));

        PlanException exception = assertThrows(PlanException.class, () -> plan("ladder", false));

        assertEquals("Empty the crafting grid first", exception.getMessage());
    }

    @Test
    void equalStockPrefersTheRecipeWithLessSurplus() throws PlanException {
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        game.give(new ItemStack(Items.BAMBOO, 2));
        game.give(new ItemStack(Items.STICK, 6));

        // One of the 7 sticks is missing. Two planks would make 4 sticks (3 spare) and two bamboo
        // make 1 (none spare), so the bamboo recipe is chosen.
        PrecraftPlan plan = plan("ladder", false);

        assertEquals(new ResourceLocation("minecraft", "stick_from_bamboo_item"), plan.steps().get(0).recipeId());
    }

    @Test
    void anIngredientThatFailsPartwayLeavesTheStockToTheNextOne() throws PlanException {
        // The 2x2 grid cannot hold the sign: its six planks would take two logs, its stick one.
        game.openInventory();
        game.give(new ItemStack(Items.OAK_LOG, 1));

        // One log gives only 4 of the sign's 6 planks, yet the stick step is still planned from
        // those planks. The shortfall becomes a completion warning rather than a PlanException.
        PrecraftPlan plan = plan("oak_sign", false);

        assertEquals(List.of(new PrecraftPlan.CraftStep(new ResourceLocation("minecraft", "oak_planks"), 1),
                new PrecraftPlan.CraftStep(new ResourceLocation("minecraft", "stick"), 1)), plan.steps());
        assertEquals("Missing: Oak Planks", plan.completionWarning().getString());
    }

    @Test
    void theMaximumStopsAtTheSmallestStackLimit() throws PlanException {
        game.give(new ItemStack(Items.ENDER_PEARL, 16));
        game.give(new ItemStack(Items.ENDER_PEARL, 4));
        game.give(new ItemStack(Items.BLAZE_POWDER, 20));

        // Stock allows 20 eyes, but an ender pearl stacks only to 16 while eyes and powder stack
        // to 64, so the smallest limit caps the count at 16.
        assertEquals(16, plan("ender_eye", true).finalExecutions());
    }

    @Test
    void aRecipeCycleEndsAsMissingInsteadOfRecursingForever() {
        // Ingots, nuggets and blocks are made from each other; nothing is in stock.
        PlanException exception = assertThrows(PlanException.class, () -> plan("iron_block", false));

        assertEquals("Missing: Iron Ingot", exception.getMessage());
    }
}
