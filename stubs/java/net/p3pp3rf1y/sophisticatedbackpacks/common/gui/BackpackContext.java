// Stand-in for Sophisticated Backpacks' BackpackContext: which player inventory slot holds the open
// backpack.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import net.minecraft.world.entity.player.Player;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;

/**
 * The mod's BackpackContext is abstract, with a kind per backpack holder; this stub knows only a
 * player inventory slot.
 */
public class BackpackContext {
    private final int backpackSlotIndex;

    public BackpackContext(int backpackSlotIndex) {
        this.backpackSlotIndex = backpackSlotIndex;
    }

    public BackpackWrapper getBackpackWrapper(Player player) {
        return BackpackWrapper.fromStack(player.getInventory().getItem(backpackSlotIndex));
    }

    public int getBackpackSlotIndex() {
        return backpackSlotIndex;
    }
}
