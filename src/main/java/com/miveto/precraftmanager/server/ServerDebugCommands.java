/*
 * Registers the "/pca debug" and "/pca recover" commands, which audit, compare and preview
 * recovery of Sophisticated storage data, and drives development test setups that JVM system
 * properties switch on. On login in a world whose name or path contains "PCA14", it either builds
 * a vanilla crafting-table scenario or builds a backpack through reflection on Sophisticated
 * Backpacks classes. That backpack path fills the upgrade and inventory handlers, writes the
 * contents to backpack storage, checks the final stack, and can open its crafting tab. Two static
 * maps keyed by player UUID hold countdowns that the server tick handler lowers at the end phase.
 * When a countdown reaches zero, the handler takes the grid result or logs a menu audit. Most
 * reflective and runtime failures are logged or ignored rather than passed to the caller.
 */
package com.miveto.precraftmanager.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedBackpacksCompat;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedGridAdapter;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedInventorySource;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedStorageAudit;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedTransferBridge;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.items.IItemHandler;

@Mod.EventBusSubscriber(modid = "precraft_accelerator")
public final class ServerDebugCommands {
    /**
     * Per-player countdown in server ticks until the grid result is taken.
     * scheduleDevSophisticatedResultTake stores 20, and each END tick lowers it by one, so the
     * 20th tick computes 0 and triggers the take. Scheduling again for the same player overwrites
     * any countdown still running.
     */
    private static final Map<UUID, Integer> SCHEDULED_RESULT_TAKES = new HashMap<>();
    /**
     * Pending delayed menu audits per player. A new schedule replaces any pending audit for the
     * same UUID, so the earlier label is never logged.
     */
    private static final Map<UUID, ScheduledMenuAudit> SCHEDULED_MENU_AUDITS = new HashMap<>();
    /**
     * Read once when the class loads, from JVM -D system properties. Changing them later in the
     * same run has no effect. The properties read in onPlayerLoggedIn and
     * scheduleDevSophisticatedResultTake are read again on every call.
     */
    private static final boolean DEV_STICK_RECURSION_TEST = Boolean.getBoolean("pca.dev.stickRecursionTest");
    /**
     * When set, login builds the crafting-table scenario and returns before any backpack is
     * prepared, even if backpack flags are also set.
     */
    private static final boolean DEV_VANILLA_WORKBENCH_TEST = Boolean.getBoolean("pca.dev.vanillaWorkbenchTest");
    /**
     * When set, login still prepares the backpack but tells prepareDebugBackpack not to open its
     * menu. As a result, no crafting tab is opened and no automatic transfer runs.
     */
    private static final boolean DEV_SOPHISTICATED_PREPARE_ONLY_TEST = Boolean.getBoolean("pca.dev.sophisticatedPrepareOnlyTest");

    /**
     * Holds only static handlers and state; the private constructor prevents instances.
     */
    private ServerDebugCommands() {
    }

