/*
 * Runs server-side precraft requests through PrecraftTaskManager.start against the backpack that
 * the debug setup command builds. backpackWith fills the first 27 menu slots with the given stacks
 * and clears chat. Each test then checks chat, the backpack grid and the storage slots. The tests
 * cover a successful ladder request, saving storage while a look-alike backpack is held, a failed
 * placement that is rolled back, and refusals for a wrong container id or a busy player.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveto.precraftmanager.TestGame;
import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.PrecraftTaskManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.Game;

class SophisticatedPrecraftTransactionTest {
    /** The debug setup's backpack, open on its crafting tab, holding only the given stacks. */
    static Game backpackWith(ItemStack... stacks) {
        Game game = TestGame.reset();
        game.chat("/pca debug setup_sophisticated_backpack");
        // Menu slots 0 to 26 are the storage slots filled here. Any slot past the given stacks is
        // set to EMPTY, and the setup command's own chat is cleared afterwards.
        for (int slot = 0; slot < 27; slot++) {
            game.player.containerMenu.getSlot(slot).set(slot < stacks.length ? stacks[slot] : ItemStack.EMPTY);
        }
        game.player.receivedMessages.clear();
        return game;
    }

    /** What the request packet's handler calls. */
    private static void request(Game game, String recipe, boolean craftMaximum, int containerId) {
        // The containerId must match the open menu for the request to go ahead. The adapter id
        // string selects the backpack path, and the UUID is a fresh random one.
        PrecraftTaskManager.start(game.player, new ResourceLocation("minecraft", recipe), craftMaximum, containerId, UUID.randomUUID(), "sophisticated_backpacks");
    }

    @Test
    void requestCraftsTheIntermediatesAndLeavesTheFinalRecipeInTheGrid() {
        Game game = backpackWith(new ItemStack(Items.STICK, 3), new ItemStack(Items.BIRCH_PLANKS, 4));
        AbstractContainerMenu menu = game.player.containerMenu;

        // The request completes without any ticks: both messages are already present right after
        // it returns.
        request(game, "ladder", false, menu.containerId);

        assertEquals(List.of("Precraft started: 1 steps for 1 craft(s)", "Precraft complete: ready for 1 craft(s), 3 item(s)"), game.player.receivedMessages);
        GridAccess grid = SophisticatedGridAdapter.detect(menu, false).orElseThrow();
        // The grid is left holding seven single sticks, with three ladders showing in the result
        // slot.
        assertEquals("3 ladder", grid.actualResultSlot().getItem().toString());
        assertEquals("[1 stick, 1 stick, 1 stick, 1 stick, 1 stick, 1 stick, 1 stick]",
                grid.actualSlots().stream().filter(slot -> slot.hasItem()).map(slot -> slot.getItem().toString()).toList().toString());
        // Two of the four planks became four sticks, which joined the three given, so slot 0 is
        // empty and 2 planks remain.
        assertTrue(menu.getSlot(0).getItem().isEmpty());
        assertEquals("2 birch_planks", menu.getSlot(1).getItem().toString());
    }

    @Test
    void savingTheOpenBackpackLeavesALookAlikeInHandItsOwnStorage() {
        Game game = backpackWith(new ItemStack(Items.STICK, 3));
        // The open backpack stays in slot 0; the hand holds another of the same kind and size.
        ItemStack other = game.player.getInventory().items.get(0).copy();
        UUID otherStorage = UUID.randomUUID();
        other.getTag().putUUID("contentsUuid", otherStorage);
        game.player.getInventory().items.set(1, other);
        game.player.getInventory().selected = 1;
        SophisticatedInventorySource.StorageAccess access = SophisticatedInventorySource.storageAccess(game.player.containerMenu, false).orElseThrow();

        // persistChanges is given the open backpack's storage id. It must leave the held
        // look-alike's id unchanged and keep the id on the backpack in slot 0.
        new SophisticatedInventoryMutationBridge(game.player, game.player.containerMenu, access.storageId(), UUID.randomUUID(), access).persistChanges();

        assertEquals(otherStorage, other.getTag().getUUID("contentsUuid"));
        assertEquals(access.storageId(), game.player.getInventory().items.get(0).getTag().getUUID("contentsUuid").toString());
    }

    @Test
    void aFailedPlacementReturnsTheGridAndAnswersItsMessage() {
        // The planner counts four planks for two sticks crafts, but a grid slot holds one kind.
        Game game = backpackWith(new ItemStack(Items.OAK_PLANKS, 1), new ItemStack(Items.BIRCH_PLANKS, 3));
        AbstractContainerMenu menu = game.player.containerMenu;

        // Four planks in all count as two stick crafts with zero intermediate steps. Placement
        // then fails because oak and birch planks cannot share a grid slot.
        request(game, "stick", true, menu.containerId);

        assertEquals(List.of("Precraft started for the maximum: 0 steps for 2 craft(s)", "Materials are missing"), game.player.receivedMessages);
        // After the failure the grid is empty again and both storage slots hold their original
        // stacks.
        assertTrue(SophisticatedGridAdapter.detect(menu, false).orElseThrow().isEmpty(menu));
        assertEquals("1 oak_planks", menu.getSlot(0).getItem().toString());
        assertEquals("3 birch_planks", menu.getSlot(1).getItem().toString());
    }

    @Test
    void closedMenuAndBusyRequestsAnswerWithTheirMessages() {
        Game game = backpackWith(new ItemStack(Items.STICK, 3), new ItemStack(Items.BIRCH_PLANKS, 4));
        // containerId + 1 names no open menu, so the request is cancelled as closed.
        request(game, "ladder", false, game.player.containerMenu.containerId + 1);

        game.openCraftingTable();
        game.give(new ItemStack(Items.STICK, 3));
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        // This starts a ladder task on the crafting table. The backpack request that follows is
        // refused as busy, and the ticks let the table task finish.
        PrecraftTaskManager.start(game.player, new ResourceLocation("minecraft", "ladder"), false);
        request(game, "ladder", false, game.player.containerMenu.containerId);
        game.ticks(3);

        assertEquals(List.of("Precraft cancelled: the container was closed", "Precraft started: 1 steps for 1 craft(s)",
                "A precraft is already running", "Precraft complete: ready for 1 craft(s), 3 item(s)"), game.player.receivedMessages);
    }
}
