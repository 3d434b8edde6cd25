package com.miveto.precraftmanager.network;

import net.minecraft.network.Connection;

public final class ModNetwork {
    private ModNetwork() {
    }

    public static void register() {
    }

    public static void sendToServer(PrecraftRequestPacket packet) {
    }

    public static boolean isRemotePresent(Connection connection) {
        return false;
    }

    /**
     * Chooses PCA_SERVER_PRESENT only when isRemotePresent reports the remote side; otherwise it
     * chooses CLIENT_ONLY_MODE.
     */
    public static ServerMode serverMode(Connection connection) {
        return isRemotePresent(connection) ? ServerMode.PCA_SERVER_PRESENT : ServerMode.CLIENT_ONLY_MODE;
    }

    public enum ServerMode {
        PCA_SERVER_PRESENT,
        CLIENT_ONLY_MODE
    }
}