    /**
     * Builds one "pca" tree with three debug leaves and three recover leaves. Each leaf requires
     * permission level 2, but the "pca", "debug" and "recover" nodes have no requirement of their
     * own. The int each handler returns becomes the Brigadier command result.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("pca")
                .then(Commands.literal("debug")
                        .then(Commands.literal("sophisticated_storages")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> auditSophisticatedStorages(context.getSource())))
                        .then(Commands.literal("sophisticated_storage_compare")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> compareSophisticatedStorage(context.getSource())))
                        .then(Commands.literal("setup_sophisticated_backpack")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> setupSophisticatedBackpack(context.getSource()))))
                .then(Commands.literal("recover")
                        .then(Commands.literal("sophisticated_preview")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("oldUuid", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // getPlayerOrException throws when the source is not a
                                            // player, so suggestions are only produced for player
                                            // sources. The candidate UUID strings come from the
                                            // audit class for this server and player.
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            return SharedSuggestionProvider.suggest(
                                                    SophisticatedStorageAudit.suggestedUuids(context.getSource().getServer(), player),
                                                    builder);
                                        })
                                        .executes(context -> previewSophisticatedRecovery(context.getSource(), StringArgumentType.getString(context, "oldUuid")))))
                        .then(Commands.literal("sophisticated_preview_current")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> previewCurrentSophisticatedRecovery(context.getSource())))
                        .then(Commands.literal("sophisticated_candidates")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> listSophisticatedCandidates(context.getSource())))));
    }

    /**
     * Runs the automatic setup only when at least one of five flags is set: three read from system
     * properties here and two fixed at class load. The autoJeiClick and autoRepeatClick flags only
     * enable this path; they change neither argument passed to prepareDebugBackpack. Exceptions
     * are logged so the login itself carries on.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        boolean autoTransfer = Boolean.getBoolean("pca.dev.autoSophisticatedTest");
        boolean autoJeiClick = Boolean.getBoolean("pca.dev.autoJeiClickTest");
        boolean autoRepeatClick = Boolean.getBoolean("pca.dev.autoJeiRepeatClickTest");
        if (!autoTransfer && !autoJeiClick && !autoRepeatClick && !DEV_VANILLA_WORKBENCH_TEST && !DEV_SOPHISTICATED_PREPARE_ONLY_TEST) {
            return;
        }
        // Only server-side players can be prepared; any other entity type ends the handler.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The level name is used only as text in the preparation log lines.
        String levelName = player.getServer().getWorldData().getLevelName();
        // Outside a world that matches the test marker, nothing is changed, even when flags are
        // set.
        if (!isPca14TestWorld(player)) {
            return;
        }
        try {
            // The vanilla test takes precedence, so the backpack path and its persistent marker
            // are skipped entirely.
            if (DEV_VANILLA_WORKBENCH_TEST) {
                prepareDebugVanillaWorkbench(player, levelName);
                return;
            }
            // The third argument decides whether the torch transfer runs, and the fourth is the
            // inverse of the prepare-only flag. For example, autoSophisticatedTest=true with
            // prepare-only unset opens the backpack and then runs the transfer.
            prepareDebugBackpack(player, levelName, autoTransfer, !DEV_SOPHISTICATED_PREPARE_ONLY_TEST);
            // Marks the player in their persistent NBT once preparation has returned without
            // throwing.
            player.getPersistentData().putBoolean("pcaDebugSophisticatedBackpackPrepared", true);
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug automatic sophisticated backpack setup failed", exception);
        }
    }

    /**
     * Clears every inventory slot, then puts 3 sticks in slot 0 and 64 birch planks in slot 1. It
     * places a crafting table one block toward +x from the player's block position and opens a
     * vanilla CraftingMenu bound to that table.
     */
    private static void prepareDebugVanillaWorkbench(ServerPlayer player, String levelName) {
        player.getInventory().clearContent();
        player.getInventory().items.set(0, new ItemStack(Items.STICK, 3));
        player.getInventory().items.set(1, new ItemStack(Items.BIRCH_PLANKS, 64));
        player.getInventory().setChanged();
        BlockPos tablePos = player.blockPosition().offset(1, 0, 0);
        // Flag 3 combines the neighbour-update and send-to-clients flags, so the client sees the
        // new table at once.
        player.level().setBlock(tablePos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        // Binding the access to tablePos makes the menu's validity check depend on a crafting
        // table staying at that position within reach.
        player.openMenu(new SimpleMenuProvider((containerId, inventory, menuPlayer) ->
                new CraftingMenu(containerId, inventory, ContainerLevelAccess.create(player.level(), tablePos)),
                Component.translatable("container.crafting")));
        // The inventory text in this message is fixed and is not read back from the player's
        // inventory.
        PrecraftAcceleratorMod.LOGGER.info("PCA debug prepared vanilla workbench stick recursion test in {} player={} tablePos={} menu={} containerId={} inventory=[minecraft:stickx3,minecraft:birch_planksx64]",
                levelName,
                player.getGameProfile().getName(),
                tablePos,
                player.containerMenu.getClass().getName(),
                player.containerMenu.containerId);
    }

    /**
     * Does nothing unless the repeat-click property is true when called. Schedules the result take
     * for 20 ticks and an "after-jei-close" audit for 30 ticks, so the delayed audit runs 10 ticks
     * after the take. The take also logs its own "after-result-take" audit immediately.
     */
    public static void scheduleDevSophisticatedResultTake(ServerPlayer player) {
        if (!Boolean.getBoolean("pca.dev.autoJeiRepeatClickTest")) {
            return;
        }
        SCHEDULED_RESULT_TAKES.put(player.getUUID(), 20);
        SCHEDULED_MENU_AUDITS.put(player.getUUID(), new ScheduledMenuAudit(30, "after-jei-close"));
        PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click test scheduled sophisticated result take player={}", player.getGameProfile().getName());
    }

    /**
     * The event fires once per phase, so handling only END counts each server tick once. Menu
     * audits advance before result takes, so when both hit zero on the same tick the audit logs
     * first.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tickScheduledMenuAudits(event.getServer());
        // Skips creating an iterator on the usual tick when nothing is scheduled.
        if (SCHEDULED_RESULT_TAKES.isEmpty()) {
            return;
        }
        // An explicit iterator lets finished entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Integer>> iterator = SCHEDULED_RESULT_TAKES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            // Example: a stored 2 becomes 1 on the first tick and is kept. On the next tick it
            // becomes 0, so the entry is removed and the take runs.
            int ticks = entry.getValue() - 1;
            if (ticks > 0) {
                entry.setValue(ticks);
                continue;
            }
            // The entry is removed before acting, so a take that throws or finds no player is not
            // retried.
            iterator.remove();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // A player who has logged out is not found, so their scheduled take is dropped
            // silently.
            if (player != null) {
                takeSophisticatedResultForDevRepeat(player);
            }
        }
    }

    /**
     * Uses the same countdown scheme as result takes, but with an immutable record. Each tick
     * stores a new record with one tick fewer, and the record's label is passed to the audit when
     * it fires.
     */
    private static void tickScheduledMenuAudits(MinecraftServer server) {
        if (SCHEDULED_MENU_AUDITS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, ScheduledMenuAudit>> iterator = SCHEDULED_MENU_AUDITS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ScheduledMenuAudit> entry = iterator.next();
            ScheduledMenuAudit next = entry.getValue().tick();
            // A record scheduled with 1 tick or fewer fires on the first END tick, because tick()
            // yields a value of 0 or less.
            if (next.ticks() > 0) {
                entry.setValue(next);
                continue;
            }
            iterator.remove();
            // As with result takes, an audit for a player who is no longer online is discarded.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                auditSophisticatedMenuState(player, next.label());
            }
        }
    }

