// Stand-in for Minecraft 1.20.4's client (one integrated game): the player, level, game mode,
// screen and connection. setScreen posts NeoForge's Closing and Init.Post screen events.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private ClientPacketListener connection;
    private final SoundManager soundManager = new SoundManager();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Joins the world: the connection, level, player and game mode of the integrated client. */
    public void join(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.gameMode = new MultiPlayerGameMode(this, connection);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public void setScreen(Screen next) {
        Screen previous = screen;
        if (previous != null) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(previous));
            previous.removed();
        }
        // A null screen stays null here, whereas the game opens the title screen when no level is
        // loaded.
        screen = next;
        if (next != null) {
            // The screen gets a fixed size of 427 by 240, half the 854 by 480 target, whereas the
            // game uses the window's scaled GUI size.
            next.init(this, mainRenderTarget.width / 2, mainRenderTarget.height / 2);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(next));
        }
    }
}
