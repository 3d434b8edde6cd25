/*
 * Describes a crafting grid inside an open menu: which menu slots form it in row-major order, its
 * width and height, the result slot and how items are to be moved into it. Instances come from the
 * adapter registry through forMenu or are built by menuSequential. Planning code then uses
 * targetSlots and placements to map a recipe's cells onto menu slot indices, and isEmpty and clear
 * to check or wipe the grid. A negative entry in gridSlots marks a cell with no menu slot, which
 * switches off the index-based helpers; when actualSlots is filled, isEmpty and clear act on those
 * Slot objects directly.
 */
package com.miveto.precraftmanager.server;

import com.miveto.precraftmanager.server.container.CraftingContainerAdapterRegistry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;

public record GridAccess(List<Integer> gridSlots, List<Slot> actualSlots, int width, int height,
        boolean recipeBookPlacement, int resultSlot, Slot actualResultSlot, String adapterId,
        GridAccess.TransferMode transferMode) {
    public static final int UNKNOWN_RESULT_SLOT = -1;

    public static final String VANILLA_PLAYER_2X2 = "VANILLA_PLAYER_2X2";

    public static final String VANILLA_CRAFTING_TABLE_3X3 = "VANILLA_CRAFTING_TABLE_3X3";

    public static final String SOPHISTICATED_BACKPACK = "SOPHISTICATED_BACKPACK";

    public static final String UNSUPPORTED = "UNSUPPORTED";

    /**
     * Both lists are copied into immutable lists, so later changes to the caller's lists don't
     * reach the record; List.copyOf also rejects null elements.
     */
    public GridAccess {
        gridSlots = List.copyOf(gridSlots);
        actualSlots = List.copyOf(actualSlots);
    }

    /**
     * Shorthand for a plain menu grid: no direct Slot objects, no result Slot, adapter id
     * "minecraft" and MENU_SLOTS transfer.
     */
    public GridAccess(List<Integer> gridSlots, int width, int height, boolean recipeBookPlacement, int resultSlot) {
        this(gridSlots, List.of(), width, height, recipeBookPlacement, resultSlot, null, "minecraft",
                TransferMode.MENU_SLOTS);
    }

    public int slotCount() {
        return gridSlots.size();
    }

    public int firstSlot() {
        return gridSlots.isEmpty() ? -1 : gridSlots.get(0);
    }

    public boolean isGridSlot(int slotIndex) {
        return gridSlots.contains(slotIndex);
    }

    public boolean requiresThirdPartyTransfer() {
        return transferMode == TransferMode.THIRD_PARTY_SERVER_TRANSFER;
    }

    public boolean hasMenuBackedGrid() {
        // Also true for an empty grid, since allMatch holds when there is nothing to test.
        return gridSlots.stream().allMatch(index -> index >= 0);
    }

    public static Optional<GridAccess> forMenu(AbstractContainerMenu menu) {
        return forMenu(menu, true);
    }

    public static Optional<GridAccess> forMenu(AbstractContainerMenu menu, boolean logThirdPartyDiagnostics) {
        return CraftingContainerAdapterRegistry.supportedGrid(menu, logThirdPartyDiagnostics);
    }

    /**
     * First scans entries from index 9 onward for a Slot that is in the menu and looks like a
     * result slot by class name. Failing that, it reads a declared field named craftingResultSlot
     * on the container by reflection. Any reflective or runtime failure, or a slot not found in
     * the menu, gives an empty result.
     */
    public static OptionalInt findSophisticatedResultSlot(AbstractContainerMenu menu, Object craftingContainer, List<?> recipeSlots) {
        for (int i = 9; i < recipeSlots.size(); i++) {
            if (recipeSlots.get(i) instanceof Slot slot) {
                int menuIndex = indexOfSlot(menu, slot);
                if (menuIndex >= 0 && isLikelyResultSlot(slot)) {
                    return OptionalInt.of(menuIndex);
                }
            }
        }

        try {
            Field resultSlotField = craftingContainer.getClass().getDeclaredField("craftingResultSlot");
            resultSlotField.setAccessible(true);
            Object value = resultSlotField.get(craftingContainer);
            if (value instanceof Slot slot) {
                int menuIndex = indexOfSlot(menu, slot);
                if (menuIndex >= 0) {
                    return OptionalInt.of(menuIndex);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return OptionalInt.empty();
    }

    /**
     * Matches by identity rather than equals, and returns -1 when the slot is not in the menu.
     */
    public static int indexOfSlot(AbstractContainerMenu menu, Slot target) {
        for (int i = 0; i < menu.slots.size(); i++) {
            if (menu.getSlot(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds consecutive indices; for example, firstSlot 1 with width 3 and height 3 gives slots 1
     * through 9.
     */
    public static GridAccess menuSequential(int firstSlot, int width, int height, boolean recipeBookPlacement, int resultSlot, String adapterId) {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < width * height; i++) {
            slots.add(firstSlot + i);
        }
        return new GridAccess(slots, List.of(), width, height, recipeBookPlacement, resultSlot, null, adapterId, TransferMode.MENU_SLOTS);
    }

    /**
     * A name heuristic: true when the lower-cased class name of the slot or of its container
     * contains result or output.
     */
    public static boolean isLikelyResultSlot(Slot slot) {
        String slotClass = slot.getClass().getName().toLowerCase(Locale.ROOT);
        String containerClass = slot.container.getClass().getName().toLowerCase(Locale.ROOT);
        return slotClass.contains("result") || slotClass.contains("output") || containerClass.contains("result")
                || containerClass.contains("output");
    }

    public static boolean isPlayerInventorySlot(Slot slot) {
        // Compares the exact class name, so slots backed by a subclass of Inventory are not
        // counted.
        return slot.container.getClass().getName().equals("net.minecraft.world.entity.player.Inventory");
    }

    public boolean canPlace(CraftingRecipe recipe) {
        return recipe.canCraftInDimensions(width, height);
    }

    /**
     * Checks actualSlots when any are given; otherwise checks the indexed slots, skipping negative
     * indices.
     */
    public boolean isEmpty(AbstractContainerMenu menu) {
        if (!actualSlots.isEmpty()) {
            for (Slot slot : actualSlots) {
                if (!slot.getItem().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        for (int slotIndex : gridSlots) {
            if (slotIndex >= 0 && !menu.getSlot(slotIndex).getItem().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shaped recipes use their own width and height, anchored at the grid's top-left, while other
     * recipes span the whole grid. For a 2x2 shaped recipe in a 3x3 grid over slots 1 to 9, this
     * yields 1, 2, 4, 5.
     */
    public List<Integer> targetSlots(CraftingRecipe recipe) {
        if (!hasMenuBackedGrid()) {
            return List.of();
        }
        List<Integer> slots = new ArrayList<>();
        int recipeWidth = width;
        int recipeHeight = height;
        if (recipe instanceof ShapedRecipe shapedRecipe) {
            recipeWidth = shapedRecipe.getWidth();
            recipeHeight = shapedRecipe.getHeight();
        }
        for (int y = 0; y < recipeHeight; y++) {
            for (int x = 0; x < recipeWidth; x++) {
                slots.add(slotAt(x, y));
            }
        }
        return slots;
    }

    /**
     * Walks the recipe cells in row-major order alongside the ingredient list and stops when the
     * ingredients run out. An empty ingredient still uses up a cell but produces no placement, so
     * gaps in a shaped pattern keep the later ingredients in their proper cells.
     */
    public List<Placement> placements(CraftingRecipe recipe) {
        if (!hasMenuBackedGrid()) {
            return List.of();
        }
        List<Placement> placements = new ArrayList<>();
        var ingredients = recipe.getIngredients();
        int recipeWidth = width;
        int recipeHeight = height;
        if (recipe instanceof ShapedRecipe shapedRecipe) {
            recipeWidth = shapedRecipe.getWidth();
            recipeHeight = shapedRecipe.getHeight();
        }
        int index = 0;
        for (int y = 0; y < recipeHeight; y++) {
            for (int x = 0; x < recipeWidth; x++) {
                if (index >= ingredients.size()) {
                    return placements;
                }
                Ingredient ingredient = ingredients.get(index++);
                if (!ingredient.isEmpty()) {
                    placements.add(new Placement(slotAt(x, y), ingredient));
                }
            }
        }
        return placements;
    }

    /**
     * Empties the direct slots when present, otherwise the indexed ones, then broadcasts so
     * clients see the change.
     */
    public void clear(AbstractContainerMenu menu) {
        if (!actualSlots.isEmpty()) {
            for (Slot slot : actualSlots) {
                slot.set(ItemStack.EMPTY);
                slot.setChanged();
            }
            menu.broadcastChanges();
            return;
        }
        for (int slotIndex : gridSlots) {
            if (slotIndex < 0) {
                continue;
            }
            Slot slot = menu.getSlot(slotIndex);
            slot.set(ItemStack.EMPTY);
            slot.setChanged();
        }
        menu.broadcastChanges();
    }

    private int slotAt(int x, int y) {
        // Indexes by the grid's width, not the recipe's, which keeps narrower shaped recipes
        // aligned to the grid rows.
        return gridSlots.get(y * width + x);
    }

    public enum TransferMode {
        MENU_SLOTS,
        RECIPE_BOOK,
        THIRD_PARTY_SERVER_TRANSFER,
        REFINED_STORAGE_RECIPE_TRANSFER
    }

    public record Placement(int slotIndex, Ingredient ingredient) {
    }
}
