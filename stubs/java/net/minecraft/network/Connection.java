// Stand-in for Minecraft 1.20.4's Connection: the integrated connection between client and server.
// It carries custom payloads (a channel name and the bytes written for it) to the other side and
// knows the channels the other side registered, with their versions, as the login handshake told.
package net.minecraft.network;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;

public class Connection {
    private final Map<ResourceLocation, String> remoteChannels;
    private final BiConsumer<ResourceLocation, byte[]> remote;

    public Connection(Map<ResourceLocation, String> remoteChannels, BiConsumer<ResourceLocation, byte[]> remote) {
        this.remoteChannels = Map.copyOf(remoteChannels);
        this.remote = remote;
    }

    /** The version of the named channel on the other side, or null when it has no such channel. */
    public String remoteChannelVersion(ResourceLocation channel) {
        return remoteChannels.get(channel);
    }

    /** Sends a custom payload; the other side drops one for a channel it does not have. */
    public void send(ResourceLocation channel, byte[] payload) {
        if (remoteChannels.containsKey(channel)) {
            remote.accept(channel, payload.clone());
        }
    }
}
