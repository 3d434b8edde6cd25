// Stand-in for Minecraft 1.20.4's ServerGamePacketListenerImpl: the server's end of a player's
// connection. The integrated client already shares the player's inventory and menu, so the
// inventory packets the project sends have nothing left to update.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public void send(Packet packet) {
    }
}
