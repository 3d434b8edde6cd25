// Stand-in for Mojang's Brigadier StringArgumentType: single-word string arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /**
     * Brigadier also offers string() and greedyString(); this stub has only single words.
     */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** A word is made of 0-9, A-Z, a-z, _, -, . and +. */
    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (word.isEmpty() || !word.matches("[0-9A-Za-z_\\-.+]+")) {
            throw new CommandSyntaxException("Expected string at: " + word);
        }
        return word;
    }
}
