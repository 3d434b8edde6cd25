// Stand-in for Sophisticated Core's IStorageWrapper: a storage's item and upgrade handlers.
package net.p3pp3rf1y.sophisticatedcore.api;

import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

public interface IStorageWrapper {
    InventoryHandler getInventoryHandler();

    InventoryHandler getUpgradeHandler();
}
