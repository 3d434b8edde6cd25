/*
 * Checks how the mod finds and guards the crafting grid in a Sophisticated Backpacks menu. It
 * covers detection through the crafting upgrade's tab, grids whose recipe slots do not qualify,
 * how storage access is read without side effects, and the identity guard that puts back a
 * backpack's contentsUuid. Most tests open a real backpack from a hotbar slot through
 * openBackpack. menuWithLooseRecipeSlots swaps in a crafting container whose slots are not part of
 * the menu.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveto.precraftmanager.TestGame;
import com.miveto.precraftmanager.server.GridAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.p3pp3rf1y.sophisticatedbackpacks.SophisticatedBackpacks;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.ICraftingContainer;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

import org.junit.jupiter.api.Test;

import standin.Game;

class SophisticatedGridAdapterTest {
    /** Opens a new backpack held in the hotbar slot, with a crafting upgrade if asked. */
    private static BackpackContainer openBackpack(Game game, boolean craftingUpgrade, int hotbarSlot) {
        ItemStack backpack = new ItemStack(SophisticatedBackpacks.BACKPACK);
        if (craftingUpgrade) {
            // The upgrade goes into upgrade slot 0 of the new backpack's wrapper before the
            // backpack is opened.
            BackpackWrapper.fromStack(backpack).getUpgradeHandler().insertItem(0, new ItemStack(SophisticatedBackpacks.CRAFTING_UPGRADE), false);
        } else {
            // Without an upgrade, the slot numbers are set to 1 and 0. The identity guard tests
            // rely on this one-slot backpack.
            BackpackWrapper.fromStack(backpack).setSlotNumbers(1, 0);
        }
        // The slot is selected before the backpack is placed, so the backpack becomes the
        // main-hand item that use() opens. The opened menu is then the player's containerMenu.
        game.player.getInventory().selected = hotbarSlot;
        game.player.getInventory().items.set(hotbarSlot, backpack);
        backpack.getItem().use(game.player.level(), game.player, InteractionHand.MAIN_HAND);
        return (BackpackContainer) game.player.containerMenu;
    }

    @Test
    void clientOnlyClickFillsTheBackpackGridByPickupClicks() {
        // Runs in a fresh JVM against a server without the mod, so the client has to fill the
        // backpack grid itself. The click at 279,57 is the first button's centre, 273 + 6 and 51 +
        // 6.
        String output = TestGame.runStart(List.of("-Dpca.dev.stickRecursionTest=true"), List.of("--world", "PCA14 client", "--server-without-mod"),
                "/pca debug setup_sophisticated_backpack\njei minecraft:ladder\ntick\nclick 279 57\ntick 12\nslots\nquit\n");

        assertTrue(output.contains("PCA CLIENT_ONLY_MODE active: adapter=sophisticated_backpacks"), output);
        assertTrue(output.contains("[CHAT] Precraft started: 1 steps for 1 craft(s)\n"), output);
        assertTrue(output.contains("[CHAT] Precraft complete: ready for 1 craft(s), 3 item(s)\n"), output);
        // The slot dump shows seven sticks and the remaining birch planks in storage, the backpack
        // at 54 and the upgrade at 63, each on its own line.
        assertTrue(output.contains("slot 0: 7 stick\n  slot 1: 62 birch_planks\n  slot 54: 1 backpack\n  slot 63: 1 crafting_upgrade\n>"), output);
    }

    @Test
    void detectionOpensTheCraftingTabAndFindsTheUpgradeAndStorage() {
        Game game = TestGame.reset();
        BackpackContainer menu = openBackpack(game, true, 0);
        // -1 means no tab is open yet. Detection itself opens the crafting tab, which gets id 0.
        assertEquals(-1, menu.getOpenTabId());

        GridAccess grid = GridAccess.forMenu(menu).orElseThrow();

        assertEquals(0, menu.getOpenTabId());
        // The nine grid slots, 64 to 72, and the result at 73 come right after the upgrade slot at
        // 63.
        assertEquals(List.of(64, 65, 66, 67, 68, 69, 70, 71, 72), grid.gridSlots());
        assertEquals(73, grid.resultSlot());
        Object craftingContainer = SophisticatedGridAdapter.craftingContainer(menu).orElseThrow();
        assertEquals("VALID_UPGRADE_PRESENT", SophisticatedBackpacksCompat.upgradePresence(menu, craftingContainer, true).status());
        // The storage id that storageAccess reports must equal the contentsUuid in the held
        // backpack's tag.
        assertEquals(game.player.getMainHandItem().getTag().getUUID("contentsUuid").toString(),
                SophisticatedInventorySource.storageAccess(menu, true).orElseThrow().storageId());
    }

    /** A backpack menu whose crafting container holds the given number of recipe slots, none of them in the menu. */
    private static BackpackContainer menuWithLooseRecipeSlots(Game game, int count) {
        openBackpack(game, false, 0);
        // The matrix has no menu, and the slots built on it are never added to any menu.
        CraftingContainer matrix = new TransientCraftingContainer(null, 3, 3);
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            slots.add(new Slot(matrix, i, 0, 0));
        }
        ICraftingContainer craftingContainer = new ICraftingContainer() {
            public List<Slot> getRecipeSlots() {
                return slots;
            }

            public CraftingContainer getCraftMatrix() {
                return matrix;
            }

            public void onCraftMatrixChanged(Container container) {
            }
        };
        // Overrides getOpenOrFirstCraftingContainer so the adapter sees the loose slots.
        // openBackpack has already put a real backpack in the player's hand.
        return new BackpackContainer(1, game.player, new BackpackContext(0)) {
            @Override
            public Optional<ICraftingContainer> getOpenOrFirstCraftingContainer() {
                return Optional.of(craftingContainer);
            }
        };
    }

    @Test
    void aCraftingContainerWithoutNineRecipeSlotsIsNoGrid() {
        // Four recipe slots fail the nine-slot rule, so detection finds no grid.
        assertTrue(SophisticatedGridAdapter.detect(menuWithLooseRecipeSlots(TestGame.reset(), 4), true).isEmpty());
    }

    @Test
    void recipeSlotsOutsideTheMenuAreNoMenuBackedGrid() {
        // Each loose slot's own index, 0, names another slot of the menu.
        assertTrue(SophisticatedGridAdapter.menuBackedRecipeSlots(menuWithLooseRecipeSlots(TestGame.reset(), 9)).isEmpty());
    }

    @Test
    void storageAccessRunsNoWrapperMethodButTheHandlerGetters() {
        Game game = TestGame.reset();
        IStorageWrapper backpackWrapper = openBackpack(game, true, 0).getStorageWrapper();
        AtomicBoolean refreshed = new AtomicBoolean();
        // This wrapper forwards the two handler getters to the real backpack. It only records
        // whether refreshInventoryForUpgradeProcessing is ever called.
        IStorageWrapper wrapper = new IStorageWrapper() {
            public InventoryHandler getInventoryHandler() {
                return backpackWrapper.getInventoryHandler();
            }

            public InventoryHandler getUpgradeHandler() {
                return backpackWrapper.getUpgradeHandler();
            }

            public void refreshInventoryForUpgradeProcessing() {
                refreshed.set(true);
            }
        };
        BackpackContainer menu = new BackpackContainer(1, game.player, new BackpackContext(0)) {
            @Override
            public IStorageWrapper getStorageWrapper() {
                return wrapper;
            }
        };

        // methodName reports which getter storageAccess used. refreshed staying false shows that
        // the refresh method never ran.
        assertEquals("getInventoryHandler", SophisticatedInventorySource.storageAccess(menu, false).orElseThrow().methodName());
        assertFalse(refreshed.get());
    }

    @Test
    void identityGuardRestoresTheGuardedStorageFor160Ticks() {
        Game game = TestGame.reset();
        // A one-slot backpack in hotbar slot 1: the guard reads slot 1 as no storage slot.
        BackpackContainer menu = openBackpack(game, false, 1);
        ItemStack backpack = game.player.getMainHandItem();
        UUID guarded = backpack.getTag().getUUID("contentsUuid");
        // Guards the held backpack's current id. The last argument is a fresh random UUID.
        SophisticatedStorageIdentityGuard.protect(game.player, menu, guarded.toString(), UUID.randomUUID());

        // The id is overwritten, and one tick later the guard has written the guarded id back.
        backpack.getTag().putUUID("contentsUuid", UUID.randomUUID());
        game.tick();
        assertEquals(guarded, backpack.getTag().getUUID("contentsUuid"));

        // After 160 more ticks the guard has lapsed, so a new overwrite stays.
        game.ticks(160);
        backpack.getTag().putUUID("contentsUuid", UUID.randomUUID());
        game.tick();
        assertNotEquals(guarded, backpack.getTag().getUUID("contentsUuid"));
    }

    @Test
    void identityGuardLeavesTheHeldItemAloneWhenTheBackpackIsOpenFromAnotherSlot() {
        Game game = TestGame.reset();
        BackpackContainer menu = openBackpack(game, false, 1);
        UUID guarded = game.player.getMainHandItem().getTag().getUUID("contentsUuid");
        // A plain stick now sits in the main hand while the backpack stays open from hotbar slot
        // 1.
        game.player.getInventory().selected = 0;
        game.player.getInventory().items.set(0, new ItemStack(Items.STICK));
        SophisticatedStorageIdentityGuard.protect(game.player, menu, guarded.toString(), UUID.randomUUID());

        game.tick();

        // The guard must not put a tag on the stick, and the backpack in slot 1 keeps its own id.
        assertNull(game.player.getMainHandItem().getTag());
        assertEquals(guarded, game.player.getInventory().items.get(1).getTag().getUUID("contentsUuid"));
    }
}
