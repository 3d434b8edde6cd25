// Stand-in for Sophisticated Core's StorageContainerMenuBase: a storage's menu. Its slots are the
// storage's inventory, then the player's inventory (27 main, 9 hotbar), then the upgrade slots. An
// upgrade's tab id is its upgrade slot; a crafting upgrade's container (grid and result slots,
// added to the menu) is made the first time its tab is opened.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.crafting.CraftingUpgradeContainer;

public abstract class StorageContainerMenuBase extends AbstractContainerMenu {
    public final List<Slot> upgradeSlots = new ArrayList<>();
    protected final Player player;
    private final IStorageWrapper storageWrapper;
    private final Map<Integer, CraftingUpgradeContainer> upgradeContainers = new LinkedHashMap<>();
    private final int storageSlots;
    private int openTabId = -1;

    protected StorageContainerMenuBase(int containerId, Player player, IStorageWrapper storageWrapper) {
        super(containerId);
        this.player = player;
        this.storageWrapper = storageWrapper;
        Container storage = new HandlerContainer(storageWrapper.getInventoryHandler());
        storageSlots = storage.getContainerSize();
        for (int i = 0; i < storageSlots; i++) {
            addSlot(new Slot(storage, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }
        for (int i = 0; i < 36; i++) {
            addSlot(new Slot(player.getInventory(), i < 27 ? i + 9 : i - 27, 8 + i % 9 * 18, 140 + i / 9 * 18));
        }
        Container upgrades = new HandlerContainer(storageWrapper.getUpgradeHandler());
        for (int i = 0; i < upgrades.getContainerSize(); i++) {
            upgradeSlots.add(addSlot(new UpgradeSlot(upgrades, i, -22, 8 + i * 22)));
        }
    }

    public IStorageWrapper getStorageWrapper() {
        return storageWrapper;
    }

    /**
     * Only crafting upgrades get a container in this stub, made when their tab is first opened,
     * unlike the library's menu, which also keeps containers for its other upgrade types.
     */
    public Map<Integer, CraftingUpgradeContainer> getUpgradeContainers() {
        return upgradeContainers;
    }

    /** The open tab's crafting container, else the first one made. */
    public Optional<ICraftingContainer> getOpenOrFirstCraftingContainer() {
        return Optional.ofNullable(upgradeContainers.getOrDefault(openTabId,
                upgradeContainers.values().stream().findFirst().orElse(null)));
    }

    public int getOpenTabId() {
        return openTabId;
    }

    public void setOpenTabId(int tabId) {
        if (!upgradeContainers.containsKey(tabId) && tabId >= 0 && tabId < upgradeSlots.size()
                && "crafting_upgrade".equals(BuiltInRegistries.ITEM.getKey(upgradeSlots.get(tabId).getItem().getItem()).getPath())) {
            CraftingUpgradeContainer container = new CraftingUpgradeContainer(this, storageWrapper.getUpgradeHandler(), tabId, player);
            container.getRecipeSlots().forEach(this::addSlot);
            upgradeContainers.put(tabId, container);
        }
        openTabId = tabId;
    }

    public boolean isStorageInventorySlot(int slot) {
        return slot >= 0 && slot < storageSlots;
    }

    public abstract Optional<ItemStack> getVisibleStorageItem();

    @Override
    public void slotsChanged(Container container) {
        for (CraftingUpgradeContainer upgradeContainer : upgradeContainers.values()) {
            if (upgradeContainer.getCraftMatrix() == container) {
                upgradeContainer.onCraftMatrixChanged(container);
            }
        }
    }

    /** Storage and inventory trade stacks; upgrade, grid and result stacks go to the storage first. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        int inventoryEnd = storageSlots + 36;
        if (index < storageSlots) {
            return quickMove(player, index, storageSlots, inventoryEnd, true);
        }
        if (index < inventoryEnd) {
            return quickMove(player, index, 0, storageSlots, false);
        }
        ItemStack moved = quickMove(player, index, 0, storageSlots, false);
        return moved.isEmpty() ? quickMove(player, index, storageSlots, inventoryEnd, true) : moved;
    }

    public static class UpgradeSlot extends Slot {
        public UpgradeSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }
    }

    /** A storage handler seen as a container by the menu's slots. */
    private static final class HandlerContainer implements Container {
        private final InventoryHandler handler;

        private HandlerContainer(InventoryHandler handler) {
            this.handler = handler;
        }

        @Override
        public int getContainerSize() {
            return handler.getSlots();
        }

        @Override
        public ItemStack getItem(int slot) {
            return handler.getStackInSlot(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return handler.extractItem(slot, amount, false);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack stack = handler.getStackInSlot(slot);
            handler.setStackInSlot(slot, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            handler.setStackInSlot(slot, stack);
        }

        @Override
        public void setChanged() {
            handler.saveInventory();
        }
    }
}
