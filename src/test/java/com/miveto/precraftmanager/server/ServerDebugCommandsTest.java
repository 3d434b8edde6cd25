/*
 * Drives the /pca debug and /pca recover chat commands and the dev start-up switches for
 * backpacks. Most tests reset the game, type commands with game.chat and read
 * player.receivedMessages. The dev tests instead launch a run with TestGame.runStart, passing JVM
 * properties, program arguments and console lines, and then search its output. The storage tests
 * share SophisticatedStorageAuditTest helpers that write a backpack storage file and put a
 * backpack with one of its UUID constants in the player's hand.
 */
package com.miveto.precraftmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveto.precraftmanager.TestGame;
import com.miveto.precraftmanager.compat.sophisticated.SophisticatedStorageAuditTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;

import org.junit.jupiter.api.Test;

import standin.Game;

class ServerDebugCommandsTest {
    @Test
    void setupBuildsTheBackpackOnItsCraftingTabOnlyInPca14Worlds() {
        Game game = TestGame.reset();
        game.chat("/pca debug setup_sophisticated_backpack");

        assertEquals(List.of("Debug backpack prepared"), game.player.receivedMessages);
        BackpackContainer menu = (BackpackContainer) game.player.containerMenu;
        // Tab 0 is the tab the setup leaves open. The occupied slots hold the stocked materials,
        // the backpack and its crafting upgrade.
        assertEquals(0, menu.getOpenTabId());
        assertEquals("[64 birch_planks, 64 stick, 64 coal, 16 birch_log, 1 backpack, 1 crafting_upgrade]",
                menu.slots.stream().filter(slot -> slot.hasItem()).map(slot -> slot.getItem().toString()).toList().toString());
        // A separate run in a world named "Other" gets the refusal instead. "quit" ends that run
        // so that its output can be searched.
        assertTrue(TestGame.runStart(List.of(), List.of("--world", "Other"), "/pca debug setup_sophisticated_backpack\nquit\n")
                .contains("[CHAT] Debug backpack setup only runs in a PCA14 test world"));
    }

    @Test
    void devAutomationTransfersTakesTheResultAndAudits() {
        // Both automation switches are on together. The 35 console ticks give the transfer, the
        // result pickup and the audit after JEI closes time to log.
        String output = TestGame.runStart(List.of("-Dpca.dev.autoSophisticatedTest=true", "-Dpca.dev.autoJeiRepeatClickTest=true"),
                List.of("--world", "PCA14 dev"), "tick 35\nquit\n");

        assertTrue(output.contains("[CHAT] Precraft complete: ready for 1 craft(s), 4 item(s)"), output);
        assertTrue(output.contains("PCA sophisticated identity guard armed"), output);
        assertTrue(output.contains("PCA dev repeat click test took sophisticated result before=item.minecraft.torchx4 remaining=empty"), output);
        assertTrue(output.contains("PCA dev repeat click audit after-jei-close"), output);
    }

    @Test
    void devPrepareOnlyLeavesTheBackpackClosedUntilOpened() {
        // The backpack menu stays closed until the console's "open backpack" line. After that, the
        // JEI focus for torch opens and the enabled button sprite is drawn at 273,51.
        String output = TestGame.runStart(List.of("-Dpca.dev.sophisticatedPrepareOnlyTest=true", "-Dpca.dev.autoJeiOpenOnly=true"),
                List.of("--world", "PCA14 dev"), "tick 3\nopen backpack\ntick 3\nscreen\nquit\n");

        assertTrue(output.contains("menu left closed for manual right-click open"), output);
        assertTrue(output.contains("PCA dev auto JEI click test opened JEI recipe focus for item.minecraft.torch"), output);
        assertTrue(output.contains("blit jei:textures/jei/atlas/gui/button_enabled.png at 273,51"), output);
    }

    @Test
    void storagesAuditCountsTheFileAndFailsWithoutIt() throws Exception {
        Game game = TestGame.reset();
        Path file = SophisticatedStorageAuditTest.writeStorageFile(game);
        SophisticatedStorageAuditTest.hold(game, SophisticatedStorageAuditTest.EMPTY);
        game.chat("/pca debug sophisticated_storages");
        // The first command reads the file written above. Deleting the file makes the second read
        // fail, which gives the error reply instead of counts.
        Files.delete(file);
        game.chat("/pca debug sophisticated_storages");

        assertEquals(List.of("Backpack storages: 3, watched 1, referenced 1", "Could not read the backpack storage file"), game.player.receivedMessages);
    }

    @Test
    void compareRecordsTheOpenBackpackAfterASaveAndNeedsOneOpen() {
        Game game = TestGame.reset();
        game.chat("/pca debug setup_sophisticated_backpack");
        // The save gives the compare a persisted copy to record against. After closeContainer no
        // backpack menu is open, so the second compare reports NO_LIVE_UUID.
        game.server.saveEverything(false, true, false);
        game.chat("/pca debug sophisticated_storage_compare");
        game.player.closeContainer();
        game.chat("/pca debug sophisticated_storage_compare");

        assertEquals(List.of("Debug backpack prepared", "Backpack storage compare: PERSISTENCE_COMPARE_RECORDED",
                "Backpack storage compare: NO_LIVE_UUID"), game.player.receivedMessages);
    }

    @Test
    void candidatesAndPreviewsAnswerFromTheFile() throws Exception {
        Game game = TestGame.reset();
        SophisticatedStorageAuditTest.writeStorageFile(game);
        SophisticatedStorageAuditTest.hold(game, SophisticatedStorageAuditTest.PLANKS);
        game.chat("/pca recover sophisticated_candidates");
        game.chat("/pca recover sophisticated_preview_current");
        game.chat("/pca recover sophisticated_preview " + SophisticatedStorageAuditTest.EMPTY);
        // An 8-character id does not parse as a UUID, so the command answers with the invalid-UUID
        // reply instead of a preview.
        game.chat("/pca recover sophisticated_preview 3492c73a");

        assertEquals(List.of("Recovery candidates: 2", "Recovery preview for the current backpack: MERGE_REQUIRED_PREVIEW_ONLY",
                "Recovery preview for 00000000-0000-0000-0000-000000000001: MERGE_REQUIRED_PREVIEW_ONLY", "That is not a valid UUID"),
                game.player.receivedMessages);
    }

    @Test
    void previewSuggestsTheHeldBackpackFirstAndLevelsBelowTwoSeeNoCommands() throws Exception {
        Game game = TestGame.reset();
        SophisticatedStorageAuditTest.writeStorageFile(game);
        SophisticatedStorageAuditTest.hold(game, SophisticatedStorageAuditTest.EMPTY);

        // The held backpack's UUID (EMPTY) is suggested ahead of the ids from the file; only the
        // first three suggestions are compared.
        assertEquals(List.of("00000000-0000-0000-0000-000000000001", "3492c73a-c0ee-46f7-b6bd-c94b3c292e49", "00000000-0000-0000-0000-000000000002"),
                game.suggest("/pca recover sophisticated_preview ").subList(0, 3));
        // At level 0 the pca nodes disappear from both suggestions and execution, so the command
        // reads as unknown. The finally block restores level 4 even when an assertion fails.
        game.setPermissionLevel(0);
        try {
            assertEquals(List.of(), game.suggest("/pca debug s"));
            game.chat("/pca debug sophisticated_storages");
            assertEquals(List.of("Unknown or incomplete command: pca debug sophisticated_storages"), game.player.receivedMessages);
        } finally {
            game.setPermissionLevel(4);
        }
    }
}
