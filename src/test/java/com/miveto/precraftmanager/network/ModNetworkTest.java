/*
 * Checks how ModNetwork.serverMode classifies a connection. The integrated connection of a freshly
 * reset game gives PCA_SERVER_PRESENT. Client-only mode results for a connection with no server
 * channels, for one listing precraft_accelerator:main at version "2", and for null.
 */
package com.miveto.precraftmanager.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miveto.precraftmanager.TestGame;

import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ModNetworkTest {
    @Test
    void serverModeFollowsTheServersChannel() {
        Connection integrated = TestGame.reset().minecraft.getConnection().getConnection();
        assertEquals(ModNetwork.ServerMode.PCA_SERVER_PRESENT, ModNetwork.serverMode(integrated));

        ResourceLocation channel = new ResourceLocation("precraft_accelerator", "main");
        // Even the precraft_accelerator:main name yields client-only mode when it is listed at
        // version "2", just as an empty channel map does.
        for (Map<ResourceLocation, String> serverChannels : java.util.List.of(Map.<ResourceLocation, String>of(), Map.of(channel, "2"))) {
            assertEquals(ModNetwork.ServerMode.CLIENT_ONLY_MODE, ModNetwork.serverMode(new Connection(serverChannels, (name, payload) -> { })));
        }
        assertEquals(ModNetwork.ServerMode.CLIENT_ONLY_MODE, ModNetwork.serverMode(null));
    }
}
