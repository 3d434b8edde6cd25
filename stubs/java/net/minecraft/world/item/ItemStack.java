// Stand-in for Minecraft 1.20.4's ItemStack: an item, a count and an optional NBT tag.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    /** Reads the save form {id, Count, tag}; an unknown id gives an empty stack. */
    public static ItemStack of(CompoundTag saved) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(saved.getString("id")));
        ItemStack stack = new ItemStack(item, saved.getByte("Count"));
        if (saved.contains("tag", 10)) {
            stack.tag = saved.getCompound("tag").copy();
        }
        return stack;
    }

    public CompoundTag save(CompoundTag target) {
        target.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        target.putByte("Count", (byte) count);
        if (tag != null) {
            target.put("tag", tag.copy());
        }
        return target;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public int getMaxStackSize() {
        return getItem().getMaxStackSize();
    }

    /**
     * Minecraft also treats a damaged damageable item as not stackable; this stub checks only the
     * max stack size.
     */
    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public boolean hasTag() {
        return !isEmpty() && tag != null && !tag.isEmpty();
    }

    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId();
    }

    /**
     * Ignores any custom name in the tag, which Minecraft's getHoverName shows instead of the
     * item's name.
     */
    public Component getHoverName() {
        return Component.translatable(getDescriptionId());
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.is(second.getItem());
    }

    public static boolean isSameItemSameTags(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) {
            return false;
        }
        if (first.isEmpty() && second.isEmpty()) {
            return true;
        }
        return Objects.equals(first.tag, second.tag);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
