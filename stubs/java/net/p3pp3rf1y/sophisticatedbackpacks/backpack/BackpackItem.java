// Stand-in for Sophisticated Backpacks' BackpackItem: using it opens the backpack's menu.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;

public class BackpackItem extends Item {
    public BackpackItem() {
        super(new ResourceLocation("sophisticatedbackpacks", "backpack"), 1);
    }

    /** Opens the menu of the backpack in hand (main hand: the selected hotbar slot; offhand: slot 40). */
    @Override
    public void use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            BackpackContext context = new BackpackContext(hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : 40);
            serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, menuPlayer) -> new BackpackContainer(containerId, menuPlayer, context),
                    player.getItemInHand(hand).getHoverName()));
        }
    }
}
