// Stand-in for Minecraft 1.20.4's Packet: something one side sends the other.
package net.minecraft.network.protocol;

public interface Packet {
}
