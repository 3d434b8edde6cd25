// Stand-in for Sophisticated Backpacks' BackpackWrapper: a backpack stack's view of its contents,
// kept in BackpackStorage under the UUID in the stack's contentsUuid tag (made on first use). The
// stack's inventorySlots and upgradeSlots tags size the handlers (27 and 1 unless set).
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

public class BackpackWrapper implements IStorageWrapper {
    /** One wrapper per backpack stack object, as the stack's capability would give. */
    private static final Map<ItemStack, BackpackWrapper> WRAPPERS = new WeakHashMap<>();

    private final ItemStack backpack;
    private CompoundTag contents;
    private InventoryHandler inventoryHandler;
    private InventoryHandler upgradeHandler;

    private BackpackWrapper(ItemStack backpack) {
        this.backpack = backpack;
    }

    public static synchronized BackpackWrapper fromStack(ItemStack backpack) {
        return WRAPPERS.computeIfAbsent(backpack, BackpackWrapper::new);
    }

    public ItemStack getBackpack() {
        return backpack;
    }

    @Override
    public InventoryHandler getInventoryHandler() {
        if (inventoryHandler == null) {
            inventoryHandler = new InventoryHandler(contents(), "inventory", slots("inventorySlots", 27));
        }
        return inventoryHandler;
    }

    @Override
    public InventoryHandler getUpgradeHandler() {
        if (upgradeHandler == null) {
            upgradeHandler = new InventoryHandler(contents(), "upgradeInventory", slots("upgradeSlots", 1));
        }
        return upgradeHandler;
    }

    public void setContentsUuid(UUID uuid) {
        backpack.getOrCreateTag().putUUID("contentsUuid", uuid);
        onContentsNbtUpdated();
    }

    /** Rereads the contents under the stack's UUID into the open handlers. */
    public void onContentsNbtUpdated() {
        contents = null;
        rebindHandlers();
    }

    /** A persistent wrapper keeps its contents in BackpackStorage; otherwise it works on a copy. */
    public void setPersistent(boolean persistent) {
        if (persistent) {
            BackpackStorage.get().setBackpackContents(contentsUuid(), contents());
        } else {
            contents = contents().copy();
            rebindHandlers();
        }
    }

    public void setSlotNumbers(int inventorySlots, int upgradeSlots) {
        backpack.getOrCreateTag().putInt("inventorySlots", inventorySlots);
        backpack.getOrCreateTag().putInt("upgradeSlots", upgradeSlots);
    }

    /** Loads the handlers for the level the backpack is used in. */
    public void onInit(Level level) {
        getInventoryHandler();
        getUpgradeHandler();
    }

    private void rebindHandlers() {
        if (inventoryHandler != null) {
            inventoryHandler.setContentsNbt(contents());
        }
        if (upgradeHandler != null) {
            upgradeHandler.setContentsNbt(contents());
        }
    }

    private CompoundTag contents() {
        if (contents == null) {
            contents = BackpackStorage.get().getOrCreateBackpackContents(contentsUuid());
        }
        return contents;
    }

    private UUID contentsUuid() {
        CompoundTag tag = backpack.getOrCreateTag();
        if (!tag.hasUUID("contentsUuid")) {
            tag.putUUID("contentsUuid", UUID.randomUUID());
        }
        return tag.getUUID("contentsUuid");
    }

    private int slots(String key, int defaultSlots) {
        return backpack.hasTag() && backpack.getTag().contains(key) ? backpack.getTag().getInt(key) : defaultSlots;
    }
}
