// Stand-in for Minecraft 1.20.4's LocalPlayer: the client's view of the server player, sharing its
// inventory, open menu and chat.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer);
    }

    /** The player's server side, where its clicks are applied. */
    public ServerPlayer serverPlayer() {
        return (ServerPlayer) otherSide;
    }
}
