// Stand-in for Minecraft 1.20.4's NbtAccounter: the byte quota while reading NBT.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public long quota() {
        return quota;
    }
}
