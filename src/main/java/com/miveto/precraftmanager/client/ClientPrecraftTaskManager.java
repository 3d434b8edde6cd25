/*
 * Starts precraft runs from the client and drives the one run that may be active. start checks the
 * player and open menu, detects a crafting grid and resolves the recipe. It then either plans
 * locally and stores a ClientPrecraftTask, or, for grids that need third-party transfer, sends a
 * request packet to the server or falls back to a client-only task. The static task field is the
 * only shared state: start declines to begin another run while it is set, and onClientTick
 * advances it at the end of each client tick, clearing it when tick reports completion. The
 * logging helpers record menu, grid and slot details when detection or planning fails.
 */
package com.miveto.precraftmanager.client;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedBackpacksCompat;
import com.miveto.precraftmanager.network.ModNetwork;
import com.miveto.precraftmanager.network.PrecraftRequestPacket;
import com.miveto.precraftmanager.server.GridAccess;
import com.miveto.precraftmanager.server.InventorySnapshot;
import com.miveto.precraftmanager.server.InventorySource;
import com.miveto.precraftmanager.server.PlanException;
import com.miveto.precraftmanager.server.PrecraftPlan;
import com.miveto.precraftmanager.server.PrecraftPlanner;
import com.miveto.precraftmanager.server.RecipeAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.TickEvent;

/**
 * Registered on the client event bus only, so the tick handler below never runs on a dedicated
 * server.
 */
@Mod.EventBusSubscriber(modid = "precraft_accelerator", value = Dist.CLIENT)
public final class ClientPrecraftTaskManager {
    /**
     * Holds the single active run. It is assigned by start and startClientOnlyTask, and in this
     * class it is cleared only by onClientTick once the task's tick returns true.
     */
    private static ClientPrecraftTask task;

    private ClientPrecraftTaskManager() {
    }

