/*
 * Keeps at most one running precraft task per player on the server, and moves each task forward
 * once per server tick. A start request is turned away if the player already has a task or a
 * request in flight. Otherwise its request id is reserved, the open menu and recipe are checked,
 * and then either a backpack transfer runs at once or a plan is built and stored as a task. The
 * END-phase tick handler calls each task's tick method. It drops tasks whose player has left or
 * that report they are done, and frees the request id along with them.
 */
package com.miveto.precraftmanager.server;

import com.miveto.precraftmanager.compat.sophisticated.SophisticatedBackpacksCompat;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedTransferBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.TickEvent;

public final class PrecraftTaskManager {
    /**
     * Keyed by player UUID. While an entry exists, that player's request id in ACTIVE_REQUESTS
     * stays reserved.
     */
    private static final Map<UUID, PrecraftTask> TASKS = new HashMap<>();
    /**
     * Player UUID to the request id currently being started or running as a task. This blocks
     * duplicate starts even before a task exists.
     */
    private static final Map<UUID, UUID> ACTIVE_REQUESTS = new HashMap<>();

    private PrecraftTaskManager() {
    }

    public static void start(ServerPlayer player, ResourceLocation recipeId, boolean craftMaximum) {
        // Binds the request to whatever menu is open now, with a fresh random request id and the
        // "minecraft" adapter id, so it never takes the backpack path.
        start(player, recipeId, craftMaximum, player.containerMenu.containerId, UUID.randomUUID(), "minecraft");
    }

    public static void start(
        ServerPlayer player,
        ResourceLocation recipeId,
        boolean craftMaximum,
        int expectedContainerId,
        UUID requestId,
        String adapterId
    ) {
        if (TASKS.containsKey(player.getUUID())) {
            player.displayClientMessage(Component.translatable("precraft_accelerator.message.busy"), false);
            return;
        }
        UUID activeRequest = ACTIVE_REQUESTS.get(player.getUUID());
        if (activeRequest != null) {
            player.displayClientMessage(Component.translatable("precraft_accelerator.message.busy"), false);
            return;
        }
        // Reserved before any work, so a second start for the same player during startLocked gets
        // the busy message.
        ACTIVE_REQUESTS.put(player.getUUID(), requestId);
        try {
            startLocked(player, recipeId, craftMaximum, expectedContainerId, requestId, adapterId);
        } finally {
            // The reservation survives only if startLocked stored a task. Early returns, the
            // backpack path (which never stores a task) and thrown exceptions all release it, so a
            // failed start does not leave the player stuck as busy.
            if (!TASKS.containsKey(player.getUUID())) {
                ACTIVE_REQUESTS.remove(player.getUUID());
            }
        }
    }

    private static void startLocked(
        ServerPlayer player,
        ResourceLocation recipeId,
        boolean craftMaximum,
        int expectedContainerId,
        UUID requestId,
        String adapterId
    ) {
        // Drops requests made against a menu that is no longer open. For example, a request for
        // container 3 while the player now has container 0 open is cancelled.
        if (player.containerMenu.containerId != expectedContainerId) {
            player.displayClientMessage(Component.translatable("precraft_accelerator.message.cancelled_container_closed"), false);
            return;
        }
        Optional<RecipeHolder<CraftingRecipe>> recipe = RecipeAccess.crafting(player.server.getRecipeManager(), recipeId);
        if (recipe.isEmpty()) {
            player.displayClientMessage(Component.translatable("precraft_accelerator.message.unsupported_recipe"), false);
            return;
        }
        var craftingRecipe = RecipeAccess.value(recipe.get());
        // Backpack requests are handed to the transfer bridge and finish here. No task is stored,
        // and a PlanException becomes a chat message.
        if (SophisticatedBackpacksCompat.ADAPTER_ID.equals(adapterId)) {
            try {
                SophisticatedTransferBridge.transfer(player, recipeId, craftingRecipe, craftMaximum, expectedContainerId, requestId);
            } catch (PlanException exception) {
                player.displayClientMessage(exception.component(), false);
            }
            return;
        }
        Optional<GridAccess> gridAccess = GridAccess.forMenu(player.containerMenu);
        if (gridAccess.isEmpty()) {
            player.displayClientMessage(Component.translatable("precraft_accelerator.message.container_unsupported"), false);
            return;
        }
        try {
            GridAccess grid = gridAccess.get();
            PrecraftPlan plan = new PrecraftPlanner(player, grid).plan(recipe.get(), craftMaximum);
            // Stores the current container id, which equals expectedContainerId after the check
            // above. The start message reports the number of plan steps and the final execution
            // count.
            TASKS.put(player.getUUID(), new PrecraftTask(player.containerMenu.containerId, plan, grid));
            player.displayClientMessage(Component.translatable(
                craftMaximum ? "precraft_accelerator.message.started_max" : "precraft_accelerator.message.started",
                plan.steps().size(),
                plan.finalExecutions()
            ), false);
        } catch (PlanException exception) {
            player.displayClientMessage(exception.component(), false);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, only in the END phase, and returns early when no tasks exist.
        if (event.phase != TickEvent.Phase.END || TASKS.isEmpty()) {
            return;
        }
        // An explicit iterator lets entries be removed while looping without a
        // ConcurrentModificationException.
        var iterator = TASKS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // Drop the task when its player is gone or the task reports it is done
            if (player == null || entry.getValue().tick(player)) {
                iterator.remove();
                // Freeing the request id with the task lets the player start again.
                ACTIVE_REQUESTS.remove(entry.getKey());
            }
        }
    }
}
