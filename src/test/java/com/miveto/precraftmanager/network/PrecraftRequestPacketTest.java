/*
 * Tests PrecraftRequestPacket on the wire and on the server. Wire tests encode into a
 * FriendlyByteBuf and decode a fresh buffer. Server tests send the packet through
 * ModNetwork.sendToServer in a game reset before each test, then read the chat messages the player
 * received.
 */
package com.miveto.precraftmanager.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miveto.precraftmanager.TestGame;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;

class PrecraftRequestPacketTest {
    private static final ResourceLocation LADDER = new ResourceLocation("minecraft", "ladder");

    private Game game;

    @BeforeEach
    void setUp() {
        game = TestGame.reset();
    }

    /**
     * Decodes from a new buffer built from toByteArray(), so only the written bytes carry over to
     * the decoded packet.
     */
    private static PrecraftRequestPacket roundTrip(PrecraftRequestPacket packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        PrecraftRequestPacket.encode(packet, buffer);
        return PrecraftRequestPacket.decode(new FriendlyByteBuf(buffer.toByteArray()));
    }

    @Test
    void encodeThenDecodeGivesAnEqualPacketUpToTheAdapterIdLimit() {
        // 128 characters is the longest adapter id that round-trips. At 129 the encode side
        // already throws IllegalArgumentException; if decode were reached instead, it would throw
        // IllegalStateException, as the hand-written buffer below shows.
        for (String adapterId : List.of("minecraft", "a".repeat(128))) {
            PrecraftRequestPacket packet = new PrecraftRequestPacket(LADDER, true, 300, UUID.randomUUID(), adapterId);
            assertEquals(packet, roundTrip(packet));
        }
        PrecraftRequestPacket tooLong = new PrecraftRequestPacket(LADDER, false, 1, UUID.randomUUID(), "a".repeat(129));
        assertThrows(IllegalArgumentException.class, () -> roundTrip(tooLong));
        // The fields are written by hand in the packet's order, with the id's write limit raised
        // to 129, so an over-long id reaches decode.
        FriendlyByteBuf written = new FriendlyByteBuf().writeResourceLocation(LADDER).writeBoolean(false).writeVarInt(1).writeUUID(UUID.randomUUID());
        written.writeUtf("a".repeat(129), 129);
        assertThrows(IllegalStateException.class, () -> PrecraftRequestPacket.decode(new FriendlyByteBuf(written.toByteArray())));
    }

    /**
     * The single tick lets the server handle the request before the caller asserts anything.
     */
    private void send(ResourceLocation recipe, int containerId) {
        ModNetwork.sendToServer(new PrecraftRequestPacket(recipe, false, containerId, UUID.randomUUID(), "minecraft"));
        game.tick();
    }

    @Test
    void serverCraftsTheMissingSticksOneStepPerTick() {
        game.give(new ItemStack(Items.STICK, 3));
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        game.openCraftingTable();

        // A ladder takes 7 sticks. With 3 in stock, one craft of the 2 planks makes 4 more (3 + 4
        // = 7), which is done within the send's tick. The next tick reports 3 ladders ready.
        send(LADDER, game.player.containerMenu.containerId);
        assertEquals(List.of("Precraft started: 1 steps for 1 craft(s)"), game.player.receivedMessages);
        assertEquals(List.of(new ItemStack(Items.STICK, 7).toString()), game.player.getInventory().items.stream()
                .filter(stack -> !stack.isEmpty()).map(ItemStack::toString).toList());
        game.tick();

        assertEquals("Precraft complete: ready for 1 craft(s), 3 item(s)", game.player.receivedMessages.get(1));
    }

    @Test
    void staleContainerIsCancelledAndARunningTaskMakesTheNextRequestBusy() {
        game.give(new ItemStack(Items.STICK, 3));
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        game.openCraftingTable();
        int containerId = game.player.containerMenu.containerId;

        // An id one past the open menu's counts as a closed container and is cancelled. Of the two
        // matching requests, the second arrives while the first is still running and is refused as
        // busy.
        send(LADDER, containerId + 1);
        send(LADDER, containerId);
        send(LADDER, containerId);

        assertEquals(List.of("Precraft cancelled: the container was closed", "Precraft started: 1 steps for 1 craft(s)",
                "A precraft is already running", "Precraft complete: ready for 1 craft(s), 3 item(s)"), game.player.receivedMessages);
    }
}
