/*
 * Drives ClientPrecraftTaskManager.start on the shared game, then advances ticks to watch the task
 * place ingredients, take results and report in chat. Each test begins from TestGame.reset(), so
 * the inventory and chat start empty. The count helper sums one item over the main inventory list
 * only.
 */
package com.miveto.precraftmanager.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveto.precraftmanager.TestGame;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;

class ClientPrecraftTaskManagerTest {
    private Game game;

    @BeforeEach
    void setUp() {
        game = TestGame.reset();
    }

    /**
     * Puts the recipe name in the minecraft namespace. When craftMaximum is true, the task plans
     * as many crafts as the inventory allows instead of one.
     */
    private boolean start(String recipe, boolean craftMaximum) {
        return ClientPrecraftTaskManager.start(new ResourceLocation("minecraft", recipe), craftMaximum);
    }

    private int count(Item item) {
        return game.player.getInventory().items.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void ladderOnACraftingTableCraftsTheMissingSticksOneActionPerTick() {
        game.give(new ItemStack(Items.STICK, 3));
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        game.openCraftingTable();

        assertTrue(start("ladder", false));
        // After one tick the planks sit in the grid but the result has not been taken yet, so the
        // player still has only the 3 sticks given.
        game.tick();
        assertEquals(3, count(Items.STICK), "placed, not yet taken");
        game.ticks(3);

        // Two planks craft into four sticks, so the player has 3 + 4 = 7 sticks and no planks
        // after three more ticks. This matches the plan of one step.
        assertEquals(7, count(Items.STICK));
        assertEquals(0, count(Items.OAK_PLANKS));
        assertEquals(List.of("Precraft started: 1 steps for 1 craft(s)", "Precraft complete: ready for 1 craft(s), 3 item(s)"),
                game.player.receivedMessages);
    }

    @Test
    void shiftPlansTheMostCraftsAndASecondStartIsBusy() {
        game.give(new ItemStack(Items.OAK_LOG, 2));
        game.openCraftingTable();

        assertTrue(start("ladder", true));
        // The second start still returns true, but it only adds the busy message. Only one started
        // message appears, so only one task runs.
        assertTrue(start("ladder", true));
        game.ticks(40);

        // Two logs give 8 planks, 16 sticks: two ladders' worth (14 sticks).
        assertEquals(16, count(Items.STICK));
        // The plan has six steps: two log crafts give 8 planks, then four plank crafts give 16
        // sticks. Two ladder crafts make 2 x 3 = 6 items.
        assertEquals(List.of("Precraft started for the maximum: 6 steps for 2 craft(s)", "A precraft is already running",
                "Precraft complete: ready for 2 craft(s), 6 item(s)"), game.player.receivedMessages);
    }

    @Test
    void refusalsBeforeAnythingIsCrafted() {
        game.openCraftingTable();
        // Coal left in grid slot 1 makes start refuse with the empty-grid message before any
        // planning.
        game.player.containerMenu.getSlot(1).set(new ItemStack(Items.COAL));
        start("ladder", false);
        game.player.containerMenu.getSlot(1).set(ItemStack.EMPTY);
        game.give(new ItemStack(Items.STICK, 3));
        // With 3 sticks and no planks, a single ladder lacks sticks, so a plain start names the
        // missing item.
        start("ladder", false);
        // The maximum start on the same inventory words its refusal as not enough for even one
        // craft.
        start("ladder", true);
        start("no_such_recipe", false);

        assertEquals(List.of("Empty the crafting grid first", "Missing: Stick",
                "Not enough for even one craft. Missing: Stick", "This recipe is not supported"), game.player.receivedMessages);
    }

    @Test
    void leavingTheTableCancelsTheTask() {
        game.give(new ItemStack(Items.OAK_LOG, 1));
        game.openCraftingTable();
        start("ladder", false);
        // One tick lets the task begin before the screen closes.
        game.tick();

        game.closeScreen();
        game.tick();

        // Index 1 skips the started message at index 0.
        assertEquals("Precraft cancelled: the container was closed", game.player.receivedMessages.get(1));
    }

    @Test
    void aResultThatNeverShowsTimesOutAsMissingMaterials() {
        game.give(new ItemStack(Items.STICK, 3));
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        game.openCraftingTable();
        start("ladder", false);

        // Clearing the inventory after start leaves nothing to place, so no result ever appears in
        // the grid.
        game.player.getInventory().clearContent();
        game.ticks(40);
        // No new message has appeared after 40 ticks. The timeout message arrives within the next
        // two ticks.
        assertEquals(1, game.player.receivedMessages.size(), "still waiting for the server");
        game.ticks(2);

        assertEquals("Materials are missing", game.player.receivedMessages.get(1));
    }

    @Test
    void aPartialPlanCraftsWhatItCanAndSaysWhatIsStillMissing() {
        // The 2x2 grid cannot hold the 3x3 lantern, so each ingredient is planned on its own.
        game.give(new ItemStack(Items.IRON_INGOT, 1));
        game.give(new ItemStack(Items.STICK, 1));
        game.openInventory();

        // Opening the inventory gives the player's own 2x2 grid. The one step the task can carry
        // out is crafting the iron ingot into nuggets.
        start("lantern", false);
        game.ticks(4);

        // One ingot crafts into nine nuggets. The torch cannot be planned from what is held, so it
        // is reported after the completion message.
        assertEquals(9, count(Items.IRON_NUGGET));
        assertEquals(List.of("Precraft started: 1 steps for 1 craft(s)", "Precraft complete: ready for 1 craft(s), 1 item(s)",
                "Missing: Torch"), game.player.receivedMessages);
    }
}
