// Stand-in for Sophisticated Backpacks' BackpackContainer: the storage menu of a backpack in the
// player's inventory.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;

public class BackpackContainer extends StorageContainerMenuBase {
    private final BackpackContext backpackContext;

    public BackpackContainer(int containerId, Player player, BackpackContext backpackContext) {
        super(containerId, player, backpackContext.getBackpackWrapper(player));
        this.backpackContext = backpackContext;
    }

    public BackpackContext getBackpackContext() {
        return backpackContext;
    }

    @Override
    public Optional<ItemStack> getVisibleStorageItem() {
        return Optional.of(backpackContext.getBackpackWrapper(player).getBackpack());
    }
}
