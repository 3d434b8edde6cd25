/*
 * Sets up the mod's single network channel with its one client-to-server request message, sends
 * requests, and tells whether the peer on a connection has the same channel. register() must run
 * before sendToServer or isRemotePresent, since both use the static channel it assigns.
 */
package com.miveto.precraftmanager.network;

import com.miveto.precraftmanager.PrecraftAcceleratorMod;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.NetworkDirection;
import net.neoforged.neoforge.network.NetworkRegistry;
import net.neoforged.neoforge.network.simple.SimpleChannel;

public final class ModNetwork {
    private static final String PROTOCOL_VERSION = "1";
    private static SimpleChannel channel;

    private ModNetwork() {
    }

    public static void register() {
        // Both sides accept only an exact match of the version string, so changing it makes older
        // peers count as lacking the channel.
        channel = NetworkRegistry.newSimpleChannel(new ResourceLocation(PrecraftAcceleratorMod.MODID, "main"),
                () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
        // Message id 0 is bound to the request packet; its handler runs on the main thread and
        // receives the sending player.
        channel.messageBuilder(PrecraftRequestPacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PrecraftRequestPacket::encode)
                .decoder(PrecraftRequestPacket::decode)
                .consumerMainThread((packet, context) -> PrecraftRequestPacket.handle(packet, context.getSender()))
                .add();
        PrecraftAcceleratorMod.LOGGER.info("PCA network channel {} registered, protocol {}", PrecraftAcceleratorMod.MODID + ":main", PROTOCOL_VERSION);
    }

    public static void sendToServer(PrecraftRequestPacket packet) {
        channel.sendToServer(packet);
    }

    public static boolean isRemotePresent(Connection connection) {
        return connection != null && channel.isRemotePresent(connection);
    }

    public static ServerMode serverMode(Connection connection) {
        // A null connection always gives CLIENT_ONLY_MODE.
        return isRemotePresent(connection) ? ServerMode.PCA_SERVER_PRESENT : ServerMode.CLIENT_ONLY_MODE;
    }

    public enum ServerMode {
        PCA_SERVER_PRESENT,
        CLIENT_ONLY_MODE
    }
}
