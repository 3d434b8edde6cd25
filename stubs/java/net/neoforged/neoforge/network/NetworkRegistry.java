// Stand-in for NeoForge 1.20.4's NetworkRegistry: creates the named SimpleChannels of this side and
// finds them by name when a payload arrives for one.
package net.neoforged.neoforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        // The integrated server runs this same mod, so it always accepts the client's version; a
        // server without the mod has no channel at all (see standin.Game).
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get(), clientAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** The channels registered on this side with their protocol versions, as the handshake tells the other side (stand-in only). */
    public static Map<ResourceLocation, String> channelVersions() {
        Map<ResourceLocation, String> versions = new LinkedHashMap<>();
        CHANNELS.forEach((name, channel) -> versions.put(name, channel.protocolVersion()));
        return versions;
    }

    /** The channel of this side with that name, or null (stand-in only). */
    public static SimpleChannel channel(ResourceLocation name) {
        return CHANNELS.get(name);
    }
}
