/*
 * Checks the mod end to end by starting the host in a fresh JVM through TestGame.runStart. It
 * feeds the host a short script of console commands, then searches the captured output for the
 * expected log, chat and screenshot lines. Each assertion passes the whole output as its message,
 * so a failing check shows everything the run printed.
 */
package com.miveto.precraftmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PrecraftAcceleratorModTest {
    @Test
    void theHostLoadsTheModAndJeiHandsItsRuntimeToThePlugin() {
        // No JVM or start options are given. The script opens JEI's recipes for a torch, runs one
        // tick so the screen can open and the listener can attach, then quits.
        String output = TestGame.runStart(List.of(), List.of(), "jei minecraft:torch\ntick\nquit\n");

        assertTrue(output.contains("PCA public id precraft_accelerator loaded for Minecraft 1.20.4 NeoForge"), output);
        assertTrue(output.contains("PCA attached button listener to mezz.jei.gui.recipes.RecipesGui"), output);
    }

    @Test
    void devAutomationInAPca14WorldPreparesTheTableClicksThePrecraftButtonAndTakesScreenshots() {
        // The three -D flags turn on the dev automation: the vanilla workbench setup, the
        // automatic click on the JEI precraft button and the stick recursion case. The world
        // option gives the name that the debug line must report.
        String output = TestGame.runStart(
                List.of("-Dpca.dev.vanillaWorkbenchTest=true", "-Dpca.dev.autoJeiClickTest=true", "-Dpca.dev.stickRecursionTest=true"),
                List.of("--world", "PCA14 automation"), "tick 30\nquit\n");

        assertTrue(output.contains("PCA debug prepared vanilla workbench stick recursion test in PCA14 automation"), output);
        assertTrue(output.contains("[CHAT] Precraft complete: ready for 1 craft(s), 3 item(s)"), output);
        assertTrue(output.contains("pca-auto-jei-before-click.png -> Saved screenshot as pca-auto-jei-before-click.png"), output);
        assertTrue(output.contains("pca-auto-jei-after-click.png -> Saved screenshot as pca-auto-jei-after-click.png"), output);
    }
}
