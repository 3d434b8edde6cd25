// Stand-in for Minecraft 1.20.4's WorldData: the world's name.
package net.minecraft.world.level.storage;

public record WorldData(String getLevelName) {
}
