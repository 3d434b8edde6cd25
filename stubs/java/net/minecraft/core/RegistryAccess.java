// Stand-in for Minecraft 1.20.4's RegistryAccess; the stand-in game has one set of registries.
package net.minecraft.core;

public class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();
}