    /**
     * Returns true when a task was stored, a server request was sent, or a run is already active.
     * Returns false when there is no player or level, the container is unsupported, the recipe is
     * unknown, or planning throws.
     */
    public static boolean start(ResourceLocation recipeId, boolean craftMaximum) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return false;
        }
        // A busy state still returns true, even though nothing new starts and the running task is
        // left untouched.
        if (task != null) {
            minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.busy"), false);
            return true;
        }

        var gridOpt = GridAccess.forMenu(minecraft.player.containerMenu);
        // When the default lookup fails on a Sophisticated storage menu, a second lookup with the
        // flag set to true is tried. A match there goes straight to the server-transfer path with
        // the reason storage-menu-grid-recovery.
        if (gridOpt.isEmpty()) {
            if (SophisticatedBackpacksCompat.isStorageMenu(minecraft.player.containerMenu)) {
                var recoveredGrid = GridAccess.forMenu(minecraft.player.containerMenu, true);
                if (recoveredGrid.isPresent()) {
                    return startThirdPartyTransfer(minecraft, recipeId, craftMaximum, recoveredGrid.get(), "storage-menu-grid-recovery");
                }
            }
            logConciseFailure("unsupported-container", minecraft.player.containerMenu);
            minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.container_unsupported"), false);
            return false;
        }
        PrecraftAcceleratorMod.LOGGER.info("PCA grid detected: menu={} first={} size={}x{} result={} recipeBook={}",
                minecraft.player.containerMenu.getClass().getName(),
                gridOpt.get().firstSlot(), gridOpt.get().width(), gridOpt.get().height(), gridOpt.get().resultSlot(), gridOpt.get().recipeBookPlacement());

        // The recipe is resolved only after grid detection, so an unsupported container is
        // reported before an unknown recipe.
        var recipe = RecipeAccess.crafting(minecraft.level.getRecipeManager(), recipeId).orElse(null);
        if (recipe == null) {
            minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.unsupported_recipe"), false);
            return false;
        }
        CraftingRecipe craftingRecipe = recipe.value();

        try {
            GridAccess grid = gridOpt.get();
            // Grids that need third-party transfer skip the local snapshot and planning;
            // startThirdPartyTransfer looks the recipe up again itself.
            if (grid.requiresThirdPartyTransfer()) {
                return startThirdPartyTransfer(minecraft, recipeId, craftMaximum, grid, "grid-detected");
            }

            // The snapshot and the per-type source counts only feed the log lines below. The
            // planner receives just the player and the grid.
            var snapshot = InventorySnapshot.fromMenu(minecraft.player.containerMenu, minecraft.player.getInventory(), grid);
            var inventorySources = InventorySource.collect(minecraft.player.containerMenu, grid, minecraft.player);
            long playerSlots = inventorySources.stream().filter(entry -> entry.sourceType() == InventorySource.SourceType.PLAYER_INVENTORY).count();
            long containerSlots = inventorySources.stream().filter(entry -> entry.sourceType() == InventorySource.SourceType.OPEN_MENU_CONTAINER).count();
            long sophisticatedSlots = inventorySources.stream().filter(entry -> entry.sourceType() == InventorySource.SourceType.SOPHISTICATED_STORAGE).count();
            PrecraftAcceleratorMod.LOGGER.info("PCA inventory snapshot: menu={} gridSlots={} result={} uniqueStacks={} totalItems={} playerSourceSlots={} containerSourceSlots={} sophisticatedSourceSlots={}",
                    minecraft.player.containerMenu.getClass().getName(), grid.gridSlots(), grid.resultSlot(),
                    snapshot.uniqueStackCount(), snapshot.totalItemCount(), playerSlots, containerSlots, sophisticatedSlots);
            // The index also advances for empty ingredients, so a logged index matches the
            // ingredient's position in the recipe list. For example, a logged index 2 means the
            // third entry even when the first is empty.
            int ingredientIndex = 0;
            for (Ingredient ingredient : craftingRecipe.getIngredients()) {
                if (!ingredient.isEmpty()) {
                    PrecraftAcceleratorMod.LOGGER.info("PCA recipe ingredient {} available={} choices={}",
                            ingredientIndex, snapshot.count(ingredient), describeIngredientChoices(ingredient));
                }
                ingredientIndex++;
            }
            // plan throws PlanException when the craft cannot be planned. The catch below reports
            // it, and task stays null, so the next start is not blocked.
            PrecraftPlan plan = new PrecraftPlanner(minecraft.player, grid).plan(recipe, craftMaximum);
            PrecraftAcceleratorMod.LOGGER.info("PCA client plan ready recipe={} craftMaximum={} finalExecutions={} steps={}",
                    recipeId, craftMaximum, plan.finalExecutions(), plan.steps().stream().map(step -> step.recipeId() + "x" + step.runs()).toList());
            // The task records the containerId of the menu open at this moment, together with the
            // plan and the grid.
            task = new ClientPrecraftTask(minecraft.player.containerMenu.containerId, plan, grid);
            minecraft.player.displayClientMessage(Component.translatable(
                    craftMaximum ? "precraft_accelerator.message.started_max" : "precraft_accelerator.message.started",
                    plan.steps().size(), plan.finalExecutions()), false);
            return true;
        } catch (PlanException exception) {
            // The exception's own message text is folded into the logged reason, and the same
            // component is shown to the player.
            logConciseFailure("plan-exception:" + exception.component().getString(), minecraft.player.containerMenu);
            minecraft.player.displayClientMessage(exception.component(), false);
            return false;
        }
    }

    /**
     * Shared by the storage-menu recovery path in start and by grids that report
     * requiresThirdPartyTransfer. It decides between a client-only task and a server request.
     */
    private static boolean startThirdPartyTransfer(Minecraft minecraft, ResourceLocation recipeId, boolean craftMaximum, GridAccess grid, String reason) {
        Optional<RecipeHolder<CraftingRecipe>> recipe = RecipeAccess.crafting(minecraft.level.getRecipeManager(), recipeId);
        if (recipe.isEmpty()) {
            minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.unsupported_recipe"), false);
            return false;
        }
        var connection = minecraft.getConnection();
        // A missing client connection is passed to serverMode as null rather than skipped.
        ModNetwork.ServerMode mode = ModNetwork.serverMode(connection == null ? null : connection.getConnection());
        if (mode == ModNetwork.ServerMode.CLIENT_ONLY_MODE) {
            PrecraftAcceleratorMod.LOGGER.info("PCA CLIENT_ONLY_MODE active: adapter={} recipe={} craftMaximum={} reason={} menu={} containerId={} hasMenuBackedGrid={}",
                    grid.adapterId(), recipeId, craftMaximum, reason, minecraft.player.containerMenu.getClass().getName(),
                    minecraft.player.containerMenu.containerId, grid.hasMenuBackedGrid());
            // Without server support only grids backed by menu slots can be filled through client clicks
            if (grid.hasMenuBackedGrid()) {
                // Menu-backed grids in client-only mode get a locally planned task, just like
                // ordinary grids in start.
                return startClientOnlyTask(minecraft, recipeId, recipe.get(), craftMaximum, grid, "third-party-menu-backed");
            }
            minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.container_server_clicks_unsupported"), false);
            return false;
        }
        // On any mode other than CLIENT_ONLY_MODE, a fresh random request ID goes with the packet,
        // and the packet's adapter field is set to the Sophisticated Backpacks adapter ID
        // constant.
        UUID requestId = UUID.randomUUID();
        PrecraftAcceleratorMod.LOGGER.info(
                "PCA sending third-party server request: adapter={} request={} containerId={} recipe={} craftMaximum={} reason={}",
                SophisticatedBackpacksCompat.ADAPTER_ID, requestId, minecraft.player.containerMenu.containerId, recipeId, craftMaximum, reason);
        ModNetwork.sendToServer(new PrecraftRequestPacket(recipeId, craftMaximum, minecraft.player.containerMenu.containerId,
                requestId, SophisticatedBackpacksCompat.ADAPTER_ID));
        // No local task is stored on this path, so onClientTick has nothing to advance for a
        // server-side request, and start will not report busy for it.
        return true;
    }

    /**
     * Follows the same planning and task setup as the local branch of start, but without the
     * snapshot and ingredient logging. Its log lines and failure reason carry the client-only
     * labels.
     */
    private static boolean startClientOnlyTask(Minecraft minecraft, ResourceLocation recipeId,
                                               RecipeHolder<CraftingRecipe> recipe, boolean craftMaximum, GridAccess grid, String reason) {
        try {
            PrecraftPlan plan = new PrecraftPlanner(minecraft.player, grid).plan(recipe, craftMaximum);
            PrecraftAcceleratorMod.LOGGER.info(
                    "PCA client-only plan ready reason={} recipe={} craftMaximum={} finalExecutions={} steps={} mode=CLIENT_ONLY_MODE",
                    reason, recipeId, craftMaximum, plan.finalExecutions(),
                    plan.steps().stream().map(step -> step.recipeId() + "x" + step.runs()).toList());
            task = new ClientPrecraftTask(minecraft.player.containerMenu.containerId, plan, grid);
            minecraft.player.displayClientMessage(Component.translatable(
                    craftMaximum ? "precraft_accelerator.message.started_max" : "precraft_accelerator.message.started",
                    plan.steps().size(), plan.finalExecutions()), false);
            return true;
        } catch (PlanException exception) {
            logConciseFailure("client-only-plan-exception:" + exception.component().getString(), minecraft.player.containerMenu);
            minecraft.player.displayClientMessage(exception.component(), false);
            return false;
        }
    }

    /**
     * A one-line failure summary. The grid lookup passes false explicitly, and the adapter is
     * logged as "none" when nothing matches.
     */
    private static void logConciseFailure(String reason, AbstractContainerMenu menu) {
        String screen = Minecraft.getInstance().screen == null ? "null" : Minecraft.getInstance().screen.getClass().getName();
        var gridOpt = GridAccess.forMenu(menu, false);
        PrecraftAcceleratorMod.LOGGER.info("PCA menu concise diagnostic [{}]: screen={} menu={} containerId={} slots={} gridMatched={} adapter={}",
                reason, screen, menu.getClass().getName(), menu.containerId, menu.slots.size(),
                gridOpt.isPresent(), gridOpt.map(GridAccess::adapterId).orElse("none"));
    }

    /**
     * A full dump of the menu and each slot, reusing one grid lookup for every slot's flags.
     */
    static void logMenuDiagnostic(String reason, AbstractContainerMenu menu) {
        String screen = Minecraft.getInstance().screen == null ? "null" : Minecraft.getInstance().screen.getClass().getName();
        var gridOpt = GridAccess.forMenu(menu);
        PrecraftAcceleratorMod.LOGGER.info("PCA menu diagnostic [{}]: screen={} menu={} containerId={} slots={}",
                reason, screen, menu.getClass().getName(), menu.containerId, menu.slots.size());
        gridOpt.ifPresentOrElse(grid -> PrecraftAcceleratorMod.LOGGER.info(
                        "PCA grid diagnostic: inputs={} actualSlots={} width={} height={} result={} recipeBook={} adapter={} transferMode={}",
                        grid.gridSlots(),
                        grid.actualSlots().size(),
                        grid.width(),
                        grid.height(),
                        grid.resultSlot(),
                        grid.recipeBookPlacement(),
                        grid.adapterId(),
                        grid.transferMode()),
                () -> PrecraftAcceleratorMod.LOGGER.info("PCA grid diagnostic: no grid adapter matched"));
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.getSlot(i);
            GridAccess detectedGrid = gridOpt.orElse(null);
            boolean gridInput = detectedGrid != null && detectedGrid.isGridSlot(i);
            // && binds tighter than ||, so a slot counts as a result either when it is the
            // detected grid's result slot or when isLikelyResultSlot accepts it, even with no grid
            // detected.
            boolean result = detectedGrid != null && detectedGrid.resultSlot() == i || GridAccess.isLikelyResultSlot(slot);
            boolean playerInventory = GridAccess.isPlayerInventorySlot(slot);
            // A slot is treated as a container source only if it is not a player, grid input or
            // result slot and exclusionReason returns an empty string for it.
            boolean containerInventory = !playerInventory && !gridInput && !result && InventorySource.exclusionReason(slot, Minecraft.getInstance().player).isEmpty();
            String exclusion = InventorySource.exclusionReason(slot, Minecraft.getInstance().player);
            PrecraftAcceleratorMod.LOGGER.info(
                    "PCA slot {} class={} container={} containerSlot={} x={} y={} item={} count={} mayPlaceCobble={} mayPickup={} playerInventory={} containerInventory={} inputSlot={} outputSlot={} resultLike={} exclusion={}",
                    i,
                    slot.getClass().getName(),
                    slot.container.getClass().getName(),
                    slot.getContainerSlot(),
                    slot.x,
                    slot.y,
                    slot.getItem().getDescriptionId(),
                    slot.getItem().getCount(),
                    slot.mayPlace(new ItemStack(Items.COBBLESTONE)),
                    Minecraft.getInstance().player != null && slot.mayPickup(Minecraft.getInstance().player),
                    playerInventory,
                    containerInventory,
                    gridInput,
                    result,
                    GridAccess.isLikelyResultSlot(slot),
                    exclusion);
        }
    }

    /**
     * Caps the list for logging. Once eight names are collected, "..." is appended and the loop
     * stops. With ten choices the log shows eight names plus "...", and with exactly eight choices
     * the marker still appears.
     */
    private static String describeIngredientChoices(Ingredient ingredient) {
        List<String> names = new ArrayList<>();
        for (ItemStack stack : ingredient.getItems()) {
            names.add(stack.getDescriptionId());
            if (names.size() >= 8) {
                names.add("...");
                break;
            }
        }
        return names.toString();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the task advances once per client tick, and it does
        // nothing while no run is active.
        if (event.phase != TickEvent.Phase.END || task == null) {
            return;
        }
        // tick returning true means the run is finished, and clearing the field here lets start
        // accept a new run.
        if (task.tick(Minecraft.getInstance())) {
            task = null;
        }
    }
}
