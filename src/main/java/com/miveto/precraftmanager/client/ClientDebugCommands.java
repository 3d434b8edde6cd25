/*
 * Adds the client-only command "pca debug menu". It writes a diagnostic of the player's open menu
 * to the log. It then reports in chat either the detected crafting grid's first slot, width,
 * height and result slot, or a message that no grid was found.
 */
package com.miveto.precraftmanager.client;

import com.mojang.brigadier.CommandDispatcher;
import com.miveto.precraftmanager.PrecraftAcceleratorMod;
import com.miveto.precraftmanager.server.GridAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@Mod.EventBusSubscriber(modid = PrecraftAcceleratorMod.MODID, value = Dist.CLIENT)
public final class ClientDebugCommands {
    /**
     * Never instantiated; the class only holds static event handlers.
     */
    private ClientDebugCommands() {
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("pca")
                .then(Commands.literal("debug")
                        .then(Commands.literal("menu")
                                .executes(context -> dumpMenu()))));
    }

    /**
     * Returns 0 when there is no player, so the command counts as failed. Otherwise it returns 1
     * whether or not a grid was found.
     */
    private static int dumpMenu() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return 0;
        }
        // The log entry is written before grid detection, so it exists even when detection yields
        // nothing.
        ClientPrecraftTaskManager.logMenuDiagnostic("manual-command", minecraft.player.containerMenu);
        GridAccess.forMenu(minecraft.player.containerMenu).ifPresentOrElse(
                grid -> minecraft.player.displayClientMessage(Component.translatable(
                        "precraft_accelerator.message.debug_menu_grid",
                        grid.firstSlot(),
                        grid.width(),
                        grid.height(),
                        grid.resultSlot()
                ), false),
                () -> minecraft.player.displayClientMessage(Component.translatable("precraft_accelerator.message.debug_menu_no_grid"), false)
        );
        return 1;
    }
}
