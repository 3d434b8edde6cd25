package com.miveto.precraftmanager.util;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * An item together with its tag. Two keys are equal when both the item and the tag are, so stacks
 * that differ only in count share one key.
 */
public record ItemKey(Item item, CompoundTag tag) {
    /**
     * The tag is copied, so later changes to the stack do not alter the key.
     */
    public static ItemKey of(ItemStack stack) {
        return new ItemKey(stack.getItem(), stack.hasTag() ? stack.getTag().copy() : null);
    }

    public ItemStack stack(int count) {
        ItemStack stack = new ItemStack(item, count);
        stack.setTag(tag == null ? null : tag.copy());
        return stack;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemKey key && item == key.item && Objects.equals(tag, key.tag);
    }

    @Override
    public int hashCode() {
        return 31 * item.hashCode() + Objects.hashCode(tag);
    }
}
