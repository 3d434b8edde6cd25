/*
 * Runs the /pca debug menu chat command on two menus in turn, a crafting table and then a bare
 * container menu. It compares the two chat lines the command prints, in order.
 */
package com.miveto.precraftmanager.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miveto.precraftmanager.TestGame;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Game;

class ClientDebugCommandsTest {
    @Test
    void debugMenuNamesTheGridOrItsAbsence() {
        Game game = TestGame.reset();
        game.openCraftingTable();
        game.chat("/pca debug menu");
        // This anonymous menu adds no slots, and quickMoveStack only returns EMPTY, so the command
        // should find no supported grid in it.
        game.openMenu(new SimpleMenuProvider((id, inventory, player) -> new AbstractContainerMenu(id) {
            @Override
            public ItemStack quickMoveStack(Player menuPlayer, int index) {
                return ItemStack.EMPTY;
            }
        }, Component.literal("Chest")));
        game.chat("/pca debug menu");

        // On the crafting table the result is slot 0 and the nine grid slots start at slot 1,
        // which the command reports as first slot 1, 3x3.
        assertEquals(List.of("Grid found: first slot 1, 3x3, result slot 0", "No supported crafting grid in this menu"),
                game.player.receivedMessages);
    }
}
