// Stand-in for Minecraft 1.20.4's AbstractContainerMenu: slots, the carried stack and the game's
// PICKUP and QUICK_MOVE click rules. Client and server share one menu in the stand-in game, so there
// is nothing to send when it changes.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * The game makes every menu decide this; this stub accepts any player.
     */
    public boolean stillValid(Player player) {
        return true;
    }

    public void slotsChanged(Container container) {
    }

    public void broadcastChanges() {
    }

    /** Closing puts the carried stack back into the player's inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // The game treats a click outside the window as dropping the carried stack; this stub
        // ignores every out-of-range id.
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) {
                return;
            }
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
            return;
        }
        // The game also handles SWAP, CLONE, THROW, QUICK_CRAFT and PICKUP_ALL clicks; here they
        // do nothing.
        if (clickType != ClickType.PICKUP || button > 1) {
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) {
                setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                setCarried(slot.safeTake(amount, Integer.MAX_VALUE, player));
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameTags(inSlot, carried)) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = inSlot;
                    slot.setByPlayer(carried);
                    setCarried(previous);
                }
            } else if (ItemStack.isSameItemSameTags(inSlot, carried)
                    && carried.getCount() + inSlot.getCount() <= carried.getMaxStackSize()) {
                ItemStack taken = slot.safeTake(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    /** Merges into matching stacks first, then fills the first empty slot; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameTags(stack, target)) {
                    int room = slot.getMaxStackSize(target) - target.getCount();
                    if (room > 0) {
                        int amount = Math.min(room, stack.getCount());
                        stack.shrink(amount);
                        target.grow(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** The shared part of quickMoveStack: moves the slot's stack to start..end and reports what moved. */
    protected ItemStack quickMove(Player player, int index, int start, int end, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (!moveItemStackTo(stack, start, end, reverse)) {
            return ItemStack.EMPTY;
        }
        slot.onQuickCraft(stack, original);
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, original);
        return original;
    }
}
