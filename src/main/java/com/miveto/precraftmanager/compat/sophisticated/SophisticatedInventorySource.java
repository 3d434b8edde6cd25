/*
 * Reads the contents of a backpack-storage menu through reflection and returns the non-empty slots
 * keyed by a storage identity, with no compile-time link to the storage classes. storageAccess
 * finds the menu's storage wrapper and derives a storage identity from one of these: a contents
 * UUID on an item stack, a reflected getter, a remembered UUID, or a menu-scoped token. It then
 * lists the wrapper's IItemHandler getters and picks a main-inventory handler and an upgrade
 * handler. collectStorageSnapshot walks the chosen handler and copies each non-empty stack. A
 * static, synchronized, bounded map remembers the UUID per open menu, so a later read that sees an
 * empty contents UUID cannot displace a non-empty one.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Static-only utility: the private constructor blocks instances, and all state lives in the shared
 * identity map below.
 */
public final class SophisticatedInventorySource {
    /**
     * Maps openMenuStorageKey values to the last accepted contents UUID. Insertion order drives
     * eviction once more than 64 keys exist. Every read and write synchronizes on the map itself,
     * so threads do not interleave updates.
     */
    private static final Map<Integer, UUID> OPEN_MENU_STORAGE_IDENTITIES = new LinkedHashMap<>();

    private SophisticatedInventorySource() {
    }

    /**
     * Drops the access part of the snapshot. The list is empty both for a non-storage menu and for
     * a storage with no items, so callers that must tell these apart should use
     * collectStorageSnapshot.
     */
    public static List<Entry> collectStorage(AbstractContainerMenu menu, boolean log) {
        return collectStorageSnapshot(menu, log).entries();
    }

    /**
     * Each Entry's stable key has the form "sophisticated:<storageId>:main_inventory:<slot>". For
     * example, storage id "abc" and slot 3 give "sophisticated:abc:main_inventory:3". The literal
     * segment stays the same whichever getter supplied the handler; handlerRole carries the actual
     * getter name.
     */
    public static StorageSnapshot collectStorageSnapshot(AbstractContainerMenu menu, boolean log) {
        List<Entry> entries = new ArrayList<>();
        Optional<StorageAccess> access = storageAccess(menu, log);
        if (access.isEmpty()) {
            // An empty access marks that no storage was read at all, as opposed to a readable
            // storage whose list is empty.
            return new StorageSnapshot(List.of(), Optional.empty());
        }
        IItemHandler itemHandler = access.get().handler();
        // Empty slots are skipped, so handlerSlot values can have gaps. Each stack is copied, so
        // later changes to the live handler do not alter the snapshot.
        for (int slot = 0; slot < itemHandler.getSlots(); slot++) {
            ItemStack stack = itemHandler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                entries.add(new Entry(
                        "sophisticated:" + access.get().storageId() + ":main_inventory:" + slot,
                        access.get().storageId(),
                        access.get().methodName(),
                        slot,
                        stack.copy()
                ));
            }
        }

        // The fingerprint walks every slot again, which is why it runs only when logging is
        // requested.
        if (log) {
            PrecraftAcceleratorMod.LOGGER.info(
                    "PCA sophisticated captured inventory access: menuIdentity={} containerId={} wrapperIdentity={} handlerIdentity={} method={} handlerClass={} slots={} fingerprint={}",
                    System.identityHashCode(menu),
                    menu.containerId,
                    access.get().wrapper() == null ? 0 : System.identityHashCode(access.get().wrapper()),
                    System.identityHashCode(access.get().handler()),
                    access.get().methodName(),
                    access.get().handler().getClass().getName(),
                    access.get().handler().getSlots(),
                    fingerprint(access.get().handler())
            );
        }

