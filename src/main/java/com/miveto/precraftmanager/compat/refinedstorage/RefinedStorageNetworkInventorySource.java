/*
 * Reads a snapshot of the item stacks held in a Refined Storage network for a menu already
 * detected as a Refined Storage crafting grid. collectNetworkStacks checks the transfer mode and
 * that the grid is active, then tries the grid's storage cache and, if that yields nothing, the
 * client screen view. Both sources walk Refined Storage objects through invokeNoArg, which finds a
 * no-argument method anywhere in the class or interface hierarchy and opens it if needed. Failures
 * are turned into an empty list rather than thrown.
 */
package com.miveto.precraftmanager.compat.refinedstorage;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.server.GridAccess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class RefinedStorageNetworkInventorySource {
    private RefinedStorageNetworkInventorySource() {
    }

    /**
     * Returns copies with one entry per network stack as the source reports it, so the list size
     * counts distinct entries while the counts on the stacks carry the amounts.
     */
    public static List<ItemStack> collectNetworkStacks(AbstractContainerMenu menu, GridAccess gridAccess, boolean logDiagnostics) {
        // Only grids detected with the Refined Storage recipe-transfer mode are read; a null or
        // other GridAccess gives an empty list.
        if (gridAccess == null || gridAccess.transferMode() != GridAccess.TransferMode.REFINED_STORAGE_RECIPE_TRANSFER) {
            return List.of();
        }

        Object grid = RefinedStorageCraftingGridMenuBridge.gridObject(menu);
        if (grid == null) {
            return List.of();
        }

        try {
            // A null or non-Boolean result from isGridActive counts as inactive.
            if (!Boolean.TRUE.equals(invokeNoArg(grid, "isGridActive"))) {
                return List.of();
            }

            // Prefer the grid's storage cache; fall back to the client screen view when it yields nothing
            List<ItemStack> stacks = collectFromSource("storageCache", logDiagnostics, () -> fromStorageCache(grid));
            String source = "storageCache";
            // The screen view is also used when the storage cache threw, because collectFromSource
            // turns that failure into an empty list.
            if (stacks.isEmpty()) {
                stacks = collectFromSource("screenView", logDiagnostics, () -> fromClientView(menu));
                source = "screenView";
            }
            if (logDiagnostics) {
                // Sums the counts: stacks of 64 and 10 give totalItems 74 with uniqueStacks 2.
                int total = stacks.stream().mapToInt(ItemStack::getCount).sum();
                // Looked up through safeInvokeNoArg, so a missing provider only shows as null in
                // the log instead of aborting the snapshot.
                Object screenInfoProvider = safeInvokeNoArg(menu, "getScreenInfoProvider");
                PrecraftAcceleratorMod.LOGGER.info(
                    "PCA Refined Storage network snapshot source={} uniqueStacks={} totalItems={} screenProvider={}",
                    source,
                    stacks.size(),
                    total,
                    screenInfoProvider == null ? "null" : screenInfoProvider.getClass().getName()
                );
            }
            return stacks;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (logDiagnostics) {
                PrecraftAcceleratorMod.LOGGER.info("PCA Refined Storage network snapshot failed menu={}", menu.getClass().getName(), exception);
            }
            return List.of();
        }
    }

    /**
     * Counts entries, not items, and runs a full collection on every call.
     */
    public static int networkStackCount(AbstractContainerMenu menu, GridAccess gridAccess) {
        return collectNetworkStacks(menu, gridAccess, false).size();
    }

    /**
     * Follows the storage cache, then its list, then that list's stacks collection, and stops with
     * an empty list at the first null link or non-collection result.
     */
    private static List<ItemStack> fromStorageCache(Object grid) throws ReflectiveOperationException {
        Object storageCache = invokeNoArg(grid, "getStorageCache");
        if (storageCache == null) {
            return List.of();
        }

        Object stackList = invokeNoArg(storageCache, "getList");
        if (stackList == null) {
            return List.of();
        }

        Object rawEntries = invokeNoArg(stackList, "getStacks");
        if (!(rawEntries instanceof Collection<?> entries)) {
            return List.of();
        }

        List<ItemStack> stacks = new ArrayList<>();
        for (Object entry : entries) {
            // An entry that lacks getStack throws and discards the whole storage-cache result,
            // which collectFromSource turns into an empty list.
            Object stack = invokeNoArg(entry, "getStack");
            if (stack instanceof ItemStack itemStack && !itemStack.isEmpty()) {
                stacks.add(itemStack.copy());
            }
        }
        return stacks;
    }

    /**
     * Reads the view held by the menu's screen info provider; the grid object is fetched only to
     * confirm that the menu is a grid menu.
     */
    private static List<ItemStack> fromClientView(AbstractContainerMenu menu) throws ReflectiveOperationException {
        Object grid = RefinedStorageCraftingGridMenuBridge.gridObject(menu);
        if (grid == null) {
            return List.of();
        }

        Object screenInfoProvider = invokeNoArg(menu, "getScreenInfoProvider");
        if (screenInfoProvider == null) {
            return List.of();
        }

        Object view = invokeNoArg(screenInfoProvider, "getView");
        if (view == null) {
            return List.of();
        }

        Object rawStacks = invokeNoArg(view, "getAllStacks");
        if (!(rawStacks instanceof Collection<?> gridStacks)) {
            return List.of();
        }

        List<ItemStack> stacks = new ArrayList<>();
        for (Object gridStack : gridStacks) {
            // Only entries whose runtime class is exactly the item grid stack class are kept, so
            // any other entry type, including a subclass, is skipped.
            if (!gridStack.getClass().getName().equals("com.refinedmods.refinedstorage.screen.grid.stack.ItemGridStack")) {
                continue;
            }

            // Entries the view marks as craftable are skipped, so only stacks reported as not
            // craftable are returned.
            boolean craftable = Boolean.TRUE.equals(invokeNoArg(gridStack, "isCraftable"));
            if (craftable) {
                continue;
            }

            Object stack = invokeNoArg(gridStack, "getStack");
            if (stack instanceof ItemStack itemStack && !itemStack.isEmpty()) {
                stacks.add(itemStack.copy());
            }
        }
        return stacks;
    }

    /**
     * Wraps one source so that its failure is logged when diagnostics are on and becomes an empty
     * list, letting the caller move on to the next source.
     */
    private static List<ItemStack> collectFromSource(String source, boolean logDiagnostics, StackCollector collector) {
        try {
            return collector.collect();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (logDiagnostics) {
                PrecraftAcceleratorMod.LOGGER.info("PCA Refined Storage network snapshot source={} failed", source, exception);
            }
            return List.of();
        }
    }

    /**
     * Same lookup as invokeNoArg, but answers null on any failure.
     */
    private static Object safeInvokeNoArg(Object target, String methodName) {
        try {
            return invokeNoArg(target, methodName);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Lets the source lambdas throw checked reflective exceptions, which a plain Supplier could
     * not.
     */
    @FunctionalInterface
    private interface StackCollector {
        List<ItemStack> collect() throws ReflectiveOperationException;
    }

    /**
     * Resolves the method on the target's runtime class and makes it accessible when needed, so
     * non-public Refined Storage methods can be called; setAccessible can still throw at runtime,
     * and callers catch that as a RuntimeException.
     */
    private static Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
        Method method = findNoArgMethod(target.getClass(), methodName);
        if (!method.canAccess(target)) {
            method.setAccessible(true);
        }
        return method.invoke(target);
    }

    // Walks the class hierarchy and its interfaces so non-public declared methods are found too
    private static Method findNoArgMethod(Class<?> type, String methodName) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                // Each level tries the class's own declared methods first, then its interfaces,
                // before moving up to the superclass.
                return current.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException ignored) {
                for (Class<?> interfaceType : current.getInterfaces()) {
                    Method method = findNoArgMethodInInterface(interfaceType, methodName);
                    if (method != null) {
                        return method;
                    }
                }
            }
            current = current.getSuperclass();
        }
        // Acts as the final lookup once the hierarchy walk is exhausted and throws
        // NoSuchMethodException when the method is absent.
        return type.getMethod(methodName);
    }

    /**
     * Searches an interface's public methods and then its parent interfaces recursively, returning
     * null rather than throwing so the caller can keep walking the class hierarchy.
     */
    private static Method findNoArgMethodInInterface(Class<?> type, String methodName) {
        try {
            return type.getMethod(methodName);
        } catch (NoSuchMethodException ignored) {
            for (Class<?> parent : type.getInterfaces()) {
                Method method = findNoArgMethodInInterface(parent, methodName);
                if (method != null) {
                    return method;
                }
            }
            return null;
        }
    }
}
