// Stand-in for Sophisticated Core's storage item handlers (inventory and upgrades): slots that load
// from and save to one key ("inventory", "upgradeInventory") of the storage's contents tag as
// {Items: [{Slot, id, Count, tag}]}; every change is saved at once.
package net.p3pp3rf1y.sophisticatedcore.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * insertItem here fills a slot only up to 64 and the item's own maximum stack size, unlike
 * Sophisticated Core's handler, where stack upgrades raise the slot limit past both.
 */
public class InventoryHandler implements IItemHandlerModifiable {
    private final String key;
    private final NonNullList<ItemStack> stacks;
    /** The storage's whole contents tag; this handler owns its key in it. */
    private CompoundTag contentsNbt;

    public InventoryHandler(CompoundTag contentsNbt, String key, int slots) {
        this.key = key;
        this.stacks = NonNullList.withSize(slots, ItemStack.EMPTY);
        setContentsNbt(contentsNbt);
    }

    /** Binds the handler to a contents tag and reloads its slots from it. */
    public void setContentsNbt(CompoundTag contentsNbt) {
        this.contentsNbt = contentsNbt;
        stacks.replaceAll(stack -> ItemStack.EMPTY);
        ListTag items = contentsNbt.getCompound(key).getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            int slot = items.getCompound(i).getByte("Slot") & 255;
            if (slot < stacks.size()) {
                stacks.set(slot, ItemStack.of(items.getCompound(i)));
            }
        }
    }

    public void saveInventory() {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.size(); slot++) {
            if (!stacks.get(slot).isEmpty()) {
                CompoundTag item = stacks.get(slot).save(new CompoundTag());
                item.putByte("Slot", (byte) slot);
                items.add(item);
            }
        }
        CompoundTag inventory = new CompoundTag();
        inventory.put("Items", items);
        contentsNbt.put(key, inventory);
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        saveInventory();
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack current = stacks.get(slot);
        if (stack.isEmpty() || !current.isEmpty() && !ItemStack.isSameItemSameTags(current, stack)) {
            return stack;
        }
        int moved = Math.min(stack.getCount(), Math.min(getSlotLimit(slot), stack.getMaxStackSize()) - current.getCount());
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            setStackInSlot(slot, stack.copyWithCount(current.getCount() + moved));
        }
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = stacks.get(slot);
        int taken = Math.min(amount, current.getCount());
        if (taken <= 0) {
            return ItemStack.EMPTY;
        }
        if (!simulate) {
            setStackInSlot(slot, current.copyWithCount(current.getCount() - taken));
        }
        return current.copyWithCount(taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
