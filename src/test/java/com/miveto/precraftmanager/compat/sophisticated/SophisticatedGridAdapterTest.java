package com.miveto.precraftmanager.compat.sophisticated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveto.precraftmanager.TestGame;
import com.miveto.precraftmanager.server.GridAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.SophisticatedBackpacks;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;
import net.p3pp3rf1y.sophisticatedcore.common.gui.ICraftingContainer;

import org.junit.jupiter.api.Test;

import standin.Game;

class SophisticatedGridAdapterTest {
    /** Opens a new backpack held in the hotbar slot, with a crafting upgrade if asked. */
    private static BackpackContainer openBackpack(Game game, boolean craftingUpgrade, int hotbarSlot) {
        ItemStack backpack = new ItemStack(SophisticatedBackpacks.BACKPACK);
        if (craftingUpgrade) {
            BackpackWrapper.fromStack(backpack).getUpgradeHandler().insertItem(0, new ItemStack(SophisticatedBackpacks.CRAFTING_UPGRADE), false);
        } else {
            BackpackWrapper.fromStack(backpack).setSlotNumbers(1, 0);
        }
        game.player.getInventory().selected = hotbarSlot;
        game.player.getInventory().items.set(hotbarSlot, backpack);
        backpack.getItem().use(game.player.level(), game.player, InteractionHand.MAIN_HAND);
        return (BackpackContainer) game.player.containerMenu;
    }

    @Test
    void clientOnlyClickFillsTheBackpackGridByPickupClicks() {
        String output = TestGame.runStart(List.of("-Dpca.dev.stickRecursionTest=true"), List.of("--world", "PCA14 client", "--server-without-mod"),
                "/pca debug setup_sophisticated_backpack\njei minecraft:ladder\ntick\nclick 279 57\ntick 12\nslots\nquit\n");

        assertTrue(output.contains("PCA CLIENT_ONLY_MODE active: adapter=sophisticated_backpacks"), output);
        assertTrue(output.contains("[CHAT] Precraft started: 1 steps for 1 craft(s)\n"), output);
        assertTrue(output.contains("[CHAT] Precraft complete: ready for 1 craft(s), 3 item(s)\n"), output);
        assertTrue(output.contains("slot 0: 7 stick\n  slot 1: 62 birch_planks\n  slot 54: 1 backpack\n  slot 63: 1 crafting_upgrade\n>"), output);
    }

    @Test
    void detectionOpensTheCraftingTabAndFindsTheUpgradeAndStorage() {
        Game game = TestGame.reset();
        BackpackContainer menu = openBackpack(game, true, 0);
        assertEquals(-1, menu.getOpenTabId());

        GridAccess grid = GridAccess.forMenu(menu).orElseThrow();

        assertEquals(0, menu.getOpenTabId());
        assertEquals(List.of(64, 65, 66, 67, 68, 69, 70, 71, 72), grid.gridSlots());
        assertEquals(73, grid.resultSlot());
        Object craftingContainer = SophisticatedGridAdapter.craftingContainer(menu).orElseThrow();
        assertEquals("VALID_UPGRADE_PRESENT", SophisticatedBackpacksCompat.upgradePresence(menu, craftingContainer, true).status());
        assertEquals(game.player.getMainHandItem().getTag().getUUID("contentsUuid").toString(),
                SophisticatedInventorySource.storageAccess(menu, true).orElseThrow().storageId());
    }

    @Test
    void aCraftingContainerWithoutNineRecipeSlotsIsNoGrid() {
        Game game = TestGame.reset();
        openBackpack(game, false, 0);
        CraftingContainer matrix = new TransientCraftingContainer(null, 2, 2);
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            slots.add(new Slot(matrix, i, 0, 0));
        }
        ICraftingContainer twoByTwo = new ICraftingContainer() {
            public List<Slot> getRecipeSlots() {
                return slots;
            }

            public CraftingContainer getCraftMatrix() {
                return matrix;
            }

            public void onCraftMatrixChanged(Container container) {
            }
        };
        BackpackContainer menu = new BackpackContainer(1, game.player, new BackpackContext(0)) {
            @Override
            public Optional<ICraftingContainer> getOpenOrFirstCraftingContainer() {
                return Optional.of(twoByTwo);
            }
        };

        assertTrue(SophisticatedGridAdapter.detect(menu, true).isEmpty());
    }

    @Test
    void identityGuardRestoresTheGuardedStorageFor160Ticks() {
        Game game = TestGame.reset();
        // A one-slot backpack in hotbar slot 1: the guard reads slot 1 as no storage slot.
        BackpackContainer menu = openBackpack(game, false, 1);
        ItemStack backpack = game.player.getMainHandItem();
        UUID guarded = backpack.getTag().getUUID("contentsUuid");
        SophisticatedStorageIdentityGuard.protect(game.player, menu, guarded.toString(), UUID.randomUUID());

        backpack.getTag().putUUID("contentsUuid", UUID.randomUUID());
        game.tick();
        assertEquals(guarded, backpack.getTag().getUUID("contentsUuid"));

        game.ticks(160);
        backpack.getTag().putUUID("contentsUuid", UUID.randomUUID());
        game.tick();
        assertNotEquals(guarded, backpack.getTag().getUUID("contentsUuid"));
    }
}
