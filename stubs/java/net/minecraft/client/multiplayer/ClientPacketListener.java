// Stand-in for Minecraft 1.20.4's ClientPacketListener: the client's end of the connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
