/*
 * Uses reflection to inspect a storage mod's menus, whose classes are looked up by name under
 * net.p3pp3rf1y.sophisticatedcore, so that a crafting grid inside a storage menu can be found, its
 * upgrade tab opened, and crafting upgrade presence reported. Every lookup and invoke sits behind
 * a catch of ReflectiveOperationException and RuntimeException, so when the mod is absent or its
 * members differ, callers get empty, false or "unknown" results instead of errors.
 * getCraftingContainer first asks the menu for its open container, then scans the
 * upgrade-container map, then opens a crafting tab through openFirstCraftingUpgradeTab and asks
 * again. upgradePresence compares the menu's upgradeSlots, a captured upgrade-handler access and
 * the identity of the supplied crafting container, and reduces them to an UpgradePresence status.
 * The only shared state is the set of tab-open attempts, which is guarded by synchronizing on the
 * set itself.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Holder of static helpers only; the private constructor stops instantiation.
 */
public final class SophisticatedBackpacksCompat {
    public static final String ADAPTER_ID = "sophisticated_backpacks";

    /**
     * Holds keys from openAttemptKey for menus that already had a tab-open attempt, so each menu
     * gets at most one attempt. Keys are never removed except by the size cap in
     * openFirstCraftingUpgradeTab.
     */
    private static final Set<Integer> CRAFTING_TAB_OPEN_ATTEMPTS = new HashSet<>();

    private SophisticatedBackpacksCompat() {
    }

