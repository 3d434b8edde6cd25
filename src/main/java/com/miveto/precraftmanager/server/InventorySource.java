/*
 * Lists the item stacks an open menu offers as crafting material, skipping the grid, the result
 * slot and any slot that exclusionReason rejects. Each entry records the menu index, the container
 * index, whether the slot belongs to the player inventory, and a copy of its stack.
 */
package com.miveto.precraftmanager.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class InventorySource {
    private InventorySource() {
    }

    public static List<Entry> collect(AbstractContainerMenu menu, GridAccess grid, Player player) {
        List<Entry> entries = new ArrayList<>();
        // Deduplicates by backing container and container slot, so two menu slots showing the same
        // storage cell count once, keeping the first menu index.
        Set<SlotIdentity> seen = Collections.newSetFromMap(new HashMap<>());

        for (int menuSlot = 0; menuSlot < menu.slots.size(); menuSlot++) {
            if (grid.isGridSlot(menuSlot) || menuSlot == grid.resultSlot()) {
                continue;
            }
            Slot slot = menu.getSlot(menuSlot);
            if (!isUsableMaterialSlot(slot, player)) {
                continue;
            }
            SlotIdentity identity = SlotIdentity.of(slot);
            if (seen.add(identity)) {
                // The stack is copied so later menu changes don't alter the recorded entry.
                entries.add(new Entry(menuSlot, slot.getContainerSlot(), sourceType(slot), slot.getItem().copy()));
            }
        }

        return entries;
    }

    private static boolean isUsableMaterialSlot(Slot slot, Player player) {
        return exclusionReason(slot, player).isEmpty();
    }

    /**
     * Returns the first reason that applies, checked in this order, and an empty string when the
     * slot is usable. The last check rejects slots whose class name contains filter, upgrade or
     * ghost.
     */
    public static String exclusionReason(Slot slot, Player player) {
        if (slot.getItem().isEmpty()) {
            return "empty";
        }
        if (GridAccess.isLikelyResultSlot(slot)) {
            return "result";
        }
        if (!slot.mayPickup(player)) {
            return "mayPickup=false";
        }
        String slotClass = slot.getClass().getName().toLowerCase(Locale.ROOT);
        if (slotClass.contains("filter") || slotClass.contains("upgrade") || slotClass.contains("ghost")) {
            return "virtual-or-config-slot";
        }
        return "";
    }

    private static SourceType sourceType(Slot slot) {
        return GridAccess.isPlayerInventorySlot(slot) ? SourceType.PLAYER_INVENTORY : SourceType.OPEN_MENU_CONTAINER;
    }

    public enum SourceType {
        PLAYER_INVENTORY,
        OPEN_MENU_CONTAINER,
        SOPHISTICATED_STORAGE
    }

    public record Entry(int menuSlot, int containerSlot, SourceType sourceType, ItemStack stack) {
    }

    /**
     * Record equality compares the container with equals, together with the slot index.
     */
    private record SlotIdentity(Object container, int containerSlot) {
        private static SlotIdentity of(Slot slot) {
            return new SlotIdentity(slot.container, slot.getContainerSlot());
        }
    }
}
