// Stand-in for NeoForge 1.20.4's NetworkEvent: only its Context, which a message consumer gets.
package net.neoforged.neoforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent a message to the server. */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}