    /**
     * Passing false as the initialize flag checks that the class exists without running its static
     * initializers. Only ClassNotFoundException is turned into false.
     */
    public static boolean isLoaded() {
        try {
            Class.forName("net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase", false,
                    SophisticatedBackpacksCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * If the class cannot be found this returns false, so every guard that calls it treats a
     * missing mod as a non-storage menu. A null menu also gives false, because isInstance(null) is
     * false.
     */
    public static boolean isStorageMenu(AbstractContainerMenu menu) {
        try {
            return storageMenuClass().isInstance(menu);
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Unlike isLoaded, this lookup initializes the class. The result is not cached, so each call
     * repeats the lookup.
     */
    static Class<?> storageMenuClass() throws ClassNotFoundException {
        return Class.forName("net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase");
    }

    /**
     * Callers test containers against this type with isInstance to decide whether an upgrade
     * container counts as a crafting container.
     */
    static Class<?> craftingContainerClass() throws ClassNotFoundException {
        return Class.forName("net.p3pp3rf1y.sophisticatedcore.common.gui.ICraftingContainer");
    }

    /**
     * Same as the three-argument overload with openIfNeeded set to true, so a crafting tab may be
     * opened as a side effect.
     */
    static Optional<Object> getCraftingContainer(AbstractContainerMenu menu, boolean log) {
        return getCraftingContainer(menu, log, true);
    }

    /**
     * Tries three sources in order: the menu's own getOpenOrFirstCraftingContainer, then the first
     * upgrade container implementing the crafting interface, then, only if openIfNeeded is set,
     * opening a crafting tab and trying both sources again. Any failure, including an exception
     * thrown inside an invoked method (wrapped as InvocationTargetException), ends in an empty
     * Optional.
     */
    static Optional<Object> getCraftingContainer(AbstractContainerMenu menu, boolean log, boolean openIfNeeded) {
        if (!isStorageMenu(menu)) {
            return Optional.empty();
        }
        try {
            Method getCraftingContainer = openOrFirstCraftingContainerMethod();
            // Either method shape is supported: the zero-argument form is called as is, and the
            // other form gets RecipeType.CRAFTING.
            Object result = getCraftingContainer.getParameterCount() == 0
                    ? getCraftingContainer.invoke(menu)
                    : getCraftingContainer.invoke(menu, RecipeType.CRAFTING);
            // A result that is not an Optional, or an empty one, falls through to the upgrade scan
            // rather than being returned.
            if (result instanceof Optional<?> optional && optional.isPresent()) {
                return Optional.of(optional.get());
            }
            // This scan accepts a crafting container whether or not it reports itself open.
            Optional<Object> fallback = firstCraftingUpgradeContainer(menu, log);
            if (fallback.isPresent()) {
                return fallback;
            }
            // openFirstCraftingUpgradeTab returns false on every later call for the same menu key,
            // so this retry runs at most once per menu.
            if (openIfNeeded && openFirstCraftingUpgradeTab(menu, log)) {
                Object reopenedResult = getCraftingContainer.getParameterCount() == 0
                        ? getCraftingContainer.invoke(menu)
                        : getCraftingContainer.invoke(menu, RecipeType.CRAFTING);
                if (reopenedResult instanceof Optional<?> reopened && reopened.isPresent()) {
                    return Optional.of(reopened.get());
                }
                fallback = firstCraftingUpgradeContainer(menu, log);
                if (fallback.isPresent()) {
                    return fallback;
                }
            }
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated diagnostic: no ICraftingContainer returned by getOpenOrFirstCraftingContainer and no fallback upgrade container matched");
            }
            return Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated diagnostic: failed to get crafting container from {}",
                        menu.getClass().getName(), exception);
            }
            return Optional.empty();
        }
    }

    /**
     * Prefers the zero-argument method. If neither that nor the RecipeType form exists, the second
     * NoSuchMethodException reaches the caller's catch.
     */
    private static Method openOrFirstCraftingContainerMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class<?> storageClass = storageMenuClass();
        try {
            return storageClass.getMethod("getOpenOrFirstCraftingContainer");
        } catch (NoSuchMethodException ignored) {
            return storageClass.getMethod("getOpenOrFirstCraftingContainer", RecipeType.class);
        }
    }

    /**
     * Picks a tab id in this order: the first Integer key of an upgrade container implementing the
     * crafting interface; else the index of the first crafting upgrade in the menu's upgradeSlots;
     * else the first crafting slot reported by the captured upgrade handler. The attempt is
     * recorded before any key is searched for, so a menu with no candidate is not retried either.
     */
    static boolean openFirstCraftingUpgradeTab(AbstractContainerMenu menu, boolean log) {
        if (!isStorageMenu(menu)) {
            return false;
        }
        int menuKey = openAttemptKey(menu);
        synchronized (CRAFTING_TAB_OPEN_ATTEMPTS) {
            // Set.add returns false for a key already present, which marks a duplicate attempt.
            if (!CRAFTING_TAB_OPEN_ATTEMPTS.add(menuKey)) {
                if (log) {
                    PrecraftAcceleratorMod.LOGGER.info(
                            "PCA sophisticated crafting upgrade tab open already attempted menu={} containerId={}",
                            menu.getClass().getName(), menu.containerId);
                }
                return false;
            }
            // Keeps the set at 64 entries by dropping whichever element iteration yields first.
            // HashSet order follows hash buckets, not insertion order.
            if (CRAFTING_TAB_OPEN_ATTEMPTS.size() > 64) {
                Integer first = CRAFTING_TAB_OPEN_ATTEMPTS.iterator().next();
                CRAFTING_TAB_OPEN_ATTEMPTS.remove(first);
            }
        }
        Optional<Integer> containerKey = firstCraftingUpgradeContainerKey(menu, log);
        if (containerKey.isEmpty()) {
            containerKey = firstCraftingUpgradeItemSlot(menu, log);
        }
        if (containerKey.isEmpty()) {
            return false;
        }
        try {
            // Switches the menu to the chosen tab, then broadcastChanges sends the changed menu
            // state to its listeners.
            Method setOpenTabId = storageMenuClass().getMethod("setOpenTabId", int.class);
            setOpenTabId.invoke(menu, containerKey.get());
            menu.broadcastChanges();
            // The success line is logged even when log is false, unlike the other messages here.
            PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated opened crafting upgrade tab key={} menu={} containerId={}",
                    containerKey.get(), menu.getClass().getName(), menu.containerId);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated failed to open crafting upgrade tab key={}",
                        containerKey.get(), exception);
            }
            return false;
        }
    }

    /**
     * Combines identity hash and container id as 31 * identity + containerId, with int overflow
     * wrapping. For example, identity 10 and containerId 3 give 313. Distinct menus can map to the
     * same key, and such a menu would be treated as already attempted.
     */
    private static int openAttemptKey(AbstractContainerMenu menu) {
        return 31 * System.identityHashCode(menu) + menu.containerId;
    }

    /**
     * Gets the captured upgrade access through SophisticatedInventorySource.storageAccess and
     * upgradeAccess; an empty Optional from either step is passed on unchanged.
     */
    public static UpgradePresence upgradePresence(AbstractContainerMenu menu, Object craftingContainer, boolean log) {
        return upgradePresence(SophisticatedInventorySource.storageAccess(menu, log)
                .flatMap(SophisticatedInventorySource.StorageAccess::upgradeAccess), menu, craftingContainer, log);
    }

    /**
     * Checks in this order: not a storage menu gives NOT_STORAGE_MENU; crafting upgrades found in
     * the menu's upgradeSlots decide the result by themselves; otherwise a missing captured access
     * gives UPGRADE_HANDLER_UNRESOLVED; otherwise the handler's crafting upgrade count decides.
     */
    static UpgradePresence upgradePresence(
            Optional<SophisticatedInventorySource.CapturedUpgradeAccess> capturedAccess,
            AbstractContainerMenu menu,
            Object craftingContainer,
            boolean log
    ) {
        if (!isStorageMenu(menu)) {
            return new UpgradePresence(false, false, "NOT_STORAGE_MENU", 0, "[]", "none", 0, 0);
        }
        List<ItemStack> menuUpgradeStacks = menuUpgradeStacks(menu, log);
        int menuCraftingUpgrades = (int) menuUpgradeStacks.stream()
                .filter(SophisticatedInventorySource::isCraftingUpgrade)
                .count();
        // Computed before branching because both the menu-slot path and the handler path need it.
        // It compares references, not equals.
        boolean menuCraftingContainer = isMenuCraftingUpgradeContainer(menu, craftingContainer, log);
        // On this path stale is always false, the handler class is reported as "menu.upgradeSlots"
        // with identity 0, and upgradeSlots holds the number of menu upgrade slots.
        if (menuCraftingUpgrades > 0) {
            String fingerprint = fingerprint(menuUpgradeStacks);
            UpgradePresence presence = new UpgradePresence(
                    craftingContainer != null && menuCraftingContainer,
                    false,
                    craftingContainer != null && menuCraftingContainer
                            ? "VALID_UPGRADE_PRESENT"
                            : "UPGRADE_CONTAINER_MISMATCH",
                    menuCraftingUpgrades,
                    fingerprint,
                    "menu.upgradeSlots",
                    0,
                    menuUpgradeStacks.size());
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA sophisticated upgrade menu slots count={} craftingUpgrades={} fingerprint={}",
                        menuUpgradeStacks.size(), menuCraftingUpgrades, fingerprint);
                logPresence(presence, craftingContainer);
            }
            return presence;
        }
        if (capturedAccess.isEmpty()) {
            // Valid is false here, but the stale flag is true whenever a crafting container was
            // supplied.
            UpgradePresence presence = new UpgradePresence(
                    false, craftingContainer != null, "UPGRADE_HANDLER_UNRESOLVED", 0, "[]", "none", 0, 0);
            if (log) {
                logPresence(presence, craftingContainer);
            }
            return presence;
        }
        SophisticatedInventorySource.CapturedUpgradeAccess access = capturedAccess.get();
        int craftingUpgrades = access.craftingUpgradeCount();
        boolean containerPresent = craftingContainer != null;
        // Example: the handler reports 2 crafting upgrades and the container is non-null but not
        // found among getUpgradeContainers, so the status is UPGRADE_CONTAINER_MISMATCH. With 0
        // upgrades and a non-null container, the status is STALE_CRAFTING_CONTAINER.
        String status;
        if (craftingUpgrades > 0 && containerPresent && menuCraftingContainer) {
            status = "VALID_UPGRADE_PRESENT";
        } else if (craftingUpgrades > 0) {
            status = "UPGRADE_CONTAINER_MISMATCH";
        } else if (containerPresent) {
            status = "STALE_CRAFTING_CONTAINER";
        } else {
            status = "NO_CRAFTING_UPGRADE";
        }
        // Both booleans are derived from the status string, so they cannot disagree with it.
        boolean valid = "VALID_UPGRADE_PRESENT".equals(status);
        UpgradePresence presence = new UpgradePresence(valid, "STALE_CRAFTING_CONTAINER".equals(status),
                status, craftingUpgrades, access.fingerprint(), access.handlerClass(), access.handlerIdentity(), access.slots());
        if (log) {
            // The non-empty count and the registry id list are built only for this log line.
            PrecraftAcceleratorMod.LOGGER.info(
                    "PCA sophisticated upgrade captured access containerId={} menuIdentity={} wrapperIdentity={} contentsUuid={} method={} handler={} handlerIdentity={} slots={} nonEmpty={} craftingUpgradeSlots={} registryIds={} phase={} thread={}",
                    access.containerId(), access.menuIdentity(), access.wrapperIdentity(), access.contentsUuid(),
                    access.methodName(), access.handlerClass(), access.handlerIdentity(), access.slots(),
                    access.stacks().stream().filter(stack -> !stack.isEmpty()).count(), access.craftingUpgradeSlots(),
                    access.stacks().stream().filter(stack -> !stack.isEmpty()).map(SophisticatedBackpacksCompat::registryId).toList(),
                    access.phase(), access.thread());
            logPresence(presence, craftingContainer);
        }
        return presence;
    }

    /**
     * Returns true only when some value in getUpgradeContainers is the very same object as
     * craftingContainer and also implements the crafting interface. A null container returns early
     * without any reflection, and any failure yields false.
     */
    private static boolean isMenuCraftingUpgradeContainer(AbstractContainerMenu menu, Object craftingContainer, boolean log) {
        if (craftingContainer == null) {
            return false;
        }
        try {
            Method getUpgradeContainers = storageMenuClass().getMethod("getUpgradeContainers");
            Object value = getUpgradeContainers.invoke(menu);
            if (!(value instanceof Map<?, ?> upgradeContainers)) {
                return false;
            }
            Class<?> craftingContainerClass = craftingContainerClass();
            for (Map.Entry<?, ?> entry : upgradeContainers.entrySet()) {
                Object container = entry.getValue();
                boolean sameContainer = container == craftingContainer;
                boolean crafting = container != null && craftingContainerClass.isInstance(container);
                if (log) {
                    PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated upgrade container validation key={} class={} sameCurrent={} crafting={}",
                            entry.getKey(), container == null ? "null" : container.getClass().getName(), sameContainer, crafting);
                }
                if (sameContainer && crafting) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated upgrade container validation failed", exception);
            }
        }
        return false;
    }

    /**
     * A null registry key becomes "unknown".
     */
    private static String registryId(ItemStack stack) {
        return Optional.ofNullable(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                .map(Object::toString)
                .orElse("unknown");
    }

    /**
     * Logs unconditionally; callers decide whether to call it based on their log flag.
     */
    private static void logPresence(UpgradePresence presence, Object craftingContainer) {
        PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated upgrade presence status={} valid={} stale={} craftingUpgrades={} upgradeFingerprint={} upgradeHandlerClass={} upgradeHandlerIdentity={} upgradeSlots={} craftingContainer={}",
                presence.status(), presence.valid(), presence.staleCraftingContainer(), presence.craftingUpgradeCount(),
                presence.upgradeFingerprint(), presence.upgradeHandlerClass(), presence.upgradeHandlerIdentity(),
                presence.upgradeSlots(), craftingContainer == null ? "null" : craftingContainer.getClass().getName());
    }

    /**
     * Builds a CapturedUpgradeAccess straight from the menu's storage wrapper, tagged with phase
     * "presenceFallback" and the current thread name. The first public zero-argument
     * getUpgradeHandler whose result is an IItemHandler wins. A null wrapper throws from getClass
     * and lands in the catch.
     */
    static Optional<SophisticatedInventorySource.CapturedUpgradeAccess> captureUpgradeAccess(
            AbstractContainerMenu menu,
            boolean log
    ) {
        if (!isStorageMenu(menu)) {
            return Optional.empty();
        }
        try {
            Method getStorageWrapper = storageMenuClass().getMethod("getStorageWrapper");
            Object wrapper = getStorageWrapper.invoke(menu);
            // getMethods includes inherited public methods, so several matches are possible. The
            // loop keeps going whenever a result is not an IItemHandler.
            for (Method method : wrapper.getClass().getMethods()) {
                if ("getUpgradeHandler".equals(method.getName()) && method.getParameterCount() == 0) {
                    Object value = method.invoke(wrapper);
                    if (value instanceof IItemHandler handler) {
                        // The contents id is looked up with logging off, and "unknown" is used
                        // when no storage access resolves.
                        String contentsUuid = SophisticatedInventorySource.storageAccess(menu, false)
                                .map(SophisticatedInventorySource.StorageAccess::storageId)
                                .orElse("unknown");
                        return Optional.of(new SophisticatedInventorySource.CapturedUpgradeAccess(
                                menu.containerId,
                                System.identityHashCode(menu),
                                wrapper,
                                System.identityHashCode(wrapper),
                                contentsUuid,
                                method.getName(),
                                handler,
                                System.identityHashCode(handler),
                                handler.getClass().getName(),
                                handler.getSlots(),
                                snapshot(handler),
                                SophisticatedInventorySource.fingerprint(handler),
                                SophisticatedInventorySource.craftingUpgradeCount(handler),
                                SophisticatedInventorySource.craftingUpgradeSlots(handler),
                                Thread.currentThread().getName(),
                                "presenceFallback"));
                    }
                }
            }
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated upgrade access unresolved: no getUpgradeHandler IItemHandler on {}",
                        wrapper == null ? "null" : wrapper.getClass().getName());
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated upgrade access capture failed", exception);
            }
        }
        return Optional.empty();
    }

    /**
     * Copies each stack so later changes to the handler do not alter the snapshot, then returns an
     * unmodifiable list. getSlots is re-read on each iteration.
     */
    private static List<ItemStack> snapshot(IItemHandler handler) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            stacks.add(handler.getStackInSlot(slot).copy());
        }
        return List.copyOf(stacks);
    }

    /**
     * Returns the first crafting container in the map's iteration order. isOpen is only logged and
     * does not affect the choice; null values are skipped.
     */
    private static Optional<Object> firstCraftingUpgradeContainer(AbstractContainerMenu menu, boolean log) {
        try {
            Method getUpgradeContainers = storageMenuClass().getMethod("getUpgradeContainers");
            Object value = getUpgradeContainers.invoke(menu);
            if (!(value instanceof Map<?, ?> upgradeContainers)) {
                return Optional.empty();
            }
            Class<?> craftingContainerClass = craftingContainerClass();
            for (Map.Entry<?, ?> entry : upgradeContainers.entrySet()) {
                Object upgradeContainer = entry.getValue();
                if (upgradeContainer == null) {
                    continue;
                }
                boolean crafting = craftingContainerClass.isInstance(upgradeContainer);
                boolean open = isOpen(upgradeContainer);
                if (log) {
                    PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated diagnostic: upgrade key={} class={} isOpen={} implementsICraftingContainer={}",
                            entry.getKey(), upgradeContainer.getClass().getName(), open, crafting);
                }
                if (crafting) {
                    return Optional.of(upgradeContainer);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated diagnostic: failed fallback upgrade scan", exception);
            }
        }
        return Optional.empty();
    }

    /**
     * Same scan as firstCraftingUpgradeContainer, but it returns the map key for use as a tab id.
     * Entries whose key is not an Integer, or whose value is null, are skipped.
     */
    private static Optional<Integer> firstCraftingUpgradeContainerKey(AbstractContainerMenu menu, boolean log) {
        try {
            Method getUpgradeContainers = storageMenuClass().getMethod("getUpgradeContainers");
            Object value = getUpgradeContainers.invoke(menu);
            if (!(value instanceof Map<?, ?> upgradeContainers)) {
                return Optional.empty();
            }
            Class<?> craftingContainerClass = craftingContainerClass();
            for (Map.Entry<?, ?> entry : upgradeContainers.entrySet()) {
                Object upgradeContainer = entry.getValue();
                if (!(entry.getKey() instanceof Integer key) || upgradeContainer == null) {
                    continue;
                }
                boolean crafting = craftingContainerClass.isInstance(upgradeContainer);
                if (log) {
                    PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated tab candidate from container key={} class={} crafting={}",
                            key, upgradeContainer.getClass().getName(), crafting);
                }
                if (crafting) {
                    return Optional.of(key);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated failed to scan crafting container keys", exception);
            }
        }
        return Optional.empty();
    }

    /**
     * A position in upgradeSlots is used as the tab id. For example, slots [empty, crafting
     * upgrade, crafting upgrade] give 1. If none match, the first crafting slot index from the
     * handler access is used, or empty if that access is absent or lists no slots.
     */
    private static Optional<Integer> firstCraftingUpgradeItemSlot(AbstractContainerMenu menu, boolean log) {
        List<ItemStack> menuUpgradeStacks = menuUpgradeStacks(menu, log);
        for (int slot = 0; slot < menuUpgradeStacks.size(); slot++) {
            if (SophisticatedInventorySource.isCraftingUpgrade(menuUpgradeStacks.get(slot))) {
                if (log) {
                    PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated tab candidate from menu upgrade slot={} fingerprint={}",
                            slot, fingerprint(menuUpgradeStacks));
                }
                return Optional.of(slot);
            }
        }
        Optional<SophisticatedInventorySource.CapturedUpgradeAccess> access = SophisticatedInventorySource.storageAccess(menu, log)
                .flatMap(SophisticatedInventorySource.StorageAccess::upgradeAccess);
        if (access.isEmpty()) {
            return Optional.empty();
        }
        Optional<Integer> slot = access.get().craftingUpgradeSlots().stream().findFirst();
        if (log) {
            PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated tab candidate from upgrade handler slot={} fingerprint={}",
                    slot.map(Object::toString).orElse("none"), access.get().fingerprint());
        }
        return slot;
    }

    /**
     * Matches by reference against the menu's upgradeSlots, with logging off. If the field cannot
     * be read, this returns false.
     */
    static boolean isUpgradeSlot(AbstractContainerMenu menu, Slot slot) {
        for (Slot upgradeSlot : menuUpgradeSlots(menu, false)) {
            if (upgradeSlot == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * getField finds only public fields. Entries that are not Slots are dropped, and a value that
     * is not a List, or any failure, gives an empty immutable list.
     */
    private static List<Slot> menuUpgradeSlots(AbstractContainerMenu menu, boolean log) {
        try {
            Field field = storageMenuClass().getField("upgradeSlots");
            Object value = field.get(menu);
            if (value instanceof List<?> list) {
                List<Slot> slots = new ArrayList<>();
                for (Object entry : list) {
                    if (entry instanceof Slot slot) {
                        slots.add(slot);
                    }
                }
                return List.copyOf(slots);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated failed to read menu upgradeSlots", exception);
            }
        }
        return List.of();
    }

    /**
     * Copies each slot's stack so that inspecting the result cannot change the menu.
     */
    private static List<ItemStack> menuUpgradeStacks(AbstractContainerMenu menu, boolean log) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Slot slot : menuUpgradeSlots(menu, log)) {
            stacks.add(slot.getItem().copy());
        }
        return List.copyOf(stacks);
    }

    /**
     * Each non-empty stack becomes "index:registryIdxcount:tag=hash", with hash 0 when the stack
     * has no tag. For example, only slot 1 holding one untagged item gives "[1:<id>x1:tag=0]". An
     * empty list, or one with only empty stacks, gives "empty".
     */
    private static String fingerprint(List<ItemStack> stacks) {
        List<String> values = new ArrayList<>();
        for (int slot = 0; slot < stacks.size(); slot++) {
            ItemStack stack = stacks.get(slot);
            if (!stack.isEmpty()) {
                values.add(slot + ":" + registryId(stack) + "x" + stack.getCount() + ":tag=" +
                        (stack.hasTag() ? stack.getTag().hashCode() : 0));
            }
        }
        return values.isEmpty() ? "empty" : values.toString();
    }

    /**
     * Reflects on the runtime class. A missing method, an exception, or a non-Boolean result all
     * give false.
     */
    static boolean isOpen(Object upgradeContainer) {
        try {
            Method isOpen = upgradeContainer.getClass().getMethod("isOpen");
            Object value = isOpen.invoke(upgradeContainer);
            return value instanceof Boolean bool && bool;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The outcome of upgradePresence: the status is one of the string constants set there, stale
     * is true only for STALE_CRAFTING_CONTAINER or UPGRADE_HANDLER_UNRESOLVED with a container
     * supplied, and handler identity is 0 unless it came from a captured handler.
     */
    public record UpgradePresence(boolean valid, boolean staleCraftingContainer, String status, int craftingUpgradeCount,
                                  String upgradeFingerprint, String upgradeHandlerClass, int upgradeHandlerIdentity,
                                  int upgradeSlots) {
    }
}
