// Stand-in for Minecraft 1.20.4's Ingredient: the stacks a recipe slot accepts, tested by item.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(Item... items) {
        return of(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        ItemStack[] kept = Arrays.stream(stacks).filter(stack -> !stack.isEmpty()).toArray(ItemStack[]::new);
        return kept.length == 0 ? EMPTY : new Ingredient(kept);
    }

    public ItemStack[] getItems() {
        return items;
    }

    /** An empty stack passes only an empty ingredient; otherwise the item must be one of the choices. */
    public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return isEmpty();
        }
        for (ItemStack choice : items) {
            if (choice.is(stack.getItem())) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(items);
    }
}
