// The host stand-in: plays NeoForge 1.20.4 for one integrated client and server. It reads
// META-INF/mods.toml, constructs the @Mod class with the mod bus, runs common setup and its enqueued
// work, registers the @Mod.EventBusSubscriber classes, hands the JEI runtime to @JeiPlugin classes,
// registers commands, logs the player in, and ticks, renders and clicks like the game.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.NetworkRegistry;

/**
 * Runs mod loading, command registration, login, ticks, frames and clicks on one thread with one
 * server player, unlike the game, where the integrated server ticks on its own thread and frames
 * are drawn apart from ticks; here each tick posts the server events, then the client events, then
 * renders exactly one frame.
 */
public final class Game {
    private static Game shared;

    public final MinecraftServer server;
    public final Minecraft minecraft;
    public final ServerPlayer player;
    public final JeiRuntimeStandIn jei = new JeiRuntimeStandIn();
    public final boolean serverHasMod;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final List<IModPlugin> jeiPlugins = new ArrayList<>();
    private int permissionLevel = 4;
    private int mouseX;
    private int mouseY;
    private GuiGraphics lastFrame = new GuiGraphics();

    private Game(Path gameDirectory, String worldName, boolean serverHasMod) {
        this.serverHasMod = serverHasMod;
        List<Class<?>> modClasses = ModScanner.loadModClasses();
        ModList.get().add("minecraft");
        ModList.get().add("neoforge");
        ModList.get().add("jei");
        ModList.get().add("refinedstorage");
        net.p3pp3rf1y.sophisticatedbackpacks.SophisticatedBackpacks.load().forEach(ModList.get()::add);
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> type : modClasses) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                ModList.get().add(mod.value());
                // A mod class here needs a constructor that takes only the mod bus, and a
                // no-argument one fails; FML also accepts no-argument constructors and injects
                // other types, such as the mod container and Dist.
                construct(type, modBus);
            }
        }
        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        setup.runEnqueuedWork();
        for (Class<?> type : modClasses) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }

        server = new MinecraftServer(worldName, gameDirectory.resolve("saves").resolve(worldName));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        minecraft = new Minecraft(gameDirectory.toFile());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        for (Class<?> type : modClasses) {
            if (hasAnnotation(type, JeiPlugin.class)) {
                IModPlugin plugin = (IModPlugin) construct(type, null);
                // Only onRuntimeAvailable is called; JEI first calls a plugin's registration
                // methods, such as registerCategories and registerRecipes.
                plugin.onRuntimeAvailable(jei);
                jeiPlugins.add(plugin);
            }
        }

        // The UUID is hashed from the bare name, unlike the game's offline players, whose UUID is
        // hashed from "OfflinePlayer:" followed by the name.
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev"));
        server.getPlayerList().getPlayers().add(player);
        ClientLevel clientLevel = new ClientLevel(server.getRecipeManager());
        // A server without the mod has none of the mod's channels, so the client's connection finds none there.
        Map<ResourceLocation, String> serverChannels = serverHasMod ? NetworkRegistry.channelVersions() : Map.of();
        Connection connection = new Connection(serverChannels, (channel, payload) -> NetworkRegistry.channel(channel).receive(payload, player));
        minecraft.join(new ClientPacketListener(connection), clientLevel, new LocalPlayer(clientLevel, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Starts the one game of this process. */
    public static synchronized Game start(Path gameDirectory, String worldName, boolean serverHasMod) {
        if (shared != null) {
            throw new IllegalStateException("The game is already running");
        }
        shared = new Game(gameDirectory, worldName, serverHasMod);
        return shared;
    }

    public static synchronized Game running() {
        return shared;
    }

    private static boolean hasAnnotation(Class<?> type, Class<? extends Annotation> annotation) {
        return type.getAnnotation(annotation) != null;
    }

    private static Object construct(Class<?> type, IEventBus modBus) {
        try {
            return modBus == null ? type.getDeclaredConstructor().newInstance()
                    : type.getDeclaredConstructor(IEventBus.class).newInstance(modBus);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot construct " + type.getName(), exception);
        }
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack playerSource() {
        return new CommandSourceStack(server, player, permissionLevel);
    }

    /** One game tick: server START/END, client START/END, then a rendered frame. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        NeoForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // Nothing is ticked between the client START and END events, where the game ticks the
        // client level, the player and the screen.
        NeoForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        render();
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    public List<String> render() {
        lastFrame = new GuiGraphics();
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.render(lastFrame, mouseX, mouseY, 0.0F);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, lastFrame, mouseX, mouseY, 0.0F));
        }
        return lastFrame.drawn();
    }

    public List<String> lastFrame() {
        return lastFrame.drawn();
    }

    /** Moves the mouse, as hovering does; the next frame draws what is under it. */
    public void hover(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * A left click at x,y: the mouse event first, then the screen unless a mod cancelled the event.
     * Returns what took the click: "mod", "screen" or "nothing".
     */
    public String click(int x, int y, boolean shift) {
        hover(x, y);
        Screen.setShiftDown(shift);
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "nothing";
        }
        ScreenEvent.MouseButtonPressed.Pre event = NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0));
        if (event.isCanceled()) {
            return "mod";
        }
        // Only the Pre event is posted, whereas NeoForge also posts MouseButtonPressed.Post after
        // the screen has handled the click.
        return screen.mouseClicked(x, y, 0) ? "screen" : "nothing";
    }

    /** A chat command: the client's commands when the line parses there, otherwise the server's. */
    public void chat(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = playerSource();
        if (clientCommands.canExecute(command, source)) {
            try {
                clientCommands.execute(command, source);
            } catch (CommandSyntaxException exception) {
                minecraft.player.displayClientMessage(Component.literal(exception.getMessage()), false);
            }
            return;
        }
        server.getCommands().performPrefixedCommand(source, command);
    }

    public List<String> suggest(String partial) throws CommandSyntaxException {
        String command = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> result = new ArrayList<>(clientCommands.getCompletionSuggestions(command, playerSource()).getList());
        server.getCommands().getDispatcher().getCompletionSuggestions(command, playerSource()).getList().stream()
                .filter(text -> !result.contains(text)).forEach(result::add);
        return result;
    }

    public void give(ItemStack stack) {
        player.getInventory().add(stack);
    }

    public void openInventory() {
        player.closeContainer();
        minecraft.setScreen(new MenuScreen(player.inventoryMenu, Component.literal("Inventory")));
    }

    public void openCraftingTable() {
        openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) -> new CraftingMenu(id, inventory),
                Component.translatable("container.crafting")));
    }

    /** The server opens the menu for the player and the client shows its screen. */
    public void openMenu(MenuProvider provider) {
        player.openMenu(provider);
    }

    /** JEI's recipes for the item, as a click on it in JEI's list shows them. */
    public void showRecipes(ItemStack output) {
        jei.getRecipesGui().show(jei.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, output));
    }

    public void closeScreen() {
        if (minecraft.screen != null) {
            minecraft.screen.onClose();
        }
    }

    public void quit() {
        // Only JEI is told that the runtime ends, whereas leaving a world in the game also logs
        // the player out and stops the integrated server.
        jeiPlugins.forEach(IModPlugin::onRuntimeUnavailable);
    }

    /** Finds the classes of the mod file that holds META-INF/mods.toml, as FML scans a mod jar. */
    static final class ModScanner {
        private static final Pattern MOD_ID = Pattern.compile("(?m)^modId\\s*=\\s*\"([^\"]+)\"");

        private ModScanner() {
        }

        static List<Class<?>> loadModClasses() {
            String modsToml = ClasspathResources.read("META-INF", name -> name.equals("META-INF/mods.toml")).get("META-INF/mods.toml");
            if (modsToml == null) {
                throw new IllegalStateException("No META-INF/mods.toml on the class path");
            }
            Matcher matcher = MOD_ID.matcher(modsToml);
            if (!matcher.find()) {
                throw new IllegalStateException("mods.toml names no modId");
            }
            String modId = matcher.group(1);
            List<Class<?>> classes = new ArrayList<>();
            try {
                // Only class files under com are scanned, and only annotated ones are kept,
                // whereas FML scans every class in the mod file.
                for (String name : ClasspathResources.names("com", file -> file.endsWith(".class"))) {
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Game.class.getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    if (mod != null && mod.value().equals(modId) || subscriber != null || type.getAnnotation(JeiPlugin.class) != null) {
                        classes.add(type);
                    }
                }
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException(exception);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            return classes;
        }
    }
}
