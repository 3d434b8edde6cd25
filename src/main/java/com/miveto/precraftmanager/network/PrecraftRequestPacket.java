/*
 * Carries a crafting request from client to server: the recipe, whether to craft the maximum, the
 * open container id, a request id and an adapter id. On the server it is handed to the task
 * manager.
 */
package com.miveto.precraftmanager.network;

import com.miveto.precraftmanager.server.PrecraftTaskManager;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record PrecraftRequestPacket(
        ResourceLocation recipeId,
        boolean craftMaximum,
        int containerId,
        UUID requestId,
        String adapterId) {

    /**
     * Write order must match the read order in decode exactly; the adapter id is capped at 128
     * characters on both sides, so a longer string fails to encode or decode.
     */
    public static void encode(PrecraftRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeResourceLocation(packet.recipeId);
        buffer.writeBoolean(packet.craftMaximum);
        buffer.writeVarInt(packet.containerId);
        buffer.writeUUID(packet.requestId);
        buffer.writeUtf(packet.adapterId, 128);
    }

    public static PrecraftRequestPacket decode(FriendlyByteBuf buffer) {
        return new PrecraftRequestPacket(
                buffer.readResourceLocation(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readUUID(),
                buffer.readUtf(128));
    }

    public static void handle(PrecraftRequestPacket packet, ServerPlayer player) {
        // Requests that arrive without a sending player are dropped.
        if (player != null) {
            PrecraftTaskManager.start(player, packet.recipeId, packet.craftMaximum, packet.containerId, packet.requestId, packet.adapterId);
        }
    }
}
