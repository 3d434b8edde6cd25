// Stand-in for Minecraft 1.20.4's LocalPlayer: the client's view of the server player, sharing its
// inventory, open menu and chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import standin.MenuScreen;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer);
    }

    /** What the client does when the server opens a menu for the player. */
    public void openScreen(AbstractContainerMenu menu, Component title) {
        Minecraft.getInstance().setScreen(new MenuScreen(menu, title));
    }

    /** The player's server side, where its clicks are applied. */
    public ServerPlayer serverPlayer() {
        return (ServerPlayer) otherSide;
    }
}
