// The start: a console in place of the game window. It starts the host stand-in (Game) and reads
// one command per line. Options: --world <name> (default "New World"), --game-dir <folder>
// (default run/), --server-without-mod, --permission <level>; -Dpca.dev.* properties pass through.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Turns console lines into chat commands or calls on Game, in place of the game's keyboard and
 * mouse input, and stops at quit or at the end of input.
 */
public final class HostStart {
    private static final String HELP = """
            Commands:
              /<command>               chat command (client commands first, then the server's)
              give <item> [count]      e.g. give minecraft:stick 3
              clear                    empty the inventory
              open inventory|crafting_table|backpack   (backpack: the one in hand)
              open rs_grid|rs_grid_pattern   Refined Storage crafting grid (a pattern grid is not one)
              jei <item>               JEI's recipes for the item
              screen                   what the last frame drew
              click <x> <y> [shift]    left click (posts the mouse event, then the screen gets it)
              hover <x> <y>            move the mouse there and render a frame
              close                    close the screen
              tick [n]                 run n ticks (each renders a frame)
              slots                    the open menu's slots and carried stack
              suggest <partial>        tab completion for a command
              save                     save the world
              quit""";

    private HostStart() {
    }

    public static void main(String[] args) throws Exception {
        String world = "New World";
        Path gameDirectory = Path.of("run");
        boolean serverHasMod = true;
        int permission = 4;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--world" -> world = args[++i];
                case "--game-dir" -> gameDirectory = Path.of(args[++i]);
                case "--server-without-mod" -> serverHasMod = false;
                case "--permission" -> permission = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Game game = Game.start(gameDirectory, world, serverHasMod);
        game.setPermissionLevel(permission);
        System.out.println("Started world \"" + world + "\"" + (serverHasMod ? "" : " on a server without the mod") + ". Type help for commands.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            // Trailing spaces stay: "suggest /pca recover sophisticated_preview " completes the next word.
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.strip().equals("quit")) {
                break;
            }
            try {
                run(game, line);
            } catch (RuntimeException exception) {
                System.out.println("Error: " + exception);
            }
        }
        game.quit();
    }

    private static void run(Game game, String line) throws Exception {
        if (line.startsWith("/")) {
            game.chat(line);
            return;
        }
        String[] words = line.split(" +");
        switch (words[0]) {
            case "help" -> System.out.println(HELP);
            case "give" -> game.give(new ItemStack(item(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1));
            case "clear" -> game.player.getInventory().clearContent();
            case "open" -> {
                switch (words[1]) {
                    case "inventory" -> game.openInventory();
                    case "crafting_table" -> game.openCraftingTable();
                    case "rs_grid", "rs_grid_pattern" -> game.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inventory, player) ->
                            new com.refinedmods.refinedstorage.container.GridContainerMenu(id, inventory, words[1].equals("rs_grid")
                                    ? com.refinedmods.refinedstorage.container.GridContainerMenu.GridType.CRAFTING
                                    : com.refinedmods.refinedstorage.container.GridContainerMenu.GridType.PATTERN),
                            net.minecraft.network.chat.Component.literal("Grid")));
                    // The held item's use method is called directly, skipping the game's
                    // right-click path, which first posts NeoForge's RightClickItem event, and a
                    // mod can cancel it there.
                    case "backpack" -> game.player.getMainHandItem().getItem().use(game.player.level(), game.player,
                            net.minecraft.world.InteractionHand.MAIN_HAND);
                    default -> System.out.println("Unknown menu " + words[1]);
                }
            }
            case "jei" -> game.showRecipes(new ItemStack(item(words[1])));
            case "screen" -> {
                System.out.println("Screen: " + (game.minecraft.screen == null ? "none" : game.minecraft.screen.getClass().getName()));
                game.lastFrame().forEach(drawn -> System.out.println("  " + drawn));
            }
            case "click" -> System.out.println("Click taken by: "
                    + game.click(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words.length > 3 && words[3].equals("shift")));
            case "hover" -> {
                game.hover(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                game.render();
            }
            case "close" -> game.closeScreen();
            case "tick" -> game.ticks(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "slots" -> printSlots(game.player.containerMenu);
            case "suggest" -> System.out.println("Suggestions: " + game.suggest(line.substring("suggest ".length())));
            case "save" -> game.server.saveEverything(false, true, false);
            default -> System.out.println("Unknown command; type help");
        }
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(id));
        if (item == Items.AIR) {
            throw new IllegalArgumentException("Unknown item " + id);
        }
        return item;
    }

    private static void printSlots(AbstractContainerMenu menu) {
        System.out.println("Menu " + menu.getClass().getSimpleName() + " #" + menu.containerId + ", carried: " + menu.getCarried());
        List<Slot> slots = menu.slots;
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).hasItem()) {
                System.out.println("  slot " + i + ": " + slots.get(i).getItem());
            }
        }
    }
}
