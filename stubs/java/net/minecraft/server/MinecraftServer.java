// Stand-in for Minecraft 1.20.4's MinecraftServer (integrated): a named world in a folder, its
// recipes, its players and commands; work handed to it (execute) runs at its next tick; saving writes every registered saved-data file to
// <world>/data/<name>.dat.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final WorldData worldData;
    private final Path worldFolder;
    private final RecipeManager recipeManager = RecipeManager.loadFromClasspath();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel overworld;
    /** Saved data by file name (stand-in only), as the game's DimensionDataStorage holds it. */
    private final Map<String, Supplier<CompoundTag>> savedData = new LinkedHashMap<>();
    /** Work handed to the server thread, run at the next tick. */
    private final Queue<Runnable> pendingWork = new ConcurrentLinkedQueue<>();

    public MinecraftServer(String levelName, Path worldFolder) {
        this.worldData = new WorldData(levelName);
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(this);
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public void execute(Runnable work) {
        pendingWork.add(work);
    }

    public void tickServer() {
        for (Runnable work; (work = pendingWork.poll()) != null; ) {
            work.run();
        }
    }

    public void registerSavedData(String name, Supplier<CompoundTag> data) {
        savedData.put(name, data);
    }

    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        savedData.forEach((name, data) -> {
            CompoundTag file = new CompoundTag();
            file.put("data", data.get());
            file.putInt("DataVersion", 3700);
            try {
                NbtIo.writeCompressed(file, getWorldPath(LevelResource.ROOT).resolve("data").resolve(name + ".dat"));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
        return true;
    }
}
