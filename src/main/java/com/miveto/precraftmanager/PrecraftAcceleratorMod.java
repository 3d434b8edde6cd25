/*
 * Mod entry point. The constructor hooks common setup on the mod bus and registers
 * PrecraftTaskManager on the game event bus. Common setup logs the mod id and queues network
 * registration through enqueueWork, which defers it to the main thread.
 */
package com.miveto.precraftmanager;

import com.mojang.logging.LogUtils;
import com.miveto.precraftmanager.network.ModNetwork;
import com.miveto.precraftmanager.server.PrecraftTaskManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(PrecraftAcceleratorMod.MODID)
public class PrecraftAcceleratorMod {
    public static final String MODID = "precraft_accelerator";
    public static final Logger LOGGER = LogUtils.getLogger();

    public PrecraftAcceleratorMod(IEventBus modEventBus) {
        modEventBus.addListener(this::commonSetup);
        // Registering the class object rather than an instance subscribes only its static handler
        // methods.
        NeoForge.EVENT_BUS.register(PrecraftTaskManager.class);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("PCA public id {} loaded for Minecraft 1.20.4 NeoForge", MODID);
        event.enqueueWork(ModNetwork::register);
    }
}
