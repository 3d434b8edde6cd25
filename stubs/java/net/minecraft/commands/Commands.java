// Stand-in for Minecraft 1.20.4's Commands: the server's dispatcher and the builder shortcuts.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class Commands {
    /**
     * Starts empty; the game's Commands registers all vanilla commands when built.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a line with or without its leading slash; a failure is told to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            // Sends one line; the game adds a second marking where the input failed.
            source.sendFailure(net.minecraft.network.chat.Component.literal(exception.getMessage()));
        } catch (RuntimeException exception) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
