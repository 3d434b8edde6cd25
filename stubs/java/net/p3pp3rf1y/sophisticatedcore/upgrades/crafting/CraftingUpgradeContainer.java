// Stand-in for Sophisticated Core's crafting upgrade container: a 3x3 grid kept in the upgrade
// stack's tag (craftingInventory.Items) and a result slot that follows the game's crafting recipes.
package net.p3pp3rf1y.sophisticatedcore.upgrades.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.p3pp3rf1y.sophisticatedcore.common.gui.ICraftingContainer;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

public class CraftingUpgradeContainer implements ICraftingContainer {
    private final StorageContainerMenuBase menu;
    private final InventoryHandler upgradeHandler;
    private final int upgradeSlot;
    private final Level level;
    private final TransientCraftingContainer craftMatrix;
    private final ResultContainer craftResult = new ResultContainer();
    private final Slot craftingResultSlot;
    private final List<Slot> recipeSlots = new ArrayList<>();

    public CraftingUpgradeContainer(StorageContainerMenuBase menu, InventoryHandler upgradeHandler, int upgradeSlot, Player player) {
        this.menu = menu;
        this.upgradeHandler = upgradeHandler;
        this.upgradeSlot = upgradeSlot;
        this.level = player.level();
        this.craftMatrix = new TransientCraftingContainer(menu, 3, 3);
        ListTag items = upgradeHandler.getStackInSlot(upgradeSlot).getOrCreateTag().getCompound("craftingInventory").getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            craftMatrix.setItem(items.getCompound(i).getByte("Slot"), ItemStack.of(items.getCompound(i)));
        }
        for (int i = 0; i < 9; i++) {
            recipeSlots.add(new Slot(craftMatrix, i, 30 + i % 3 * 18, 70 + i / 3 * 18));
        }
        craftingResultSlot = new ResultSlot(player, craftMatrix, craftResult, 0, 124, 88);
        recipeSlots.add(craftingResultSlot);
        updateResult();
    }

    @Override
    public List<Slot> getRecipeSlots() {
        return recipeSlots;
    }

    @Override
    public CraftingContainer getCraftMatrix() {
        return craftMatrix;
    }

    /** Recomputes the result and saves the grid into the upgrade stack. */
    @Override
    public void onCraftMatrixChanged(Container container) {
        updateResult();
        ItemStack upgrade = upgradeHandler.getStackInSlot(upgradeSlot);
        if (upgrade.isEmpty()) {
            return;
        }
        ListTag items = new ListTag();
        for (int slot = 0; slot < craftMatrix.getContainerSize(); slot++) {
            if (!craftMatrix.getItem(slot).isEmpty()) {
                CompoundTag item = craftMatrix.getItem(slot).save(new CompoundTag());
                item.putByte("Slot", (byte) slot);
                items.add(item);
            }
        }
        CompoundTag craftingInventory = new CompoundTag();
        craftingInventory.put("Items", items);
        upgrade.getOrCreateTag().put("craftingInventory", craftingInventory);
        upgradeHandler.saveInventory();
    }

    public boolean isOpen() {
        return menu.getOpenTabId() == upgradeSlot;
    }

    private void updateResult() {
        craftResult.setItem(0, level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, craftMatrix, level)
                .map(holder -> holder.value().assemble(craftMatrix, level.registryAccess()))
                .orElse(ItemStack.EMPTY));
    }
}
