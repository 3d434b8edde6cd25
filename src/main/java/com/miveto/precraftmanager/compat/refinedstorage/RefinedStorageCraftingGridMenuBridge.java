/*
 * Recognizes a Refined Storage crafting grid menu by reflection and describes it as a GridAccess.
 * grid checks the menu's class, asks its grid object for the grid type, the crafting matrix and
 * the result, and then scans the menu's slots by exact class name for nine crafting cells and a
 * result slot. isGridActive and gridObject reuse the same getGrid lookup for other callers,
 * turning every failure into false or null.
 */
package com.miveto.precraftmanager.compat.refinedstorage;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.server.GridAccess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public final class RefinedStorageCraftingGridMenuBridge {
    private static final String GRID_MENU = "com.refinedmods.refinedstorage.container.GridContainerMenu";
    private static final String GRID_TYPE_CRAFTING = "crafting";
    private static final String CRAFTING_SLOT = "com.refinedmods.refinedstorage.container.slot.grid.CraftingGridSlot";
    private static final String RESULT_SLOT = "com.refinedmods.refinedstorage.container.slot.grid.ResultCraftingGridSlot";

    private RefinedStorageCraftingGridMenuBridge() {
    }

    /**
     * Runs the full detection without logging, so it is as strict as grid: a crafting grid that
     * lacks a matrix, a result or any of its nine slots counts as not a crafting grid.
     */
    public static boolean isCraftingGridMenu(AbstractContainerMenu menu) {
        return grid(menu, false).isPresent();
    }

    public static Optional<GridAccess> grid(AbstractContainerMenu menu, boolean logDiagnostics) {
        if (!RefinedStorageAvailability.isLoaded() || menu == null) {
            return Optional.empty();
        }

        try {
            // Loads the class without initializing it; a ClassNotFoundException is caught below
            // and yields empty.
            Class<?> menuClass = Class.forName(GRID_MENU, false, RefinedStorageCraftingGridMenuBridge.class.getClassLoader());
            if (!menuClass.isInstance(menu)) {
                return Optional.empty();
            }

            Object grid = menuClass.getMethod("getGrid").invoke(menu);
            // The grid type is compared through its string form, so a null type becomes "null" and
            // fails the match.
            if (grid == null || !GRID_TYPE_CRAFTING.equals(String.valueOf(grid.getClass().getMethod("getGridType").invoke(grid)))) {
                return Optional.empty();
            }

            Method getCraftingMatrix = grid.getClass().getMethod("getCraftingMatrix");
            Method getCraftingResult = grid.getClass().getMethod("getCraftingResult");
            Object matrix = getCraftingMatrix.invoke(grid);
            Object result = getCraftingResult.invoke(grid);
            // The matrix and result are only checked for presence; the GridAccess is built from
            // menu slots, not from them.
            if (matrix == null || result == null) {
                return Optional.empty();
            }

            // Slots are identified by their exact Refined Storage class names
            List<Integer> gridSlots = new ArrayList<>();
            List<Slot> actualSlots = new ArrayList<>();
            int resultSlot = GridAccess.UNKNOWN_RESULT_SLOT;
            // gridSlots and actualSlots are filled together, so index k in one names the same slot
            // as index k in the other; if several result slots exist, the last one wins.
            for (int i = 0; i < menu.slots.size(); i++) {
                Slot slot = menu.getSlot(i);
                String slotClass = slot.getClass().getName();
                if (CRAFTING_SLOT.equals(slotClass)) {
                    gridSlots.add(i);
                    actualSlots.add(slot);
                } else if (RESULT_SLOT.equals(slotClass)) {
                    resultSlot = i;
                }
            }

            // Any count other than exactly nine crafting slots, for example a menu that exposes
            // six, rejects the menu.
            if (gridSlots.size() != 9 || resultSlot == GridAccess.UNKNOWN_RESULT_SLOT) {
                return Optional.empty();
            }

            if (logDiagnostics) {
                PrecraftAcceleratorMod.LOGGER.info(
                    "PCA Refined Storage Crafting Grid detected menu={} containerId={} gridSlots={} resultSlot={} active={}",
                    menu.getClass().getName(),
                    menu.containerId,
                    gridSlots,
                    resultSlot,
                    isGridActive(menu)
                );
            }

            // Describes a fixed 3x3 grid; the transfer mode set here is the one the network
            // inventory source requires before it reads the network.
            return Optional.of(new GridAccess(
                gridSlots,
                actualSlots,
                3,
                3,
                false,
                resultSlot,
                menu.getSlot(resultSlot),
                "REFINED_STORAGE_CRAFTING_GRID",
                GridAccess.TransferMode.REFINED_STORAGE_RECIPE_TRANSFER
            ));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (logDiagnostics) {
                PrecraftAcceleratorMod.LOGGER.info("PCA Refined Storage Crafting Grid detection failed menu={}", menu.getClass().getName(), exception);
            }
            return Optional.empty();
        }
    }

    /**
     * Does not check the menu type itself: a menu that is not a grid menu makes invoke throw,
     * which returns false, as does a grid whose isGridActive answers anything other than true.
     */
    public static boolean isGridActive(AbstractContainerMenu menu) {
        try {
            Object grid = Class.forName(GRID_MENU, false, RefinedStorageCraftingGridMenuBridge.class.getClassLoader())
                .getMethod("getGrid")
                .invoke(menu);
            return grid != null && Boolean.TRUE.equals(grid.getClass().getMethod("isGridActive").invoke(grid));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Returns the raw grid object, or null when the menu is not a grid menu, the class is missing
     * or getGrid fails.
     */
    public static Object gridObject(AbstractContainerMenu menu) {
        try {
            return Class.forName(GRID_MENU, false, RefinedStorageCraftingGridMenuBridge.class.getClassLoader())
                .getMethod("getGrid")
                .invoke(menu);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }
}
