/*
 * Describes the 3x3 crafting grid of a Sophisticated Backpacks storage menu as a GridAccess,
 * reading the backpack's crafting container by reflection. detect confirms the menu type, fetches
 * the container through SophisticatedBackpacksCompat, calls its getRecipeSlots, and maps the first
 * nine slots to menu indexes. It then finds the result slot in three steps: a private field, a
 * scan of the extra recipe slots, and finally GridAccess.findSophisticatedResultSlot. Any
 * unexpected shape or reflection failure yields an empty Optional, and diagnostics are logged only
 * when log is true; the two public helpers call with logging off.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.server.GridAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SophisticatedGridAdapter {
    private SophisticatedGridAdapter() {
    }

    public static Optional<GridAccess> detect(AbstractContainerMenu menu, boolean log) {
        if (!SophisticatedBackpacksCompat.isStorageMenu(menu)) {
            return Optional.empty();
        }
        Optional<Object> craftingContainer = SophisticatedBackpacksCompat.getCraftingContainer(menu, log);
        if (craftingContainer.isEmpty()) {
            return Optional.empty();
        }

        Object container = craftingContainer.get();
        try {
            Method getRecipeSlots = container.getClass().getMethod("getRecipeSlots");
            Object recipeSlotsObject = getRecipeSlots.invoke(container);
            // The grid needs at least nine recipe slots, so a shorter list is rejected, and so is
            // a return value that is not a List at all; the diagnostic then reports a size of -1.
            if (!(recipeSlotsObject instanceof List<?> recipeSlots) || recipeSlots.size() < 9) {
                if (log) {
                    PrecraftAcceleratorMod.LOGGER.info(
                            "PCA sophisticated diagnostic: craftingContainer={} getRecipeSlots size={}",
                            container.getClass().getName(),
                            recipeSlotsObject instanceof List<?> list ? list.size() : -1);
                }
                return Optional.empty();
            }

            List<Integer> gridSlots = new ArrayList<>();
            List<Slot> actualSlots = new ArrayList<>();
            // Only indexes 0 to 8 are grid inputs, and any non-Slot entry aborts the whole
            // detection rather than producing a partial grid. gridSlots and actualSlots stay
            // aligned by position, and a gridSlots entry is -1 when menuSlotIndex cannot place
            // that slot in the menu.
            for (int i = 0; i < 9; i++) {
                if (!(recipeSlots.get(i) instanceof Slot slot)) {
                    if (log) {
                        PrecraftAcceleratorMod.LOGGER.info(
                                "PCA sophisticated diagnostic: recipe slot {} was {}",
                                i,
                                recipeSlots.get(i));
                    }
                    return Optional.empty();
                }
                actualSlots.add(slot);
                gridSlots.add(menuSlotIndex(menu, slot));
            }

            Slot resultSlotObject = findResultSlotObject(container, recipeSlots).orElse(null);
            int resultSlot = resultSlotObject == null ? GridAccess.UNKNOWN_RESULT_SLOT : menuSlotIndex(menu, resultSlotObject);
            // A negative index covers two cases: no result slot object was found, or it was found
            // but could not be placed in the menu. The fallback search is then tried, and a hit
            // replaces the slot object with the menu's own slot at that index.
            if (resultSlot < 0) {
                resultSlot = GridAccess.findSophisticatedResultSlot(menu, container, recipeSlots).orElse(GridAccess.UNKNOWN_RESULT_SLOT);
                if (resultSlot >= 0) {
                    resultSlotObject = menu.getSlot(resultSlot);
                }
            }

            if (log) {
                logStructure(menu, container, recipeSlots, gridSlots, actualSlots, resultSlot, resultSlotObject);
            }
            // The grid is fixed at 3 by 3, and the result slot may still be unknown here. The
            // third-party server transfer mode and the adapter id tell GridAccess users which path
            // fills this grid.
            return Optional.of(new GridAccess(
                    gridSlots,
                    actualSlots,
                    3,
                    3,
                    false,
                    resultSlot,
                    resultSlotObject,
                    SophisticatedBackpacksCompat.ADAPTER_ID,
                    GridAccess.TransferMode.THIRD_PARTY_SERVER_TRANSFER));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA sophisticated diagnostic: failed to inspect crafting grid",
                        exception);
            }
            return Optional.empty();
        }
    }

    private static int menuSlotIndex(AbstractContainerMenu menu, Slot slot) {
        // Identity lookup comes first. If it fails, the slot's own menu index is used when it
        // names the same slot; otherwise -1 is returned.
        int directIndex = GridAccess.indexOfSlot(menu, slot);
        if (directIndex >= 0) {
            return directIndex;
        }
        // Fall back to the slot's own menu index when it is not found by identity.
        int assignedIndex = slot.index;
        if (assignedIndex < 0) {
            return -1;
        }
        // getSlot can throw for an index outside the menu, so that case returns -1. A match needs
        // the same object, or the same container and container slot. For example, slot.index 5
        // whose menu slot 5 wraps the same container slot 2 resolves to 5.
        try {
            Slot resolved = menu.getSlot(assignedIndex);
            return resolved == slot
                    || resolved.container == slot.container
                            && resolved.getContainerSlot() == slot.getContainerSlot()
                            ? assignedIndex : -1;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Returns the grid's menu indexes only when GridAccess reports the grid as menu-backed;
     * detection failures also give an empty result.
     */
    public static Optional<List<Integer>> menuBackedRecipeSlots(AbstractContainerMenu menu) {
        return detect(menu, false)
                .filter(GridAccess::hasMenuBackedGrid)
                .map(GridAccess::gridSlots);
    }

    public static Optional<Object> craftingContainer(AbstractContainerMenu menu) {
        return SophisticatedBackpacksCompat.getCraftingContainer(menu, false);
    }

    /**
     * getDeclaredField looks only at the runtime class, so a craftingResultSlot field declared on
     * a superclass is not found, and the method falls through to the scan below. It does the same
     * when the field holds a non-Slot value.
     */
    private static Optional<Slot> findResultSlotObject(Object craftingContainer, List<?> recipeSlots) {
        try {
            Field resultSlotField = craftingContainer.getClass().getDeclaredField("craftingResultSlot");
            resultSlotField.setAccessible(true);
            Object value = resultSlotField.get(craftingContainer);
            if (value instanceof Slot slot) {
                return Optional.of(slot);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Otherwise look past the 3x3 inputs for a slot that behaves like a result slot.
        for (int i = 9; i < recipeSlots.size(); i++) {
            if (recipeSlots.get(i) instanceof Slot slot && GridAccess.isLikelyResultSlot(slot)) {
                return Optional.of(slot);
            }
        }
        return Optional.empty();
    }

    private static void logStructure(AbstractContainerMenu menu, Object craftingContainer, List<?> recipeSlots,
            List<Integer> gridSlots, List<Slot> actualSlots, int resultSlot, Slot resultSlotObject) {
        PrecraftAcceleratorMod.LOGGER.info(
                "PCA sophisticated grid: menu={} containerId={} craftingContainer={} recipeSlots={} gridMenuIndexes={} resultMenuIndex={} resultSlotClass={} resultContainer={}",
                menu.getClass().getName(), menu.containerId, craftingContainer.getClass().getName(),
                recipeSlots.size(), gridSlots, resultSlot,
                resultSlotObject == null ? "null" : resultSlotObject.getClass().getName(),
                resultSlotObject == null ? "null" : resultSlotObject.container.getClass().getName());
        // Writes one line per input slot, pairing each slot with the menu index at the same
        // position in gridSlots, which may be -1.
        for (int i = 0; i < actualSlots.size(); i++) {
            Slot slot = actualSlots.get(i);
            PrecraftAcceleratorMod.LOGGER.info(
                    "PCA sophisticated input {} class={} container={} containerSlot={} menuIndex={} x={} y={} item={} count={} mayPlaceAir={} mayPickup={}",
                    i,
                    slot.getClass().getName(),
                    slot.container.getClass().getName(),
                    slot.getContainerSlot(),
                    gridSlots.get(i),
                    slot.x,
                    slot.y,
                    slot.getItem().getDescriptionId(),
                    slot.getItem().getCount(),
                    slot.mayPlace(ItemStack.EMPTY),
                    true);
        }
    }
}