    /**
     * Locates the Sophisticated crafting grid in the player's open menu and takes whatever its
     * result slot holds. Logging goes before and after the take, followed by an immediate audit. A
     * missing grid, a missing result slot or an empty result only logs and returns. Only
     * RuntimeException is caught, so everything thrown here is unchecked.
     */
    private static void takeSophisticatedResultForDevRepeat(ServerPlayer player) {
        try {
            Optional<GridAccess> grid = SophisticatedGridAdapter.detect(player.containerMenu, true);
            if (grid.isEmpty() || grid.get().actualResultSlot() == null) {
                PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click test could not find sophisticated result slot menu={} containerId={}",
                        player.containerMenu.getClass().getName(), player.containerMenu.containerId);
                return;
            }
            Slot resultSlot = grid.get().actualResultSlot();
            // Copied before the take so the log shows the result as it was, not as the take left
            // it.
            ItemStack before = resultSlot.getItem().copy();
            if (before.isEmpty()) {
                PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click test result slot was empty");
                return;
            }
            int menuSlot = grid.get().resultSlot();
            // A negative menu slot index means the result slot is not in the menu's slot list, so
            // quickMoveStack cannot reach it and the take is done by hand instead.
            if (menuSlot < 0) {
                ItemStack taken = before.copy();
                // onTake receives its own copy so that crafting logic acting on it cannot change
                // the stack handed to the player. The remaining value then logs whatever the slot
                // holds after onTake.
                resultSlot.onTake(player, taken.copy());
                // placeItemBackInInventory fills free or matching inventory slots and drops what
                // does not fit near the player.
                player.getInventory().placeItemBackInInventory(taken.copy());
                PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click test took sophisticated detached result before={} taken={} remaining={}",
                        describeStack(before), describeStack(taken), describeStack(resultSlot.getItem()));
            } else {
                // Behaves like a shift-click on the result slot. Its returned stack is not used;
                // the remaining value is read from the slot afterwards.
                player.containerMenu.quickMoveStack(player, menuSlot);
                PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click test took sophisticated result before={} remaining={}",
                        describeStack(before), describeStack(resultSlot.getItem()));
            }
            // Sends the changed menu slots to the client and marks the inventory dirty before the
            // audit reads them.
            player.containerMenu.broadcastChanges();
            player.getInventory().setChanged();
            auditSophisticatedMenuState(player, "after-result-take");
        } catch (RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA dev repeat click test failed to take sophisticated result", exception);
        }
    }

    /**
     * Logs four views of the same state under one label: the selected stack with its tag plus
     * every backpack stack, the backpack storage read directly by UUID, the snapshot collected
     * from the menu, and, when a grid is found, each crafting-matrix slot. Any exception stops the
     * remaining steps of this audit and is logged.
     */
    private static void auditSophisticatedMenuState(ServerPlayer player, String label) {
        try {
            PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click audit {} selectedSlot={} selectedStack={} tag={} backpacks={}",
                    label,
                    player.getInventory().selected,
                    describeStack(player.getInventory().getSelected()),
                    player.getInventory().getSelected().getTag(),
                    debugBackpackStacks(player));
            auditSelectedSophisticatedBackpackStorage(player, label);
            // The snapshot entries come from the menu side, so comparing them with the direct
            // storage line shows whether menu and stored contents agree.
            SophisticatedInventorySource.StorageSnapshot snapshot = SophisticatedInventorySource.collectStorageSnapshot(player.containerMenu, true);
            PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click audit {} sophisticated snapshot entries={} entries={}",
                    label,
                    snapshot.entries().size(),
                    snapshot.entries().stream()
                            .map(entry -> entry.handlerSlot() + ":" + describeStack(entry.stack()))
                            .toList());
            Optional<GridAccess> grid = SophisticatedGridAdapter.detect(player.containerMenu, true);
            if (grid.isPresent()) {
                List<String> matrix = new ArrayList<>();
                // With no crafting container, the matrix list stays empty and is still logged
                // alongside the grid slots.
                Object craftingContainer = SophisticatedGridAdapter.craftingContainer(player.containerMenu).orElse(null);
                if (craftingContainer != null) {
                    // getMethod finds only public methods, including inherited ones; a missing
                    // method throws and ends the audit through the catch below.
                    Method getCraftMatrix = craftingContainer.getClass().getMethod("getCraftMatrix");
                    Object matrixObject = getCraftMatrix.invoke(craftingContainer);
                    // A matrix object that is not a Container leaves the list empty instead of
                    // failing.
                    if (matrixObject instanceof Container container) {
                        for (int slot = 0; slot < container.getContainerSize(); slot++) {
                            matrix.add(slot + ":" + describeStack(container.getItem(slot)));
                        }
                    }
                }
                PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click audit {} grid={} matrix={}", label, grid.get().gridSlots(), matrix);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA dev repeat click audit failed", exception);
        }
    }

    /**
     * getContainerSize covers the main, armour and offhand slots, so backpacks worn or held in the
     * offhand are listed too. Each entry records the inventory slot, the stack text and the raw
     * tag.
     */
    private static List<String> debugBackpackStacks(ServerPlayer player) {
        List<String> values = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isSophisticatedBackpackStack(stack)) {
                values.add(slot + ":" + describeStack(stack) + ":tag=" + stack.getTag());
            }
        }
        return values;
    }

    /**
     * Reads the selected stack's contents straight from the Sophisticated Backpacks storage
     * singleton, keyed by the UUID in the stack's contentsUuid tag, without going through any
     * menu. A stack that is empty, has no tag or lacks that UUID logs "unavailable" and returns.
     */
    private static void auditSelectedSophisticatedBackpackStorage(ServerPlayer player, String label) {
        ItemStack selected = player.getInventory().getSelected();
        if (selected.isEmpty() || selected.getTag() == null || !selected.getTag().hasUUID("contentsUuid")) {
            PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click audit {} selected backpack storage direct entries=unavailable-no-contents-uuid", label);
            return;
        }
        try {
            UUID uuid = selected.getTag().getUUID("contentsUuid");
            Class<?> storageClass = Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage");
            Object storage = storageClass.getMethod("get").invoke(null);
            Method getOrCreate = storageClass.getMethod("getOrCreateBackpackContents", UUID.class);
            Object value = getOrCreate.invoke(storage, uuid);
            // A non-compound result or one without an "inventory" key is logged as zero entries,
            // along with the keys it does have.
            if (!(value instanceof CompoundTag contents) || !contents.contains("inventory")) {
                PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click audit {} selected backpack storage direct entries=0 uuid={} keys={}",
                        label,
                        uuid,
                        value instanceof CompoundTag tag ? tag.getAllKeys() : "not-compound");
                return;
            }
            CompoundTag inventory = contents.getCompound("inventory");
            // List entries of any other type than compound are not returned.
            ListTag items = inventory.getList("Items", Tag.TAG_COMPOUND);
            List<String> entries = new ArrayList<>();
            for (int index = 0; index < items.size(); index++) {
                CompoundTag itemTag = items.getCompound(index);
                // The Slot byte is masked with 255 so values above 127 read as 128 to 255 rather
                // than negative; for example byte -1 becomes slot 255. Entries with no Slot key
                // fall back to their list index.
                int slot = itemTag.contains("Slot") ? itemTag.getByte("Slot") & 255 : index;
                ItemStack stack = ItemStack.of(itemTag);
                // Empty stacks are left out, so the logged count can be smaller than the list
                // size.
                if (!stack.isEmpty()) {
                    entries.add(slot + ":" + describeStack(stack));
                }
            }
            PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click audit {} selected backpack storage direct entries={} uuid={} entries={}",
                    label, entries.size(), uuid, entries);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA dev repeat click audit {} selected backpack storage direct failed", label, exception);
        }
    }

    /**
     * Removes one item from every non-empty crafting-matrix slot, for example 3 planks becoming 2,
     * and logs each slot before and after. It then marks the matrix changed and asks the crafting
     * container to react to the new matrix. A missing container or a matrix that is not a
     * Container returns without changes.
     */
    private static void consumeSophisticatedCraftMatrixForDevRepeat(ServerPlayer player) {
        try {
            Object craftingContainer = SophisticatedGridAdapter.craftingContainer(player.containerMenu).orElse(null);
            if (craftingContainer == null) {
                return;
            }
            Method getCraftMatrix = craftingContainer.getClass().getMethod("getCraftMatrix");
            Object matrixObject = getCraftMatrix.invoke(craftingContainer);
            if (!(matrixObject instanceof Container matrix)) {
                return;
            }
            List<String> before = new ArrayList<>();
            List<String> after = new ArrayList<>();
            for (int slot = 0; slot < matrix.getContainerSize(); slot++) {
                before.add(describeStack(matrix.getItem(slot)));
                if (!matrix.getItem(slot).isEmpty()) {
                    matrix.removeItem(slot, 1);
                }
                // The after text is read for every slot, so empty slots appear as "empty" in both
                // lists.
                after.add(describeStack(matrix.getItem(slot)));
            }
            matrix.setChanged();
            // Calls the container's own matrix-change handler so it can recompute from the reduced
            // matrix.
            invokeCraftingContainerChange(craftingContainer, matrix);
            PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click test consumed sophisticated craft matrix before={} after={}", before, after);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA dev repeat click test failed to consume sophisticated craft matrix", exception);
        }
    }

    /**
     * Walks up the class hierarchy because getDeclaredMethod only sees methods declared on the
     * exact class. It does see non-public ones, which setAccessible then allows to be called. The
     * first class declaring the method wins. If no class declares it, the loop ends at null
     * without logging, and an invocation failure is logged at info level.
     */
    private static void invokeCraftingContainerChange(Object craftingContainer, Container matrix) {
        Class<?> type = craftingContainer.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod("onCraftMatrixChanged", Container.class);
                method.setAccessible(true);
                method.invoke(craftingContainer, matrix);
                return;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException exception) {
                PrecraftAcceleratorMod.LOGGER.info("PCA dev repeat click test failed invoking onCraftMatrixChanged", exception);
                return;
            }
        }
    }

    /**
     * Command form of the backpack setup: the backpack is opened but no automatic transfer runs.
     * It returns 1 on success and 0 otherwise, with a separate translated failure for a wrong
     * world, an exception, and any false from prepareDebugBackpack. That false case includes
     * missing items and validation failures alike, and all of them share the missing-items
     * message.
     */
    private static int setupSophisticatedBackpack(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            String levelName = source.getServer().getWorldData().getLevelName();
            if (!isPca14TestWorld(player)) {
                source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_setup_wrong_world"));
                return 0;
            }
            if (!prepareDebugBackpack(player, levelName, false, true)) {
                source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_setup_missing_items"));
                return 0;
            }
            source.sendSuccess(() -> Component.translatable("precraft_accelerator.message.debug_sophisticated_setup_complete"), false);
            return 1;
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug sophisticated backpack setup failed", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_setup_failed"));
            return 0;
        }
    }

    /**
     * Case-sensitive match: true when the level name starts with "PCA14" or the world root path
     * contains it anywhere. For example, a level named "Copy" in a folder "PCA14_old" still
     * qualifies.
     */
    private static boolean isPca14TestWorld(ServerPlayer player) {
        String levelName = player.getServer().getWorldData().getLevelName();
        String levelPath = player.getServer().getWorldPath(LevelResource.ROOT).toString();
        return levelName.startsWith("PCA14") || levelPath.contains("PCA14");
    }

    /**
     * Builds a single backpack in hotbar slot 0 through reflection, fills it, writes it to storage
     * and checks the result before optionally opening it. It returns false when either item is
     * unregistered or a check fails, and true otherwise. Reflective failures in required calls,
     * such as getUpgradeHandler, propagate as exceptions to the caller.
     */
    private static boolean prepareDebugBackpack(ServerPlayer player, String levelName, boolean runAutoTransfer, boolean openBackpackMenu) throws Exception {
        Item backpackItem = BuiltInRegistries.ITEM.get(new ResourceLocation("sophisticatedbackpacks", "backpack"));
        Item craftingUpgradeItem = BuiltInRegistries.ITEM.get(new ResourceLocation("sophisticatedbackpacks", "crafting_upgrade"));
        // The item registry returns air for an unknown id, so this detects that either item is not
        // registered.
        if (backpackItem == Items.AIR || craftingUpgradeItem == Items.AIR) {
            return false;
        }

        // Sets survival mode, counts and removes existing backpacks for the log, then clears every
        // inventory slot so the new backpack is the only one.
        player.setGameMode(GameType.SURVIVAL);
        removeExistingDebugBackpacks(player);
        player.getInventory().clearContent();
        ItemStack backpack = new ItemStack(backpackItem);
        // The wrapper is built from a fresh stack; the calls below configure it and fill its
        // handlers.
        Object wrapper = backpackWrapper(backpack);
        Class<?> wrapperClass = wrapper.getClass();
        // These three calls are optional: when a method is missing or throws, nothing happens and
        // the wrapper keeps its defaults. The two arguments passed here are 27 and 1.
        invokeIfPresent(wrapper, "setSlotNumbers", int.class, 27, int.class, 1);
        invokeIfPresent(wrapper, "setPersistent", boolean.class, true);
        invokeIfPresent(wrapper, "onInit", Level.class, player.level());

        IItemHandler upgradeHandler = (IItemHandler) wrapperClass.getMethod("getUpgradeHandler").invoke(wrapper);
        PrecraftAcceleratorMod.LOGGER.info("PCA debug generated backpack upgrade handler before insert slots={} fingerprint={}",
                upgradeHandler.getSlots(), handlerFingerprint(upgradeHandler));
        // Inserting and then saving makes the handler write its new contents before the
        // fingerprint is logged.
        insertAll(upgradeHandler, new ItemStack(craftingUpgradeItem));
        saveInventoryIfPresent(upgradeHandler);
        PrecraftAcceleratorMod.LOGGER.info("PCA debug generated backpack upgrade handler after insert slots={} fingerprint={}",
                upgradeHandler.getSlots(), handlerFingerprint(upgradeHandler));

        IItemHandler inventoryHandler = (IItemHandler) wrapperClass.getMethod("getInventoryHandler").invoke(wrapper);
        // The stick-recursion variant stores 3 sticks and 64 planks. Otherwise the backpack gets
        // 64 planks, 64 sticks, 64 coal and 16 birch logs; anything that does not fit is dropped
        // by insertAll.
        if (DEV_STICK_RECURSION_TEST) {
            insertAll(inventoryHandler, new ItemStack(Items.STICK, 3));
            insertAll(inventoryHandler, new ItemStack(Items.BIRCH_PLANKS, 64));
        } else {
            insertAll(inventoryHandler, new ItemStack(Items.BIRCH_PLANKS, 64));
            insertAll(inventoryHandler, new ItemStack(Items.STICK, 64));
            insertAll(inventoryHandler, new ItemStack(Items.COAL, 64));
            insertAll(inventoryHandler, new ItemStack(Items.BIRCH_LOG, 16));
        }
        saveInventoryIfPresent(inventoryHandler);
        // Persistence is requested again after filling; this call is optional like the earlier
        // one.
        invokeIfPresent(wrapper, "setPersistent", boolean.class, true);
        Method getBackpack = wrapperClass.getMethod("getBackpack");
        // The wrapper's stack is copied, and that copy is what gets validated, placed in the
        // inventory and sent to the client.
        ItemStack preparedBackpack = ((ItemStack) getBackpack.invoke(wrapper)).copy();
        PrecraftAcceleratorMod.LOGGER.info("PCA debug generated backpack stack tag={} upgradeFingerprint={} inventoryFingerprint={}",
                preparedBackpack.getTag(),
                handlerFingerprint(upgradeHandler),
                handlerFingerprint(inventoryHandler));
        // Storage is written before the checks, which each build a fresh wrapper from the copied
        // stack and read it back.
        persistDebugBackpackStorage(preparedBackpack, inventoryHandler);
        if (!preparedBackpackHasCraftingUpgrade(preparedBackpack)) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug generated backpack validation failed: final stack does not contain crafting upgrade stackTag={}",
                    preparedBackpack.getTag());
            return false;
        }
        if (!preparedBackpackHasExpectedInventory(preparedBackpack)) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug generated backpack validation failed: final stack storage does not contain expected inventory stackTag={}",
                    preparedBackpack.getTag());
            return false;
        }
        // Selects hotbar slot 0 on the server and places the backpack there, so it is in the main
        // hand when used below.
        player.getInventory().selected = 0;
        player.getInventory().items.set(0, preparedBackpack);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        // Container id -2 targets the player's inventory slot directly on the client, and the
        // second packet selects hotbar slot 0 there. Together they keep the client in step with
        // the server-side changes.
        player.connection.send(new ClientboundContainerSetSlotPacket(-2, 0, 0, preparedBackpack.copy()));
        player.connection.send(new ClientboundSetCarriedItemPacket(0));
        PrecraftAcceleratorMod.LOGGER.info("PCA debug prepared sophisticated backpack in {} for player {} selectedSlot=0 selectedStack={} tag={}",
                levelName, player.getGameProfile().getName(), preparedBackpack, preparedBackpack.getTag());
        // With openBackpackMenu false, it returns true with the backpack in hand and no menu open.
        if (!openBackpackMenu) {
            PrecraftAcceleratorMod.LOGGER.info("PCA debug prepared one sophisticated backpack for strict player-flow test; menu left closed for manual right-click open");
            return true;
        }

        // Calls the item's use method as a main-hand right-click would; its result is ignored, and
        // the open menu is read back from the player.
        preparedBackpack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        PrecraftAcceleratorMod.LOGGER.info("PCA debug opened sophisticated backpack menu={} containerId={}",
                player.containerMenu.getClass().getName(),
                player.containerMenu.containerId);
        // Switches to the crafting tab before checking that the crafting upgrade is active in the
        // now-open menu.
        openFirstSophisticatedCraftingTab(player);
        SophisticatedBackpacksCompat.UpgradePresence presence = SophisticatedBackpacksCompat.upgradePresence(player.containerMenu, SophisticatedGridAdapter.craftingContainer(player.containerMenu).orElse(null), true);
        // A failed presence check returns false even though the backpack menu is already open.
        if (!presence.valid()) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug generated backpack validation failed after open: crafting upgrade is not active status={} count={} fingerprint={}",
                    presence.status(), presence.craftingUpgradeCount(), presence.upgradeFingerprint());
            return false;
        }
        // The automatic transfer runs only after the menu opened and the crafting upgrade was
        // confirmed active.
        if (runAutoTransfer) {
            runAutoSophisticatedTransferTest(player);
        } else {
            PrecraftAcceleratorMod.LOGGER.info("PCA debug prepared sophisticated backpack and left crafting grid empty for client JEI click test menu={} containerId={}",
                    player.containerMenu.getClass().getName(),
                    player.containerMenu.containerId);
        }
        return true;
    }

    /**
     * Empties every inventory slot holding a Sophisticated backpack and logs how many were
     * removed; it marks the inventory changed even when none were found.
     */
    private static void removeExistingDebugBackpacks(ServerPlayer player) {
        int removed = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isSophisticatedBackpackStack(stack)) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
                removed++;
            }
        }
        player.getInventory().setChanged();
        PrecraftAcceleratorMod.LOGGER.info("PCA debug removed existing sophisticated backpacks before single-backpack test player={} removed={}",
                player.getGameProfile().getName(), removed);
    }

    /**
     * Matches any item in the sophisticatedbackpacks namespace whose path ends in "backpack", so
     * every id of that form counts; an empty stack never matches.
     */
    private static boolean isSophisticatedBackpackStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "sophisticatedbackpacks".equals(id.getNamespace()) && id.getPath().endsWith("backpack");
    }

    /**
     * Rebuilds a wrapper from the final stack and scans its upgrade slots, returning true at the
     * first crafting upgrade. Any exception, including a missing reflective method, is logged and
     * gives false.
     */
    private static boolean preparedBackpackHasCraftingUpgrade(ItemStack backpack) {
        try {
            Object wrapper = backpackWrapper(backpack);
            IItemHandler upgradeHandler = (IItemHandler) wrapper.getClass().getMethod("getUpgradeHandler").invoke(wrapper);
            PrecraftAcceleratorMod.LOGGER.info("PCA debug final backpack validation upgrade slots={} fingerprint={}",
                    upgradeHandler.getSlots(), handlerFingerprint(upgradeHandler));
            for (int slot = 0; slot < upgradeHandler.getSlots(); slot++) {
                if (SophisticatedInventorySource.isCraftingUpgrade(upgradeHandler.getStackInSlot(slot))) {
                    return true;
                }
            }
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug final backpack validation failed unexpectedly", exception);
            return false;
        }
        return false;
    }

    /**
     * Checks for item and count substrings in the handler fingerprint. For example,
     * "[0:minecraft:stickx3, 1:minecraft:birch_planksx64]" passes the stick-recursion check. The
     * default check requires only 64 sticks and 64 coal, so planks and logs are not verified. Any
     * exception gives false.
     */
    private static boolean preparedBackpackHasExpectedInventory(ItemStack backpack) {
        try {
            Object wrapper = backpackWrapper(backpack);
            IItemHandler inventoryHandler = (IItemHandler) wrapper.getClass().getMethod("getInventoryHandler").invoke(wrapper);
            String fingerprint = handlerFingerprint(inventoryHandler);
            PrecraftAcceleratorMod.LOGGER.info("PCA debug final backpack validation inventory slots={} fingerprint={}",
                    inventoryHandler.getSlots(), fingerprint);
            if (DEV_STICK_RECURSION_TEST) {
                return fingerprint.contains("minecraft:stickx3") && fingerprint.contains("minecraft:birch_planksx64");
            }
            return fingerprint.contains("minecraft:stickx64") && fingerprint.contains("minecraft:coalx64");
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug final backpack inventory validation failed unexpectedly", exception);
            return false;
        }
    }

    /**
     * Calls the static fromStack method reflectively; a missing class or method throws to the
     * caller.
     */
    private static Object backpackWrapper(ItemStack backpack) throws Exception {
        return Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper")
                .getMethod("fromStack", ItemStack.class)
                .invoke(null, backpack);
    }

    /**
     * Finds the first upgrade container, in the map's iteration order, whose key is an Integer and
     * whose value implements the crafting container interface, then makes it the open tab. Every
     * entry examined is logged. A menu of another type, a non-map result or no crafting entry each
     * log and return without changes.
     */
    private static void openFirstSophisticatedCraftingTab(ServerPlayer player) {
        try {
            Class<?> storageMenuClass = Class.forName("net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase");
            if (!storageMenuClass.isInstance(player.containerMenu)) {
                PrecraftAcceleratorMod.LOGGER.info("PCA debug sophisticated crafting tab skipped: current menu is {}", player.containerMenu.getClass().getName());
                return;
            }
            Method getUpgradeContainers = storageMenuClass.getMethod("getUpgradeContainers");
            Object value = getUpgradeContainers.invoke(player.containerMenu);
            if (!(value instanceof Map<?, ?> containers)) {
                PrecraftAcceleratorMod.LOGGER.info("PCA debug sophisticated crafting tab skipped: getUpgradeContainers returned {}", value == null ? "null" : value.getClass().getName());
                return;
            }
            Class<?> craftingContainerClass = Class.forName("net.p3pp3rf1y.sophisticatedcore.common.gui.ICraftingContainer");
            Optional<Integer> craftingKey = Optional.empty();
            for (Map.Entry<?, ?> entry : containers.entrySet()) {
                Object container = entry.getValue();
                boolean crafting = container != null && craftingContainerClass.isInstance(container);
                PrecraftAcceleratorMod.LOGGER.info("PCA debug sophisticated upgrade container key={} class={} crafting={}",
                        entry.getKey(),
                        container == null ? "null" : container.getClass().getName(),
                        crafting);
                if (crafting && entry.getKey() instanceof Integer key) {
                    craftingKey = Optional.of(key);
                    break;
                }
            }
            if (craftingKey.isEmpty()) {
                PrecraftAcceleratorMod.LOGGER.info("PCA debug sophisticated crafting tab not found among {} upgrade containers", containers.size());
                return;
            }
            Method setOpenTabId = storageMenuClass.getMethod("setOpenTabId", int.class);
            setOpenTabId.invoke(player.containerMenu, craftingKey.get());
            // Sends the menu state to the client after the tab change.
            player.containerMenu.broadcastChanges();
            PrecraftAcceleratorMod.LOGGER.info("PCA debug opened sophisticated crafting upgrade tab key={} menu={} containerId={}",
                    craftingKey.get(),
                    player.containerMenu.getClass().getName(),
                    player.containerMenu.containerId);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug failed to open sophisticated crafting tab", exception);
        }
    }

    /**
     * Looks up the vanilla torch crafting recipe and hands it to the transfer bridge for the
     * player's open menu. The request gets a new random UUID, and false is passed as the fourth
     * argument. A missing recipe only logs; any exception from the transfer is logged as a
     * failure.
     */
    private static void runAutoSophisticatedTransferTest(ServerPlayer player) {
        try {
            ResourceLocation recipeId = new ResourceLocation("minecraft", "torch");
            RecipeHolder<CraftingRecipe> recipe = RecipeAccess.crafting(player.server.getRecipeManager(), recipeId).orElse(null);
            if (recipe == null) {
                PrecraftAcceleratorMod.LOGGER.info("PCA debug auto sophisticated transfer skipped: torch recipe unavailable");
                return;
            }
            UUID requestId = UUID.randomUUID();
            SophisticatedTransferBridge.transfer(player,
                    recipeId,
                    recipe.value(),
                    false,
                    player.containerMenu.containerId,
                    requestId);
            PrecraftAcceleratorMod.LOGGER.info("PCA debug auto sophisticated transfer success request={} menu={} containerId={}",
                    requestId,
                    player.containerMenu.getClass().getName(),
                    player.containerMenu.containerId);
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug auto sophisticated transfer failed", exception);
        }
    }

    /**
     * Inserts a copy of the stack slot by slot until nothing remains, committing each insert
     * because simulate is false. For example, 64 sticks with 16 free in slot 0 leaves 48, and slot
     * 1 takes the rest. Whatever no slot accepts is discarded.
     */
    private static void insertAll(IItemHandler handler, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
            remaining = handler.insertItem(slot, remaining, false);
        }
    }

    /**
     * Only a public no-argument saveInventory is found, because getMethod ignores non-public
     * methods.
     */
    private static void saveInventoryIfPresent(IItemHandler handler) {
        try {
            Method saveInventory = handler.getClass().getMethod("saveInventory");
            saveInventory.invoke(handler);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The method is optional; a missing or failing call is ignored.
        }
    }

    /**
     * Copies the handler's contents tag into backpack storage under the stack's contentsUuid, so
     * stored data matches what was inserted. It is skipped with a warning when the stack has no
     * contentsUuid or the handler exposes no contents tag. The stored tag is a copy, separate from
     * the handler's own tag.
     */
    private static void persistDebugBackpackStorage(ItemStack backpack, IItemHandler inventoryHandler) {
        if (backpack.isEmpty() || backpack.getTag() == null || !backpack.getTag().hasUUID("contentsUuid")) {
            PrecraftAcceleratorMod.LOGGER.warn("PCA debug backpack storage persistence skipped: no contentsUuid tag={}", backpack.getTag());
            return;
        }
        try {
            // Saving first lets the handler write its current slots into the contents tag read on
            // the next line.
            saveInventoryIfPresent(inventoryHandler);
            CompoundTag contents = handlerContentsNbt(inventoryHandler);
            if (contents == null) {
                PrecraftAcceleratorMod.LOGGER.warn("PCA debug backpack storage persistence skipped: handler had no contentsNbt");
                return;
            }
            UUID uuid = backpack.getTag().getUUID("contentsUuid");
            Class<?> storageClass = Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage");
            Object storage = storageClass.getMethod("get").invoke(null);
            Method setBackpackContents = storageClass.getMethod("setBackpackContents", UUID.class, CompoundTag.class);
            setBackpackContents.invoke(storage, uuid, contents.copy());
            PrecraftAcceleratorMod.LOGGER.info("PCA debug persisted generated backpack storage uuid={} keys={} inventoryFingerprint={}",
                    uuid,
                    contents.getAllKeys(),
                    handlerFingerprint(inventoryHandler));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA debug backpack storage persistence failed", exception);
        }
    }

    /**
     * Searches the handler's class and its superclasses for a field named contentsNbt, whatever
     * its access level. It returns null when no class declares the field or the value is not a
     * CompoundTag. An access failure propagates as a checked exception.
     */
    private static CompoundTag handlerContentsNbt(IItemHandler handler) throws ReflectiveOperationException {
        Class<?> current = handler.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField("contentsNbt");
                field.setAccessible(true);
                Object value = field.get(handler);
                return value instanceof CompoundTag tag ? tag : null;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Lists each non-empty slot as slot, registry id, "x" and count inside List brackets, or
     * "empty" when every slot is empty. For example, 64 sticks in slot 0 give
     * "[0:minecraft:stickx64]", the format the inventory check searches.
     */
    private static String handlerFingerprint(IItemHandler handler) {
        List<String> values = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                values.add(slot + ":" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + "x" + stack.getCount());
            }
        }
        return values.isEmpty() ? "empty" : values.toString();
    }

    /**
     * Uses the translation key rather than the registry id, so 3 sticks appear as
     * "item.minecraft.stickx3".
     */
    private static String describeStack(ItemStack stack) {
        return stack.isEmpty() ? "empty" : stack.getDescriptionId() + "x" + stack.getCount();
    }

    /**
     * Immutable countdown entry; tick returns a new record with one tick fewer and the same label.
     */
    private record ScheduledMenuAudit(int ticks, String label) {
        ScheduledMenuAudit tick() {
            return new ScheduledMenuAudit(this.ticks - 1, this.label);
        }
    }

    /**
     * getMethod needs the exact parameter types, so int.class matches an int parameter and
     * Method.invoke unboxes the argument. A missing method or a call that throws is ignored.
     */
    private static void invokeIfPresent(Object target, String methodName, Class<?> parameterType, Object argument) {
        try {
            target.getClass().getMethod(methodName, parameterType).invoke(target, argument);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The method is optional; a missing or failing call is ignored.
        }
    }

    private static void invokeIfPresent(Object target, String methodName, Class<?> firstParameterType, Object firstArgument,
                                        Class<?> secondParameterType, Object secondArgument) {
        try {
            target.getClass().getMethod(methodName, firstParameterType, secondParameterType).invoke(target, firstArgument, secondArgument);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The method is optional; a missing or failing call is ignored.
        }
    }

    private static void invokeIfPresent(Object target, String methodName) {
        try {
            target.getClass().getMethod(methodName).invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The method is optional; a missing or failing call is ignored.
        }
    }

    /**
     * Audits Sophisticated storage for the player and reports three counts: all records, watched
     * records, and records with at least one reference. The record count is the command result.
     * IOException gets the audit-failed message; any other exception gets the generic failure.
     */
    private static int auditSophisticatedStorages(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            SophisticatedStorageAudit.AuditResult result = SophisticatedStorageAudit.audit(source.getServer(), player);
            SophisticatedStorageAudit.logAudit(result);
            long watched = result.records().stream()
                    .filter(SophisticatedStorageAudit.StorageRecord::watched)
                    .count();
            long referenced = result.records().stream()
                    .filter(record -> !record.references().isEmpty())
                    .count();
            source.sendSuccess(() -> Component.translatable(
                    "precraft_accelerator.message.debug_sophisticated_storage_audit",
                    result.records().size(),
                    watched,
                    referenced), false);
            return result.records().size();
        } catch (IOException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated storage audit failed", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_storage_audit_failed"));
            return 0;
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated storage audit failed unexpectedly", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.failed"));
            return 0;
        }
    }

    /**
     * Parses the UUID text, builds a recovery preview for it and logs the preview, then reports
     * the action to the player. Any IllegalArgumentException, including one thrown inside preview,
     * is reported with the bad-UUID message. The summary log line keeps only the first 8
     * candidates.
     */
    private static int previewSophisticatedRecovery(CommandSourceStack source, String oldUuidText) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            UUID oldUuid = UUID.fromString(oldUuidText);
            SophisticatedStorageAudit.RecoveryPreview preview = SophisticatedStorageAudit.preview(source.getServer(), player, oldUuid);
            SophisticatedStorageAudit.logCandidates(preview.candidates());
            PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated recovery preview oldUuid={} oldRecord={} currentRecord={} references={} candidates={} action={} file={}",
                    oldUuid,
                    preview.oldRecord(),
                    preview.currentRecord(),
                    preview.references(),
                    preview.candidates().stream().limit(8L).toList(),
                    preview.action(),
                    preview.storageFile());
            source.sendSuccess(() -> Component.translatable(
                    "precraft_accelerator.message.debug_sophisticated_recovery_preview",
                    oldUuid.toString(),
                    preview.action()), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_recovery_bad_uuid"));
            return 0;
        } catch (IOException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated recovery preview failed", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_storage_audit_failed"));
            return 0;
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated recovery preview failed unexpectedly", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.failed"));
            return 0;
        }
    }

    /**
     * Passes the player's open menu to compareAndSave and reports its status. IOException gets the
     * audit-failed message, and anything else gets the generic failure.
     */
    private static int compareSophisticatedStorage(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            SophisticatedStorageAudit.CompareResult result = SophisticatedStorageAudit.compareAndSave(source.getServer(), player, player.containerMenu);
            SophisticatedStorageAudit.logCompare(result);
            source.sendSuccess(() -> Component.translatable(
                    "precraft_accelerator.message.debug_sophisticated_storage_compare",
                    result.status()), false);
            return 1;
        } catch (IOException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated storage compare failed", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_storage_audit_failed"));
            return 0;
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated storage compare failed unexpectedly", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.failed"));
            return 0;
        }
    }

    /**
     * Works like the UUID preview but lets the audit pick the current record itself, so there is
     * no parse step and no bad-UUID case.
     */
    private static int previewCurrentSophisticatedRecovery(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            SophisticatedStorageAudit.RecoveryPreview preview = SophisticatedStorageAudit.previewCurrent(source.getServer(), player);
            SophisticatedStorageAudit.logCandidates(preview.candidates());
            PrecraftAcceleratorMod.LOGGER.info("PCA sophisticated recovery preview current oldRecord={} currentRecord={} references={} candidates={} action={} file={}",
                    preview.oldRecord(),
                    preview.currentRecord(),
                    preview.references(),
                    preview.candidates().stream().limit(8L).toList(),
                    preview.action(),
                    preview.storageFile());
            source.sendSuccess(() -> Component.translatable(
                    "precraft_accelerator.message.debug_sophisticated_recovery_preview_current",
                    preview.action()), false);
            return 1;
        } catch (IOException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated current recovery preview failed", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_storage_audit_failed"));
            return 0;
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated current recovery preview failed unexpectedly", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.failed"));
            return 0;
        }
    }

    /**
     * Logs all recovery candidates and returns their count as the command result, which is 0 both
     * when there are none and when the lookup fails.
     */
    private static int listSophisticatedCandidates(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            List<SophisticatedStorageAudit.Candidate> candidates = SophisticatedStorageAudit.candidates(source.getServer(), player);
            SophisticatedStorageAudit.logCandidates(candidates);
            source.sendSuccess(() -> Component.translatable(
                    "precraft_accelerator.message.debug_sophisticated_recovery_candidates",
                    candidates.size()), false);
            return candidates.size();
        } catch (IOException exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated recovery candidates failed", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.debug_sophisticated_storage_audit_failed"));
            return 0;
        } catch (Exception exception) {
            PrecraftAcceleratorMod.LOGGER.error("PCA sophisticated recovery candidates failed unexpectedly", exception);
            source.sendFailure(Component.translatable("precraft_accelerator.message.failed"));
            return 0;
        }
    }
}