        // List.copyOf makes the returned entries immutable.
        return new StorageSnapshot(List.copyOf(entries), access);
    }

    /**
     * Steps run in a fixed order: wrapper, identity, side, handler candidates, then the main and
     * upgrade choices. Any reflective or runtime failure along the way is caught below and yields
     * an empty result instead of propagating.
     */
    public static Optional<StorageAccess> storageAccess(AbstractContainerMenu menu, boolean log) {
        if (!SophisticatedBackpacksCompat.isStorageMenu(menu)) {
            return Optional.empty();
        }

        try {
            Object wrapper = currentStorageWrapper(menu);
            StorageIdentity storageIdentity = storageIdentity(menu, wrapper);
            // When no Player field can be found this defaults to true (client). The server-only
            // empty-wrapper check below is then skipped. storageIdentity defaults the same lookup
            // to false.
            boolean clientSide = menuPlayer(menu)
                    .map(player -> player.level().isClientSide())
                    .orElse(true);
            List<HandlerCandidate> candidates = findInventoryHandlers(wrapper);
            Optional<HandlerCandidate> candidate = chooseMainInventoryHandler(candidates);
            Optional<HandlerCandidate> upgradeCandidate = chooseUpgradeHandler(candidates);
            String storageId = storageIdentity.value();
            // Server side only. If the chosen handler has zero non-empty slots, or there is no
            // handler (counted as 0), and the storage id parses as a UUID whose stored contents
            // hold items, a warning is logged. The live handler is still returned unchanged; a
            // menu-scoped token never parses, so it skips this branch.
            if (!clientSide
                    && candidate.map(value -> countNonEmpty(value.handler())).orElse(0) == 0) {
                Optional<UUID> storageUuid = parseUuid(storageId);
                if (storageUuid.isPresent() && storageContentsNonEmpty(storageUuid.get())) {
                    PrecraftAcceleratorMod.LOGGER.warn(
                            "PCA sophisticated refused to refresh an empty wrapper from BackpackStorage; using only the current live handler to avoid storage overwrite menu={} containerId={} storageIdentityKind={} storageIdentity={} wrapperIdentity={}",
                            menu.getClass().getName(),
                            menu.containerId,
                            storageIdentity.kind(),
                            storageId,
                            wrapper == null ? 0 : System.identityHashCode(wrapper)
                    );
                }
            }
            // Diagnostic output: wrapper and identity details, every handler candidate with its
            // purpose label and fingerprint, the upgrade handler, and the final selection.
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA sophisticated inventory wrapper: menu={} containerId={} wrapper={} storageIdentityKind={} storageIdentity={} wrapperIdentity={} identityCandidates={} serverThread={}",
                        menu.getClass().getName(),
                        menu.containerId,
                        wrapper == null ? "null" : wrapper.getClass().getName(),
                        storageIdentity.kind(),
                        storageId,
                        wrapper == null ? "null" : System.identityHashCode(wrapper),
                        storageIdentity.candidates(),
                        Thread.currentThread().getName()
                );
                for (HandlerCandidate handlerCandidate : candidates) {
                    PrecraftAcceleratorMod.LOGGER.info(
                            "PCA sophisticated handler candidate: method={} handler={} handlerIdentity={} slots={} nonEmpty={} modifiable={} purpose={} firstStack={} fingerprint={}",
                            handlerCandidate.methodName(),
                            handlerCandidate.handler().getClass().getName(),
                            System.identityHashCode(handlerCandidate.handler()),
                            handlerCandidate.handler().getSlots(),
                            countNonEmpty(handlerCandidate.handler()),
                            handlerCandidate.handler() instanceof IItemHandlerModifiable,
                            purpose(handlerCandidate.methodName(), handlerCandidate.handler()),
                            firstStack(handlerCandidate.handler()),
                            fingerprint(handlerCandidate.handler())
                    );
                }
                upgradeCandidate.ifPresent(upgrade -> PrecraftAcceleratorMod.LOGGER.info(
                        "PCA sophisticated captured upgrade access: menuIdentity={} containerId={} wrapperIdentity={} upgradeHandlerIdentity={} method={} handlerClass={} slots={} nonEmpty={} craftingUpgradeCount={} craftingUpgradeSlots={} fingerprint={} thread={} phase=storageAccess",
                        System.identityHashCode(menu),
                        menu.containerId,
                        wrapper == null ? 0 : System.identityHashCode(wrapper),
                        System.identityHashCode(upgrade.handler()),
                        upgrade.methodName(),
                        upgrade.handler().getClass().getName(),
                        upgrade.handler().getSlots(),
                        countNonEmpty(upgrade.handler()),
                        craftingUpgradeCount(upgrade.handler()),
                        craftingUpgradeSlots(upgrade.handler()),
                        fingerprint(upgrade.handler()),
                        Thread.currentThread().getName()
                ));
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA sophisticated inventory selected: wrapper={} storageIdentityKind={} storageIdentity={} method={} handler={} handlerIdentity={} slots={} fingerprint={}",
                        wrapper == null ? "null" : wrapper.getClass().getName(),
                        storageIdentity.kind(),
                        storageId,
                        candidate.map(HandlerCandidate::methodName).orElse("null"),
                        candidate.map(value -> value.handler().getClass().getName()).orElse("null"),
                        candidate.map(value -> System.identityHashCode(value.handler())).orElse(0),
                        candidate.map(value -> value.handler().getSlots()).orElse(0),
                        candidate.map(value -> fingerprint(value.handler())).orElse("empty")
                );
            }
            // chooseMainInventoryHandler falls back to the first candidate, so this is reached
            // only when the wrapper gave no IItemHandler at all, for example a null wrapper.
            if (candidate.isEmpty()) {
                return Optional.empty();
            }
            // Records identity hashes, a copied snapshot of every upgrade slot (empties included),
            // and crafting-upgrade counts as of this call, tagged with phase "storageAccess". The
            // handler field itself stays the live object.
            Optional<CapturedUpgradeAccess> upgradeAccess = upgradeCandidate.map(upgrade -> new CapturedUpgradeAccess(
                    menu.containerId,
                    System.identityHashCode(menu),
                    wrapper,
                    wrapper == null ? 0 : System.identityHashCode(wrapper),
                    storageId,
                    upgrade.methodName(),
                    upgrade.handler(),
                    System.identityHashCode(upgrade.handler()),
                    upgrade.handler().getClass().getName(),
                    upgrade.handler().getSlots(),
                    snapshot(upgrade.handler()),
                    fingerprint(upgrade.handler()),
                    craftingUpgradeCount(upgrade.handler()),
                    craftingUpgradeSlots(upgrade.handler()),
                    Thread.currentThread().getName(),
                    "storageAccess"
            ));
            // The identity kind and its candidate map travel with the access so callers can see
            // how storageId was derived and which getters were tried.
            StorageAccess access = new StorageAccess(
                    wrapper,
                    candidate.get().handler(),
                    storageId,
                    candidate.get().methodName(),
                    storageIdentity.kind(),
                    storageIdentity.candidates(),
                    upgradeAccess
            );
            return Optional.of(access);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (log) {
                PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated inventory: failed to read storage wrapper", exception);
            }
            return Optional.empty();
        }
    }

    /**
     * Tries the menu's getStorageWrapper first. If that returns null or the method is absent, it
     * tries getBackpackContext().getBackpackWrapper(player). Finally it calls getStorageWrapper
     * again; if the method is missing, the NoSuchMethodException propagates to storageAccess's
     * catch.
     */
    private static Object currentStorageWrapper(AbstractContainerMenu menu) throws ReflectiveOperationException {
        try {
            Method getStorageWrapper = SophisticatedBackpacksCompat.storageMenuClass().getMethod("getStorageWrapper");
            Object menuWrapper = getStorageWrapper.invoke(menu);
            if (menuWrapper != null) {
                // A missing player counts as server side here (orElse(false)), so the message is
                // still logged in that case.
                if (!menuPlayer(menu).map(player -> player.level().isClientSide()).orElse(false)) {
                    PrecraftAcceleratorMod.LOGGER.info(
                            "PCA sophisticated using menu storage wrapper menu={} containerId={} wrapper={} wrapperIdentity={}",
                            menu.getClass().getName(),
                            menu.containerId,
                            menuWrapper.getClass().getName(),
                            System.identityHashCode(menuWrapper)
                    );
                }
                return menuWrapper;
            }
        } catch (NoSuchMethodException ignored) {
        }

        // The context route needs the Player as an argument, so it is skipped when no Player field
        // is found on the menu.
        Optional<Player> player = menuPlayer(menu);
        if (player.isPresent()) {
            try {
                Method getBackpackContext = menu.getClass().getMethod("getBackpackContext");
                Object context = getBackpackContext.invoke(menu);
                if (context != null) {
                    Method getBackpackWrapper = context.getClass().getMethod("getBackpackWrapper", Player.class);
                    Object contextWrapper = getBackpackWrapper.invoke(context, player.get());
                    if (contextWrapper != null) {
                        if (!player.get().level().isClientSide()) {
                            PrecraftAcceleratorMod.LOGGER.info(
                                    "PCA sophisticated using backpack context wrapper menu={} containerId={} wrapper={} wrapperIdentity={}",
                                    menu.getClass().getName(),
                                    menu.containerId,
                                    contextWrapper.getClass().getName(),
                                    System.identityHashCode(contextWrapper)
                            );
                        }
                        return contextWrapper;
                    }
                }
            } catch (NoSuchMethodException ignored) {
            }
        }

        // Reached when both earlier routes returned null or failed. It can itself return null,
        // which storageIdentity and findInventoryHandlers treat as a null wrapper.
        Method getStorageWrapper = SophisticatedBackpacksCompat.storageMenuClass().getMethod("getStorageWrapper");
        return getStorageWrapper.invoke(menu);
    }

    /**
     * Candidates are keyed by method name, so each getter name appears once. The fixed named
     * probes are inserted first and keep their listed order ahead of anything the general scan
     * adds.
     */
    private static List<HandlerCandidate> findInventoryHandlers(Object wrapper) {
        Map<String, HandlerCandidate> candidates = new LinkedHashMap<>();
        if (wrapper == null) {
            return List.of();
        }

        // These names are invoked whatever their declared return type; the instanceof check keeps
        // only results that really are handlers. A null result or a failing call is skipped
        // silently.
        for (String methodName : List.of(
                "getInventoryHandler",
                "getInventoryForInputOutput",
                "getInventoryForUpgradeProcessing",
                "getInventoryForInput",
                "getInventory"
        )) {
            try {
                Method method = wrapper.getClass().getMethod(methodName);
                Object value = method.invoke(wrapper);
                if (value instanceof IItemHandler itemHandler) {
                    candidates.putIfAbsent(methodName, new HandlerCandidate(methodName, itemHandler));
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        // Invokes every public zero-argument method of the wrapper declared to return an
        // IItemHandler, inherited ones included, so no other method runs. putIfAbsent lets the
        // named probes above win for the same name. getMethods returns methods in no particular
        // order, so later entries' order is not fixed.
        for (Method method : wrapper.getClass().getMethods()) {
            // getUpgradeHandler is not in the named list. chooseUpgradeHandler therefore finds it
            // only if this scan sees a public no-argument method of that name declared to return
            // an IItemHandler type.
            if (method.getParameterCount() == 0 && IItemHandler.class.isAssignableFrom(method.getReturnType())) {
                try {
                    Object value = method.invoke(wrapper);
                    if (value instanceof IItemHandler itemHandler) {
                        candidates.putIfAbsent(method.getName(), new HandlerCandidate(method.getName(), itemHandler));
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }

        // The order of this list matters: chooseMainInventoryHandler takes its first element when
        // no preferred name matches.
        return List.copyOf(candidates.values());
    }

    /**
     * The outer loop runs over preferences, so preference beats list order. getInventoryHandler
     * wins over getInventoryForInputOutput, which wins over getInventory. For example, candidates
     * [getInventoryForUpgradeProcessing, getInventoryForInput] match no preference, and the first,
     * getInventoryForUpgradeProcessing, is returned.
     */
    private static Optional<HandlerCandidate> chooseMainInventoryHandler(List<HandlerCandidate> candidates) {
        for (String preferred : List.of("getInventoryHandler", "getInventoryForInputOutput", "getInventory")) {
            for (HandlerCandidate candidate : candidates) {
                if (candidate.methodName().equals(preferred)) {
                    return Optional.of(candidate);
                }
            }
        }
        return candidates.stream().findFirst();
    }

    /**
     * Exact-name match only. Without a getUpgradeHandler candidate, the access carries no upgrade
     * data.
     */
    private static Optional<HandlerCandidate> chooseUpgradeHandler(List<HandlerCandidate> candidates) {
        for (HandlerCandidate candidate : candidates) {
            if ("getUpgradeHandler".equals(candidate.methodName())) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static void invokeBoolean(Object target, String methodName, boolean value) {
        if (target == null) {
            return;
        }
        try {
            Method method = target.getClass().getMethod(methodName, boolean.class);
            method.invoke(target, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void saveWrapperInventories(Object wrapper) {
        if (wrapper == null) {
            return;
        }
        invokeNoArgOnNoArgResult(wrapper, "getInventoryHandler", "saveInventory");
        invokeNoArgOnNoArgResult(wrapper, "getUpgradeHandler", "saveInventory");
    }

    private static void invokeNoArgOnNoArgResult(Object target, String getterName, String methodName) {
        try {
            Method getter = target.getClass().getMethod(getterName);
            Object value = getter.invoke(target);
            if (value == null) {
                return;
            }
            Method method = value.getClass().getMethod(methodName);
            method.invoke(value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Resolution order: token for a null wrapper, active storage item UUID (possibly overridden by
     * a remembered one), wrapper stack UUID, reflected identity getters, remembered UUID (server
     * only), then a menu-scoped token. Example: container 5 with a null wrapper gives
     * "menuScopedStorageToken:container-5:null-wrapper".
     */
    private static StorageIdentity storageIdentity(AbstractContainerMenu menu, Object wrapper) {
        Map<String, String> candidates = new LinkedHashMap<>();
        if (wrapper == null) {
            return new StorageIdentity(
                    "menuScopedStorageToken:container-" + menu.containerId + ":null-wrapper",
                    "menuScopedStorageToken",
                    candidates
            );
        }
        // Defaults to false (server) when no player is found, the opposite of storageAccess's
        // default.
        boolean clientSide = menuPlayer(menu)
                .map(player -> player.level().isClientSide())
                .orElse(false);

        Optional<StorageStackIdentity> activeStorageUuid = activeStorageUuid(menu);
        if (activeStorageUuid.isPresent()) {
            StorageStackIdentity identity = activeStorageUuid.get();
            UUID uuid = identity.uuid();
            Optional<UUID> remembered = rememberedOpenMenuStorageIdentity(menu, wrapper);
            // Override case: on the server, a remembered UUID differs from the active one, the
            // active UUID's stored contents have no items, and the remembered one's do. For
            // example, remembered A holds items and active B is empty, so A is returned and B is
            // not recorded.
            if (!clientSide
                    && remembered.isPresent()
                    && !remembered.get().equals(uuid)
                    && !storageContentsNonEmpty(uuid)
                    && storageContentsNonEmpty(remembered.get())) {
                UUID stableUuid = remembered.get();
                candidates.put(identity.source() + ".emptyContentsUuid", uuid.toString());
                candidates.put("rememberedOpenMenuStorageIdentity.nonEmptyContentsUuid", stableUuid.toString());
                PrecraftAcceleratorMod.LOGGER.warn(
                        "PCA sophisticated detected empty active contents UUID but refused to rewrite open backpack identity menu={} containerId={} wrapper={} activeSource={} emptyUuid={} rememberedUuid={}",
                        menu.getClass().getName(),
                        menu.containerId,
                        wrapper.getClass().getName(),
                        identity.source(),
                        uuid,
                        stableUuid
                );
                return new StorageIdentity(
                        stableUuid.toString(),
                        "persistentStorageId:rememberedNonEmptyOpenMenuStorageIdentity",
                        candidates
                );
            }
            // Otherwise the active UUID wins. Recording it still goes through
            // rememberOpenMenuStorageIdentity's guard against replacing a non-empty UUID with an
            // empty one.
            candidates.put(identity.source() + ".contentsUuid", uuid.toString());
            rememberOpenMenuStorageIdentity(menu, wrapper, uuid);
            if (!clientSide) {
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA sophisticated storage identity read from active storage item source={} menu={} containerId={} wrapper={} storageIdentity={}",
                        identity.source(),
                        menu.getClass().getName(),
                        menu.containerId,
                        wrapper.getClass().getName(),
                        uuid
                );
            }
            return new StorageIdentity(uuid.toString(), "persistentStorageId:" + identity.source(), candidates);
        }

        // Stack-based fallback: reads contentsUuid from whatever the wrapper's getBackpack or
        // getWrappedStorageStack returns.
        Optional<StorageStackIdentity> wrapperStackUuid = wrapperStorageUuid(wrapper);
        if (wrapperStackUuid.isPresent()) {
            StorageStackIdentity identity = wrapperStackUuid.get();
            UUID uuid = identity.uuid();
            candidates.put(identity.source() + ".contentsUuid", uuid.toString());
            rememberOpenMenuStorageIdentity(menu, wrapper, uuid);
            if (!clientSide) {
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA sophisticated storage identity read from wrapper stack source={} menu={} containerId={} wrapper={} storageIdentity={}",
                        identity.source(),
                        menu.getClass().getName(),
                        menu.containerId,
                        wrapper.getClass().getName(),
                        uuid
                );
            }
            return new StorageIdentity(uuid.toString(), "persistentStorageId:" + identity.source(), candidates);
        }

        // Getters are tried in this order and the first usable value wins. Each attempt is
        // recorded: the normalized value, String.valueOf of an unusable value (for example "null"
        // or "Optional.empty"), or "<unavailable>" when the call fails. A non-UUID string is
        // accepted as the identity but is not remembered.
        for (String methodName : List.of(
                "getContentsUuid",
                "getStorageUuid",
                "getStorageUUID",
                "getUuid",
                "getUUID",
                "getBackpackUuid",
                "getBackpackUUID",
                "getInventoryIdentifier",
                "getContentsId",
                "getStorageId",
                "getStorageID"
        )) {
            try {
                Method method = wrapper.getClass().getMethod(methodName);
                Object value = method.invoke(wrapper);
                Optional<String> normalized = normalizeIdentityValue(value);
                candidates.put(methodName, normalized.orElse(String.valueOf(value)));
                if (normalized.isPresent()) {
                    parseUuid(normalized.get())
                            .ifPresent(uuid -> rememberOpenMenuStorageIdentity(menu, wrapper, uuid));
                    return new StorageIdentity(normalized.get(), "persistentStorageId:" + methodName, candidates);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                candidates.put(methodName, "<unavailable>");
            }
        }

        // The remembered UUID is reused only on the server side and only after every direct source
        // above found nothing.
        if (!clientSide) {
            Optional<UUID> remembered = rememberedOpenMenuStorageIdentity(menu, wrapper);
            if (remembered.isPresent()) {
                UUID uuid = remembered.get();
                candidates.put("rememberedOpenMenuStorageIdentity", uuid.toString());
                PrecraftAcceleratorMod.LOGGER.info(
                        "PCA sophisticated storage identity reused remembered open menu UUID menu={} containerId={} wrapper={} wrapperIdentity={} storageIdentity={}",
                        menu.getClass().getName(),
                        menu.containerId,
                        wrapper.getClass().getName(),
                        System.identityHashCode(wrapper),
                        uuid
                );
                return new StorageIdentity(uuid.toString(), "persistentStorageId:rememberedOpenMenuStorageIdentity", candidates);
            }
        }

        candidates.put("getOrCreateContentsUuid", "<unavailable>");
        // This token holds the container id, wrapper class name and identity hash. It is valid
        // only while that wrapper object exists and never parses as a UUID, so nothing is
        // remembered for it.
        String token = "menuScopedStorageToken:container-" + menu.containerId + ":" + wrapper.getClass().getName()
                + ":" + System.identityHashCode(wrapper);
        candidates.put("menuScopedStorageToken", token);
        return new StorageIdentity(token, "menuScopedStorageToken", candidates);
    }

    /**
     * Null wrapper or UUID are ignored. A different UUID is refused when the existing one has
     * stored items and the new one has none. The storage lookups run while the lock is held.
     */
    private static void rememberOpenMenuStorageIdentity(AbstractContainerMenu menu, Object wrapper, UUID uuid) {
        if (wrapper == null || uuid == null) {
            return;
        }
        synchronized (OPEN_MENU_STORAGE_IDENTITIES) {
            int key = openMenuStorageKey(menu, wrapper);
            UUID existing = OPEN_MENU_STORAGE_IDENTITIES.get(key);
            if (existing != null
                    && !existing.equals(uuid)
                    && storageContentsNonEmpty(existing)
                    && !storageContentsNonEmpty(uuid)) {
                PrecraftAcceleratorMod.LOGGER.warn(
                        "PCA sophisticated kept remembered non-empty open-menu UUID instead of replacing it with empty UUID containerId={} kept={} rejected={}",
                        menu.containerId,
                        existing,
                        uuid
                );
                return;
            }
            // Re-putting an existing key keeps its original insertion position. Eviction therefore
            // removes the key first inserted, not the least recently updated one.
            OPEN_MENU_STORAGE_IDENTITIES.put(key, uuid);
            // Evict the oldest entry to keep the map bounded.
            if (OPEN_MENU_STORAGE_IDENTITIES.size() > 64) {
                // The 65th distinct key triggers removal of the oldest, bringing the size back to
                // 64.
                Integer first = OPEN_MENU_STORAGE_IDENTITIES.keySet().iterator().next();
                OPEN_MENU_STORAGE_IDENTITIES.remove(first);
            }
        }
    }

    /**
     * Read under the same lock as writes. A null wrapper yields no remembered value.
     */
    private static Optional<UUID> rememberedOpenMenuStorageIdentity(AbstractContainerMenu menu, Object wrapper) {
        if (wrapper == null) {
            return Optional.empty();
        }
        synchronized (OPEN_MENU_STORAGE_IDENTITIES) {
            return Optional.ofNullable(OPEN_MENU_STORAGE_IDENTITIES.get(openMenuStorageKey(menu, wrapper)));
        }
    }

    /**
     * Combines the menu's identity hash with its container id. For example, hash 1000 and
     * container id 7 give 31 * 1000 + 7 = 31007. Overflow wraps silently in int arithmetic.
     */
    private static int openMenuStorageKey(AbstractContainerMenu menu, Object wrapper) {
        return 31 * System.identityHashCode(menu) + menu.containerId;
    }

    /**
     * Menu-scoped tokens and any other non-UUID strings give an empty result instead of an
     * exception.
     */
    private static Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Loads BackpackStorage by name, fetches its singleton through the static get method, and
     * reads the contents tag for the UUID. "Non-empty" means an "inventory" compound whose "Items"
     * list of compound tags has at least one element. Any failure reads as empty.
     */
    private static boolean storageContentsNonEmpty(UUID storageUuid) {
        if (storageUuid == null) {
            return false;
        }
        try {
            Class<?> storageClass = Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage");
            Object storage = storageClass.getMethod("get").invoke(null);
            Method getOrCreate = storageClass.getMethod("getOrCreateBackpackContents", UUID.class);
            Object value = getOrCreate.invoke(storage, storageUuid);
            if (!(value instanceof CompoundTag contents) || !contents.contains("inventory")) {
                return false;
            }
            CompoundTag inventory = contents.getCompound("inventory");
            // With a type filter, getList returns an empty list when the key is missing or holds
            // another tag type, so such data also counts as empty.
            ListTag items = inventory.getList("Items", Tag.TAG_COMPOUND);
            return !items.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * getBackpack is tried before getWrappedStorageStack. Non-ItemStack results and stacks without
     * contentsUuid fall through to the next name.
     */
    private static Optional<StorageStackIdentity> wrapperStorageUuid(Object wrapper) {
        for (String methodName : List.of("getBackpack", "getWrappedStorageStack")) {
            try {
                Method method = wrapper.getClass().getMethod(methodName);
                Object value = method.invoke(wrapper);
                if (!(value instanceof ItemStack stack)) {
                    continue;
                }
                Optional<UUID> uuid = stackContentsUuid(stack);
                if (uuid.isPresent()) {
                    return Optional.of(new StorageStackIdentity(uuid.get(), "wrapperStack:" + methodName));
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * Priority: the item in the context's backpack slot, then the player's selected, main-hand and
     * off-hand items, then a single distinct backpack UUID in the main inventory, then the menu's
     * visible storage item.
     */
    private static Optional<StorageStackIdentity> activeStorageUuid(AbstractContainerMenu menu) {
        Optional<StorageStackIdentity> contextIdentity = contextStorageUuid(menu);
        if (contextIdentity.isPresent()) {
            return contextIdentity;
        }

        Optional<StorageStackIdentity> playerIdentity = playerStorageUuid(menu);
        if (playerIdentity.isPresent()) {
            return playerIdentity;
        }

        Optional<StorageStackIdentity> uniqueInventoryIdentity = uniquePlayerInventoryStorageUuid(menu);
        if (uniqueInventoryIdentity.isPresent()) {
            return uniqueInventoryIdentity;
        }

        return visibleStorageUuid(menu);
    }

    /**
     * Takes the context's slot index into the player inventory. If the stack there has no UUID, it
     * scans the menu's slots backed by an Inventory at that same container slot. A negative or
     * non-Integer index gives an empty result.
     */
    private static Optional<StorageStackIdentity> contextStorageUuid(AbstractContainerMenu menu) {
        Optional<Player> player = menuPlayer(menu);
        if (player.isEmpty()) {
            return Optional.empty();
        }

        try {
            Method getBackpackContext = menu.getClass().getMethod("getBackpackContext");
            Object context = getBackpackContext.invoke(menu);
            if (context == null) {
                return Optional.empty();
            }
            Method getBackpackSlotIndex = context.getClass().getMethod("getBackpackSlotIndex");
            Object value = getBackpackSlotIndex.invoke(context);
            if (!(value instanceof Integer slotIndex) || slotIndex < 0) {
                return Optional.empty();
            }

            ItemStack inventoryStack = player.get().getInventory().getItem(slotIndex);
            Optional<UUID> inventoryUuid = stackContentsUuid(inventoryStack);
            if (inventoryUuid.isPresent()) {
                return Optional.of(new StorageStackIdentity(inventoryUuid.get(), "contextBackpackSlotItem:" + slotIndex));
            }

            // The menu-slot scan covers cases where the player inventory's stack at that index
            // gives no UUID but the menu slot mapped to it does.
            for (int menuSlot = 0; menuSlot < menu.slots.size(); menuSlot++) {
                Slot slot = menu.getSlot(menuSlot);
                if (slot.container instanceof Inventory && slot.getContainerSlot() == slotIndex) {
                    Optional<UUID> menuUuid = stackContentsUuid(slot.getItem());
                    if (menuUuid.isPresent()) {
                        return Optional.of(new StorageStackIdentity(menuUuid.get(), "contextBackpackMenuSlot:" + slotIndex));
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }

        return Optional.empty();
    }

    /**
     * Checks the selected inventory item, then the main hand, then the off hand, and returns the
     * first stack carrying a contentsUuid, labelled with where it was found.
     */
    private static Optional<StorageStackIdentity> playerStorageUuid(AbstractContainerMenu menu) {
        Optional<Player> player = menuPlayer(menu);
        if (player.isEmpty()) {
            return Optional.empty();
        }
        Player value = player.get();
        Optional<UUID> selected = stackContentsUuid(value.getInventory().getSelected());
        if (selected.isPresent()) {
            return Optional.of(new StorageStackIdentity(selected.get(), "playerSelectedStorageItem"));
        }
        Optional<UUID> mainHand = stackContentsUuid(value.getMainHandItem());
        if (mainHand.isPresent()) {
            return Optional.of(new StorageStackIdentity(mainHand.get(), "playerMainHandStorageItem"));
        }
        Optional<UUID> offHand = stackContentsUuid(value.getOffhandItem());
        if (offHand.isPresent()) {
            return Optional.of(new StorageStackIdentity(offHand.get(), "playerOffhandStorageItem"));
        }
        return Optional.empty();
    }

    /**
     * Scans only the main items list. Stacks that are not backpacks or have no UUID are skipped.
     * Two different UUIDs give an empty result because the choice would be ambiguous. Example:
     * slots 2 and 9 hold the same UUID, so that UUID is returned with the source suffix ":9", the
     * last match.
     */
    private static Optional<StorageStackIdentity> uniquePlayerInventoryStorageUuid(AbstractContainerMenu menu) {
        Optional<Player> player = menuPlayer(menu);
        if (player.isEmpty()) {
            return Optional.empty();
        }
        UUID found = null;
        int foundSlot = -1;
        for (int slot = 0; slot < player.get().getInventory().items.size(); slot++) {
            ItemStack stack = player.get().getInventory().items.get(slot);
            if (!isSophisticatedBackpackStack(stack)) {
                continue;
            }
            Optional<UUID> uuid = stackContentsUuid(stack);
            if (uuid.isEmpty()) {
                continue;
            }
            if (found != null && !found.equals(uuid.get())) {
                return Optional.empty();
            }
            found = uuid.get();
            foundSlot = slot;
        }
        if (found != null) {
            return Optional.of(new StorageStackIdentity(found, "uniquePlayerInventoryBackpackItem:" + foundSlot));
        }
        return Optional.empty();
    }

    /**
     * Matches on the description id, not the registry key: the prefix
     * "item.sophisticatedbackpacks." plus "backpack" somewhere in the id.
     */
    private static boolean isSophisticatedBackpackStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        String descriptionId = stack.getDescriptionId();
        return descriptionId.startsWith("item.sophisticatedbackpacks.") && descriptionId.contains("backpack");
    }

    /**
     * The first pass looks up the class hierarchy for a field named "player" and keeps climbing if
     * its value is not a Player, for example null. The second pass accepts any field whose type is
     * Player or a subtype. An access failure in either pass returns empty at once instead of
     * trying further classes.
     */
    private static Optional<Player> menuPlayer(AbstractContainerMenu menu) {
        Class<?> current = menu.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField("player");
                field.setAccessible(true);
                Object value = field.get(menu);
                if (value instanceof Player player) {
                    return Optional.of(player);
                }
                current = current.getSuperclass();
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.empty();
            }
        }

        for (current = menu.getClass(); current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Player.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(menu);
                        if (value instanceof Player player) {
                            return Optional.of(player);
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        return Optional.empty();
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Expects getVisibleStorageItem to return an Optional holding an ItemStack. Any other shape,
     * or a stack without contentsUuid, gives an empty result.
     */
    private static Optional<StorageStackIdentity> visibleStorageUuid(AbstractContainerMenu menu) {
        try {
            Method method = menu.getClass().getMethod("getVisibleStorageItem");
            Object value = method.invoke(menu);
            if (value instanceof Optional<?> optional && optional.isPresent() && optional.get() instanceof ItemStack stack) {
                return stackContentsUuid(stack).map(uuid -> new StorageStackIdentity(uuid, "visibleStorageItem"));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return Optional.empty();
    }

    /**
     * hasUUID requires the "contentsUuid" entry in the UUID tag form; an entry stored any other
     * way is treated as absent.
     */
    private static Optional<UUID> stackContentsUuid(ItemStack stack) {
        if (stack.isEmpty() || stack.getTag() == null) {
            return Optional.empty();
        }
        try {
            if (stack.getTag().hasUUID("contentsUuid")) {
                return Optional.of(stack.getTag().getUUID("contentsUuid"));
            }
        } catch (RuntimeException ignored) {
        }
        return Optional.empty();
    }

    /**
     * Pairs a contents UUID with a label naming where it was read. The label becomes part of the
     * identity kind and candidate keys.
     */
    private record StorageStackIdentity(UUID uuid, String source) {
    }

    /**
     * Null, an empty Optional, a blank string, or "null" in any letter case yield empty. Optionals
     * are unwrapped recursively, so Optional.of(Optional.of(uuid)) gives the UUID's string form;
     * any other object uses toString.
     */
    private static Optional<String> normalizeIdentityValue(Object value) {
        if (value == null) {
            return Optional.empty();
        }
        if (value instanceof Optional<?> optional) {
            if (optional.isEmpty()) {
                return Optional.empty();
            }
            return normalizeIdentityValue(optional.get());
        }
        if (value instanceof UUID uuid) {
            return Optional.of(uuid.toString());
        }
        String string = value.toString();
        if (string == null || string.isBlank() || "null".equalsIgnoreCase(string)) {
            return Optional.empty();
        }
        return Optional.of(string);
    }

    /**
     * Counts slots holding a non-empty stack; a handler with zero slots gives 0.
     */
    private static int countNonEmpty(IItemHandler handler) {
        int count = 0;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (!handler.getStackInSlot(slot).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Log helper: describes the lowest-index non-empty slot, or "empty".
     */
    private static String firstStack(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                return "slot=" + slot + " stack=" + describe(stack);
            }
        }
        return "empty";
    }

    /**
     * Lists "slot:descriptionIdxCount:tag=hash" for each non-empty slot. For example, one stack of
     * 3 without a tag in slot 0 gives "[0:<id>x3:tag=0]". Only the tag's hash is used, so equal
     * fingerprints do not prove equal tags.
     */
    public static String fingerprint(IItemHandler handler) {
        List<String> values = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                values.add(slot + ":" + describe(stack) + ":tag=" + (stack.hasTag() ? stack.getTag().hashCode() : 0));
            }
        }
        return values.isEmpty() ? "empty" : values.toString();
    }

    /**
     * Copies every slot, empties included, so list index equals handler slot index.
     */
    private static List<ItemStack> snapshot(IItemHandler handler) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            stacks.add(handler.getStackInSlot(slot).copy());
        }
        return List.copyOf(stacks);
    }

    /**
     * Counts slots whose item is the crafting upgrade, as decided by isCraftingUpgrade.
     */
    public static int craftingUpgradeCount(IItemHandler handler) {
        int count = 0;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (isCraftingUpgrade(stack)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same test as craftingUpgradeCount, but returns the matching slot indices in ascending order
     * as an immutable list.
     */
    public static List<Integer> craftingUpgradeSlots(IItemHandler handler) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (isCraftingUpgrade(handler.getStackInSlot(slot))) {
                slots.add(slot);
            }
        }
        return List.copyOf(slots);
    }

    /**
     * Matches on the registry key: namespace "sophisticatedbackpacks" and path "crafting_upgrade".
     * An empty stack or a missing key gives false.
     */
    public static boolean isCraftingUpgrade(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return Optional.ofNullable(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                .map(id -> "sophisticatedbackpacks".equals(id.getNamespace()) && "crafting_upgrade".equals(id.getPath()))
                .orElse(false);
    }

    /**
     * Log label only. Known getter names map to fixed labels; other getters are labelled by
     * whether the handler's class name contains "filter", case-insensitive.
     */
    private static String purpose(String methodName, IItemHandler handler) {
        if ("getUpgradeHandler".equals(methodName)) {
            return "upgrade_handler";
        }
        if ("getInventoryHandler".equals(methodName)) {
            return "main_inventory";
        }
        if ("getInventoryForInputOutput".equals(methodName)) {
            return "input_output_view";
        }
        if ("getInventoryForUpgradeProcessing".equals(methodName)) {
            return "upgrade_processing_view";
        }
        String className = handler.getClass().getName().toLowerCase();
        if (className.contains("filter")) {
            return "filter_or_memory_view";
        }
        return "unknown_item_handler_view";
    }

    /**
     * Renders "<descriptionId>x<count>" for logs, or "empty".
     */
    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "empty" : stack.getDescriptionId() + "x" + stack.getCount();
    }

    /**
     * stableKey identifies the slot across snapshots. storageId is the resolved identity,
     * handlerRole the getter name, and stack a copy taken at capture time.
     */
    public record Entry(String stableKey, String storageId, String handlerRole, int handlerSlot, ItemStack stack) {
    }

    /**
     * The wrapper and handler are live objects; storageIdentityKind and identityCandidates record
     * how storageId was derived.
     */
    public record StorageAccess(
            Object wrapper,
            IItemHandler handler,
            String storageId,
            String methodName,
            String storageIdentityKind,
            Map<String, String> identityCandidates,
            Optional<CapturedUpgradeAccess> upgradeAccess
    ) {
    }

    /**
     * contentsUuid holds the resolved storage id, which may be a menu-scoped token rather than a
     * UUID. stacks and the counts are captured at creation, while handler remains live.
     */
    public record CapturedUpgradeAccess(
            int containerId,
            int menuIdentity,
            Object wrapper,
            int wrapperIdentity,
            String contentsUuid,
            String methodName,
            IItemHandler handler,
            int handlerIdentity,
            String handlerClass,
            int slots,
            List<ItemStack> stacks,
            String fingerprint,
            int craftingUpgradeCount,
            List<Integer> craftingUpgradeSlots,
            String thread,
            String phase
    ) {
    }

    /**
     * Entries are a copied, immutable list; access is empty when no storage could be read.
     */
    public record StorageSnapshot(List<Entry> entries, Optional<StorageAccess> access) {
    }

    /**
     * A handler paired with the name of the getter that returned it; the name drives the main and
     * upgrade choice.
     */
    private record HandlerCandidate(String methodName, IItemHandler handler) {
    }

    /**
     * value is the identity string, kind says how it was obtained, and candidates maps each source
     * tried to what it returned.
     */
    private record StorageIdentity(String value, String kind, Map<String, String> candidates) {
    }

}
