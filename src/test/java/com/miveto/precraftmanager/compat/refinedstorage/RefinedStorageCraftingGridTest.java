/*
 * Checks GridAccess.forMenu on Refined Storage grid menus and runs a ladder precraft in one of
 * them. Detection accepts a crafting-type grid with exactly nine crafting slots. It refuses a
 * pattern grid and a grid with a tenth crafting slot.
 */
package com.miveto.precraftmanager.compat.refinedstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveto.precraftmanager.TestGame;
import com.miveto.precraftmanager.client.ClientPrecraftTaskManager;
import com.miveto.precraftmanager.server.GridAccess;
import com.refinedmods.refinedstorage.container.GridContainerMenu;
import com.refinedmods.refinedstorage.container.GridContainerMenu.GridType;
import com.refinedmods.refinedstorage.container.slot.grid.CraftingGridSlot;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;

class RefinedStorageCraftingGridTest {
    private Game game;

    @BeforeEach
    void setUp() {
        game = TestGame.reset();
    }

    @Test
    void onlyACraftingGridWithNineCraftingSlotsIsDetected() {
        // Container id 5 is arbitrary. The nine crafting slots come first in the menu, at 0 to 8,
        // and the result slot follows at 9.
        GridAccess grid = GridAccess.forMenu(new GridContainerMenu(5, game.player.getInventory(), GridType.CRAFTING)).orElseThrow();
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8), grid.gridSlots());
        assertEquals(9, grid.resultSlot());
        assertEquals("REFINED_STORAGE_CRAFTING_GRID", grid.adapterId());

        // A grid of PATTERN type yields no GridAccess.
        assertTrue(GridAccess.forMenu(new GridContainerMenu(6, game.player.getInventory(), GridType.PATTERN)).isEmpty());
        GridContainerMenu tenCraftingSlots = new GridContainerMenu(7, game.player.getInventory(), GridType.CRAFTING) {
            {
                // The instance initializer runs after the superclass constructor and adds one more
                // CraftingGridSlot on matrix index 0. That makes ten crafting slots, which
                // detection refuses.
                addSlot(new CraftingGridSlot(getGrid().getCraftingMatrix(), 0, 0, 0));
            }
        };
        assertTrue(GridAccess.forMenu(tenCraftingSlots).isEmpty());
    }

    @Test
    void ladderPrecraftCraftsTheMissingSticksInTheGrid() {
        game.give(new ItemStack(Items.STICK, 3));
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        // Opening the grid through openMenu makes it the player's containerMenu, which the client
        // task then works in.
        game.openMenu(new SimpleMenuProvider((id, inventory, player) -> new GridContainerMenu(id, inventory, GridType.CRAFTING), Component.literal("Grid")));

        assertTrue(ClientPrecraftTaskManager.start(new ResourceLocation("minecraft", "ladder"), false));
        // Three ticks are enough for the single stick step, as on the crafting table.
        game.ticks(3);

        // Only non-empty stacks are listed. A lone "7 stick" shows both planks were used up and
        // four sticks were added to the three given.
        assertEquals(List.of("7 stick"), game.player.getInventory().items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::toString).toList());
        assertEquals(List.of("Precraft started: 1 steps for 1 craft(s)", "Precraft complete: ready for 1 craft(s), 3 item(s)"),
                game.player.receivedMessages);
    }
}
