package com.miveto.precraftmanager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Game;

/**
 * The game every test shares: the host stand-in loads the mod once per test JVM, in a world named
 * "PCA14 tests". reset() leaves it with no screen, no open menu, an empty inventory, no chat and the mouse at 0,0.
 */
public final class TestGame {
    private TestGame() {
    }

    public static synchronized Game get() {
        Game game = Game.running();
        if (game == null) {
            try {
                game = Game.start(Files.createTempDirectory("pca-game"), "PCA14 tests", true);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return game;
    }

    public static Game reset() {
        Game game = get();
        game.closeScreen();
        game.minecraft.setScreen(null);
        game.player.closeContainer();
        game.ticks(2);
        game.player.getInventory().clearContent();
        game.player.receivedMessages.clear();
        game.hover(0, 0);
        return game;
    }

    /**
     * Runs the start in a new JVM with the given -D options and start options, feeds it the
     * script and returns what it printed.
     */
    public static String runStart(List<String> jvmOptions, List<String> options, String script) {
        try {
            Path gameDirectory = Files.createTempDirectory("pca-start");
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
            command.addAll(jvmOptions);
            command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.HostStart", "--game-dir", gameDirectory.toString()));
            command.addAll(options);
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor(60, TimeUnit.SECONDS);
            return output;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
    }
}
