// Stand-in for Minecraft 1.20.4's MultiPlayerGameMode: the client's inventory clicks and recipe-book
// placements, applied by the integrated server to the player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.crafting.RecipeHolder;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
    }

    private ServerPlayer serverPlayer() {
        return minecraft.player.serverPlayer();
    }

    /** A click for a menu that is no longer open is dropped, as the server does. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = serverPlayer().containerMenu;
        if (menu.containerId == containerId && menu.stillValid(serverPlayer())) {
            menu.clicked(slotId, button, clickType, serverPlayer());
            menu.broadcastChanges();
        }
    }

    public void handlePlaceRecipe(int containerId, RecipeHolder<?> recipe, boolean placeAll) {
        AbstractContainerMenu menu = serverPlayer().containerMenu;
        if (menu.containerId == containerId && menu instanceof RecipeBookMenu<?> recipeBookMenu) {
            recipeBookMenu.handlePlacement(placeAll, recipe, serverPlayer());
        }
    }
}
