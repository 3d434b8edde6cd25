/*
 * Checks SophisticatedStorageAudit against a backpack storage file written straight into the
 * world's data folder. writeStorageFile lays down three storages, and hold puts a backpack naming
 * one of them in hotbar slot 0. candidates scores the stored entries by evidence and conflicts.
 * preview chooses a recovery action from an old id and the record of the backpack currently held.
 */
package com.miveto.precraftmanager.compat.sophisticated;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miveto.precraftmanager.TestGame;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.p3pp3rf1y.sophisticatedbackpacks.SophisticatedBackpacks;

import org.junit.jupiter.api.Test;

import standin.Game;

public class SophisticatedStorageAuditTest {
    public static final UUID WATCHED = UUID.fromString("3492c73a-c0ee-46f7-b6bd-c94b3c292e49");
    /**
     * Small fixed ids, distinct from WATCHED, for the empty storage and the planks-only storage.
     */
    public static final UUID EMPTY = new UUID(0, 1);
    public static final UUID PLANKS = new UUID(0, 2);

    /**
     * Writes the world's backpack storage file: the watched storage (coal, sticks, a crafting
     * upgrade with coal in its grid), an empty one and one with planks only.
     */
    public static Path writeStorageFile(Game game) throws IOException {
        ItemStack upgrade = new ItemStack(SophisticatedBackpacks.CRAFTING_UPGRADE);
        // Coal in the upgrade's craftingInventory is what the audit reads as craft matrix history.
        upgrade.getOrCreateTag().put("craftingInventory", items(new ItemStack(Items.COAL)));
        CompoundTag watched = new CompoundTag();
        watched.put("inventory", items(new ItemStack(Items.COAL, 64), new ItemStack(Items.STICK, 8)));
        watched.put("upgradeInventory", items(upgrade));
        CompoundTag planks = new CompoundTag();
        planks.put("inventory", items(new ItemStack(Items.BIRCH_PLANKS, 5)));
        ListTag entries = new ListTag();
        entries.add(entry(WATCHED, watched));
        entries.add(entry(EMPTY, new CompoundTag()));
        entries.add(entry(PLANKS, planks));
        CompoundTag data = new CompoundTag();
        data.put("backpackContents", entries);
        CompoundTag file = new CompoundTag();
        file.put("data", data);
        // The file goes at the world root under data/sophisticatedbackpacks.dat as compressed NBT,
        // wrapped in a "data" compound.
        Path path = game.server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("sophisticatedbackpacks.dat");
        NbtIo.writeCompressed(file, path);
        return path;
    }

    private static CompoundTag items(ItemStack... stacks) {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            // Each item is saved with its id and count, plus a Slot byte equal to its position in
            // the array.
            CompoundTag item = stacks[slot].save(new CompoundTag());
            item.putByte("Slot", (byte) slot);
            items.add(item);
        }
        CompoundTag inventory = new CompoundTag();
        inventory.put("Items", items);
        return inventory;
    }

    private static CompoundTag entry(UUID uuid, CompoundTag contents) {
        CompoundTag entry = new CompoundTag();
        entry.putUUID("uuid", uuid);
        entry.put("contents", contents);
        return entry;
    }

    /** Held in hotbar slot 0: a backpack stack that names the storage. */
    public static void hold(Game game, UUID storage) {
        ItemStack backpack = new ItemStack(SophisticatedBackpacks.BACKPACK);
        // contentsUuid links this backpack stack to the storage entry with the same uuid.
        backpack.getOrCreateTag().putUUID("contentsUuid", storage);
        game.player.getInventory().selected = 0;
        game.player.getInventory().items.set(0, backpack);
    }

    @Test
    void candidatesAreScoredByTheirEvidenceAndEmptyStoragesLeftOut() throws IOException {
        Game game = TestGame.reset();
        writeStorageFile(game);
        hold(game, WATCHED);

        List<SophisticatedStorageAudit.Candidate> candidates = SophisticatedStorageAudit.candidates(game.server, game.player);

        // The empty storage is left out. WATCHED ranks first with confidence 105 and PLANKS
        // follows with 10.
        assertEquals(List.of(WATCHED, PLANKS), candidates.stream().map(SophisticatedStorageAudit.Candidate::uuid).toList());
        assertEquals(List.of(105, 10), candidates.stream().map(SophisticatedStorageAudit.Candidate::confidence).toList());
        // The last evidence entry names the inventory list and index 0 where hold placed the
        // backpack that references WATCHED.
        assertEquals(List.of("non_empty_storage", "has_crafting_upgrade", "contains_runtime_target_items", "contains_precraft_result_items",
                "has_craft_matrix_history", "watched_uuid", "currently_referenced:inventory:0"), candidates.get(0).evidence());
        // The planks storage has no upgrade inventory, which is counted as a conflict.
        assertEquals(List.of("missing_crafting_upgrade"), candidates.get(1).conflicts());
    }

    @Test
    void previewActionsFollowTheOldThenTheCurrentRecord() throws IOException {
        Game game = TestGame.reset();
        writeStorageFile(game);

        // An old id with no entry in the file gives not found, whether or not a backpack is held.
        assertEquals("OLD_UUID_NOT_FOUND", SophisticatedStorageAudit.preview(game.server, game.player, new UUID(0, 9)).action());
        // With no backpack held, nothing references a current storage.
        assertEquals("NO_CURRENT_BACKPACK_REFERENCE", SophisticatedStorageAudit.preview(game.server, game.player, WATCHED).action());
        hold(game, EMPTY);
        assertEquals("OLD_UUID_NOT_FOUND", SophisticatedStorageAudit.preview(game.server, game.player, new UUID(0, 9)).action());
        // While the held backpack names the empty storage, a restore is offered, but only in the
        // recovery test.
        assertEquals("REFERENCE_RESTORE_POSSIBLE_IN_RECOVERY_TEST_ONLY", SophisticatedStorageAudit.preview(game.server, game.player, WATCHED).action());
        hold(game, PLANKS);
        // While the held backpack names the non-empty planks storage, the two would need merging,
        // which is only previewed.
        assertEquals("MERGE_REQUIRED_PREVIEW_ONLY", SophisticatedStorageAudit.preview(game.server, game.player, WATCHED).action());
    }
}
