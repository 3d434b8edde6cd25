// Stand-in for Minecraft 1.20.4's ClientboundSetCarriedItemPacket: the selected hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetCarriedItemPacket(int slot) implements Packet {
}
