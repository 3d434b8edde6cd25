// Stand-in for Minecraft 1.20.4's Slot: a view of one container slot in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    /**
     * Empty here; Minecraft works out the count moved and passes it to onQuickCraft(ItemStack,
     * int), which result slots use.
     */
    public void onQuickCraft(ItemStack moved, ItemStack original) {
    }

    /** Puts up to amount of the stack here; returns what is left of it. */
    public ItemStack safeInsert(ItemStack stack, int amount) {
        if (stack.isEmpty() || !mayPlace(stack)) {
            return stack;
        }
        ItemStack current = getItem();
        int moved = Math.min(Math.min(amount, stack.getCount()), getMaxStackSize(stack) - current.getCount());
        if (moved <= 0) {
            return stack;
        }
        if (current.isEmpty()) {
            setByPlayer(stack.split(moved));
        } else if (ItemStack.isSameItemSameTags(current, stack)) {
            stack.shrink(moved);
            current.grow(moved);
            setByPlayer(current);
        }
        return stack;
    }

    /** Takes up to count, at most limit, when the player may pick it up. */
    public ItemStack safeTake(int count, int limit, Player player) {
        // Minecraft also refuses a partial take from a slot that does not allow modification;
        // there is no such check here.
        if (!mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = remove(Math.min(count, limit));
        if (!taken.isEmpty()) {
            if (getItem().isEmpty()) {
                setByPlayer(ItemStack.EMPTY);
            }
            onTake(player, taken);
        }
        return taken;
    }
}
