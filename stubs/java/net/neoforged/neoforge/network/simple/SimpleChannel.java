// Stand-in for NeoForge 1.20.4's SimpleChannel: messages registered by index with an encoder,
// decoder and consumer. A message is written (index, then the encoder's fields) into a
// FriendlyByteBuf whose bytes the connection carries; the receiving side reads the index, decodes
// the message and runs a main-thread consumer on its server thread at the next tick.
package net.neoforged.neoforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.NetworkDirection;
import net.neoforged.neoforge.network.NetworkEvent;

public class SimpleChannel {
    private final ResourceLocation name;
    private final String protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();
    private final Map<Integer, MessageBuilder<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion, Predicate<String> clientAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
    }

    public String protocolVersion() {
        return protocolVersion;
    }

    /** True when the other side of the client's connection registered this channel with a version this client accepts. */
    public boolean isRemotePresent(Connection connection) {
        String remoteVersion = connection.remoteChannelVersion(name);
        return remoteVersion != null && clientAcceptedVersions.test(remoteVersion);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index);
    }

    /** Encodes the message and sends it over the client's connection to the server. */
    @SuppressWarnings("unchecked")
    public <M> void sendToServer(M message) {
        MessageBuilder<M> builder = (MessageBuilder<M>) byType.get(message.getClass());
        if (builder == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeVarInt(builder.index);
        builder.encoder.accept(message, buffer);
        Minecraft.getInstance().getConnection().getConnection().send(name, buffer.toByteArray());
    }

    /** The server's side: decodes a payload from the sender and runs its consumer (stand-in only). */
    public void receive(byte[] payload, ServerPlayer sender) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(payload);
        MessageBuilder<?> builder = byIndex.get(buffer.readVarInt());
        if (builder != null) {
            builder.handle(buffer, sender);
        }
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, NetworkEvent.Context> consumer;

        private MessageBuilder(Class<M> type, int index) {
            this.type = type;
            this.index = index;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The consumer runs on the main (server) thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, NetworkEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            byType.put(type, this);
            byIndex.put(index, this);
        }

        private void handle(FriendlyByteBuf buffer, ServerPlayer sender) {
            M message = decoder.apply(buffer);
            sender.getServer().execute(() -> consumer.accept(message, new NetworkEvent.Context(sender)));
        }
    }
}
