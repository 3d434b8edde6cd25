// Stand-in for Sophisticated Backpacks' BackpackStorage: the server's backpack contents by UUID, saved
// with the world to <world>/data/sophisticatedbackpacks.dat as data.backpackContents[] of
// {uuid int[4], contents}, and read back from that file when the server first asks for it.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Unlike the mod's class, a SavedData kept by the server's data storage, this stub reads its own
 * file on first get and hands the server a save callback.
 */
public class BackpackStorage {
    private static final String NAME = "sophisticatedbackpacks";
    private static BackpackStorage instance;

    private final Map<UUID, CompoundTag> backpackContents = new LinkedHashMap<>();

    private BackpackStorage() {
    }

    /** The running server's storage. */
    public static synchronized BackpackStorage get() {
        if (instance == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            instance = new BackpackStorage();
            instance.load(server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(NAME + ".dat"));
            server.registerSavedData(NAME, instance::save);
        }
        return instance;
    }

    public CompoundTag getOrCreateBackpackContents(UUID uuid) {
        return backpackContents.computeIfAbsent(uuid, key -> new CompoundTag());
    }

    public void setBackpackContents(UUID uuid, CompoundTag contents) {
        backpackContents.put(uuid, contents);
    }

    private void load(Path file) {
        if (!Files.exists(file)) {
            return;
        }
        try {
            ListTag entries = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data")
                    .getList("backpackContents", Tag.TAG_COMPOUND);
            for (int i = 0; i < entries.size(); i++) {
                backpackContents.put(entries.getCompound(i).getUUID("uuid"), entries.getCompound(i).getCompound("contents"));
            }
        } catch (IOException exception) {
            // A read error fails the first get here, whereas Minecraft's data storage logs the
            // error and goes on with empty data.
            throw new UncheckedIOException(exception);
        }
    }

    private CompoundTag save() {
        ListTag entries = new ListTag();
        backpackContents.forEach((uuid, contents) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("uuid", uuid);
            entry.put("contents", contents.copy());
            entries.add(entry);
        });
        CompoundTag data = new CompoundTag();
        data.put("backpackContents", entries);
        return data;
    }
}
