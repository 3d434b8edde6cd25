/*
 * Counts items by key so crafts can be planned without touching the real inventory. A snapshot is
 * built from the player inventory or the open menu, copied per trial, and drawn down with consume
 * as ingredients are reserved. The map's insertion order decides which matching items are used
 * first.
 */
package com.miveto.precraftmanager.server;

import com.miveto.precraftmanager.util.ItemKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class InventorySnapshot {
    private final LinkedHashMap<ItemKey, Integer> counts = new LinkedHashMap<>();

    private InventorySnapshot() {
    }

    public static InventorySnapshot from(Inventory inventory) {
        InventorySnapshot snapshot = new InventorySnapshot();
        // Sorting by registry id gives a stable insertion order, so consumption order does not
        // depend on slot layout.
        inventory.items.stream()
                .filter(stack -> !stack.isEmpty())
                .sorted(Comparator.comparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))
                .forEach(snapshot::add);
        return snapshot;
    }

    public static InventorySnapshot fromMenu(AbstractContainerMenu menu, Inventory inventory, GridAccess grid) {
        InventorySnapshot snapshot = new InventorySnapshot();
        boolean sawPlayerInventory = false;
        for (InventorySource.Entry entry : InventorySource.collect(menu, grid, inventory.player)) {
            snapshot.add(entry.stack());
            if (entry.sourceType() == InventorySource.SourceType.PLAYER_INVENTORY) {
                sawPlayerInventory = true;
            }
        }
        // Falls back to the player's main inventory only when none of the collected menu slots
        // belonged to it, so those items are not counted twice.
        if (!sawPlayerInventory) {
            inventory.items.stream()
                    .filter(stack -> !stack.isEmpty())
                    .sorted(Comparator.comparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))
                    .forEach(snapshot::add);
        }
        return snapshot;
    }

    /**
     * Copies the key-to-count entries, so changing counts in the copy leaves this snapshot as it
     * was.
     */
    public InventorySnapshot copy() {
        InventorySnapshot copy = new InventorySnapshot();
        copy.counts.putAll(counts);
        return copy;
    }

    public void add(ItemStack stack) {
        if (!stack.isEmpty()) {
            counts.merge(ItemKey.of(stack), stack.getCount(), Integer::sum);
        }
    }

    /**
     * All or nothing: it returns false without changes if fewer than amount matching items exist,
     * and true at once for a zero or negative amount. For 3 oak then 5 birch planks and an amount
     * of 4, oak drops to 0 and is removed, and birch drops to 4.
     */
    public boolean consume(Ingredient ingredient, int amount) {
        if (amount <= 0) {
            return true;
        }
        if (count(ingredient) < amount) {
            return false;
        }
        int remaining = amount;
        List<ItemKey> emptyKeys = new ArrayList<>();
        for (Map.Entry<ItemKey, Integer> entry : counts.entrySet()) {
            if (remaining <= 0) {
                break;
            }
            if (!canUse(entry.getKey(), ingredient)) {
                continue;
            }
            int removed = Math.min(remaining, entry.getValue());
            entry.setValue(entry.getValue() - removed);
            remaining -= removed;
            if (entry.getValue() <= 0) {
                emptyKeys.add(entry.getKey());
            }
        }
        // Zeroed keys are removed after the loop, since removing from the map while iterating its
        // entrySet would throw ConcurrentModificationException.
        emptyKeys.forEach(counts::remove);
        return true;
    }

    public int count(Ingredient ingredient) {
        int total = 0;
        for (Map.Entry<ItemKey, Integer> entry : counts.entrySet()) {
            if (canUse(entry.getKey(), ingredient)) {
                total += entry.getValue();
            }
        }
        return total;
    }

    public int uniqueStackCount() {
        return counts.size();
    }

    public int totalItemCount() {
        int total = 0;
        for (int count : counts.values()) {
            total += count;
        }
        return total;
    }

    /**
     * Tests the ingredient against a one-item stack built from the key.
     */
    public static boolean canUse(ItemKey key, Ingredient ingredient) {
        ItemStack probe = key.stack(1);
        return ingredient.test(probe);
    }
}
