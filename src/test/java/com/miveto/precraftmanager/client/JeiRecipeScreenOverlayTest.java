/*
 * Checks the precraft buttons drawn on JEI's recipe screen: where they render, their tooltip, when
 * they are left out, how clicks on them are consumed, and that they stop reacting once the screen
 * closes. Buttons are found in the render log by the BUTTON prefix. The text after " at " in each
 * line gives the button's position and size.
 */
package com.miveto.precraftmanager.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miveto.precraftmanager.TestGame;

import java.util.List;

import mezz.jei.gui.recipes.RecipesGui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;

class JeiRecipeScreenOverlayTest {
    /**
     * The drawing line for the enabled button texture. Every render line for a precraft button
     * starts with it.
     */
    private static final String BUTTON = "blit jei:textures/jei/atlas/gui/button_enabled.png";

    private Game game;

    @BeforeEach
    void setUp() {
        game = TestGame.reset();
    }

    private List<String> buttons() {
        // render() returns one text line per drawing call. Only lines that start with the button
        // texture count as buttons.
        return game.render().stream().filter(line -> line.startsWith(BUTTON)).toList();
    }

    /** The centre of the first precraft button, from "blit ... at x,y size wxh". */
    private int[] firstButtonCentre() {
        String[] at = buttons().get(0).split(" at ")[1].split(" size ");
        String[] xy = at[0].split(",");
        String[] size = at[1].split("x");
        // Integer halving finds the centre. For example, "273,51 size 13x13" gives 273 + 6 = 279
        // and 51 + 6 = 57.
        return new int[] {Integer.parseInt(xy[0]) + Integer.parseInt(size[0]) / 2, Integer.parseInt(xy[1]) + Integer.parseInt(size[1]) / 2};
    }

    @Test
    void eachRecipeGetsAButtonAboveItsBookmarkWithTheTooltip() {
        game.openInventory();
        game.showRecipes(new ItemStack(Items.STICK));

        List<String> buttons = buttons();

        // Two stick recipes, each with its button one bookmark-height above its bookmark (x 273).
        assertEquals(List.of(BUTTON + " at 273,51 size 13x13", BUTTON + " at 273,121 size 13x13"), buttons);
        int[] centre = firstButtonCentre();
        // Hovering at the button centre, followed by a fresh render, must produce a tooltip line
        // with the precraft text.
        game.hover(centre[0], centre[1]);
        assertTrue(game.render().stream().anyMatch(line -> line.startsWith("tooltip") && line.contains("Precraft missing intermediates")));
    }

    @Test
    void noButtonsWhenTheOpenMenuHasNoGrid() {
        // This menu has no slots, so the overlay finds no grid and draws no buttons, even though
        // JEI is showing torch recipes.
        game.openMenu(new SimpleMenuProvider((id, inventory, player) -> new AbstractContainerMenu(id) {
            @Override
            public ItemStack quickMoveStack(Player menuPlayer, int index) {
                return ItemStack.EMPTY;
            }
        }, Component.literal("Chest")));
        game.showRecipes(new ItemStack(Items.TORCH));

        assertEquals(List.of(), buttons());
    }

    @Test
    void clicksOnAButtonNeverReachJeiAndARepeatWithinTheCooldownIsSwallowed() {
        game.give(new ItemStack(Items.STICK, 3));
        game.give(new ItemStack(Items.OAK_PLANKS, 2));
        game.openCraftingTable();
        game.showRecipes(new ItemStack(Items.LADDER));
        int[] centre = firstButtonCentre();

        // The answer "mod" means the mod's handler consumed the click. The second click also
        // returns "mod" but starts nothing, since only one started message appears.
        assertEquals("mod", game.click(centre[0], centre[1], false));
        assertEquals("mod", game.click(centre[0], centre[1], false));

        // An empty lastClick shows that JEI itself received neither click.
        assertEquals("", ((RecipesGui) game.minecraft.screen).lastClick);
        assertEquals(List.of("Precraft started: 1 steps for 1 craft(s)"), game.player.receivedMessages);
        game.ticks(12);
    }

    @Test
    void closingTheScreenDropsItsButtons() {
        game.openCraftingTable();
        game.showRecipes(new ItemStack(Items.LADDER));
        int[] centre = firstButtonCentre();
        // Keeps a reference to the JEI screen so an event can be aimed at it after it closes.
        Screen jei = game.minecraft.screen;

        game.closeScreen();

        // Posts a press at the old button centre straight onto the NeoForge bus. Because the press
        // is not cancelled, the overlay no longer holds buttons for the closed screen.
        ScreenEvent.MouseButtonPressed.Pre press = NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(jei, centre[0], centre[1], 0));
        assertFalse(press.isCanceled());
    }
}
